import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stands in for the app's three servers, which cannot be reached from here:
 * <ul>
 * <li>the admin server's /smartadmin/api/device/getBleFilters, answering {"filters": "<names>"}
 * with the tag names given at start (MyApplication.requestBleFilters);</li>
 * <li>the update site's version page /APP/IOS/e-Tracker.html, answering "ver:N;" with the N given
 * at start (VersionChecker; N = 404 is the app's signal to show its prompt and stop);</li>
 * <li>the registration server's /api/device/count, a licence server that always refuses: a
 * Snapshot answer with version 1, usage (status.start) 0, the number of devices it has been sent
 * (status.end) and a message (MainActivity.registerDevice and handleRegisterResult).</li>
 * </ul>
 * The app's hosts reach it through the JVM proxy settings, not by edits of the URLs.
 * Started with: java stubs/server/StubServer.java PORT NAMES VERSION
 * (for example 8080 Clouds,iTAG 12; PORT 0 picks a free port). It prints
 * "listening on 127.0.0.1:PORT", then one line for each request: method, URI and body.
 */
public class StubServer {
    public static void main(String[] args) throws IOException {
        final String filters = args[1];
        final String version = args[2];
        final Set<String> devices = new LinkedHashSet<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/smartadmin/api/device/getBleFilters", exchange -> {
            log(exchange);
            answer(exchange, "application/json", "{\"filters\": \"" + jsonText(filters) + "\"}");
        });
        server.createContext("/APP/IOS/e-Tracker.html", exchange -> {
            log(exchange);
            answer(exchange, "text/html", "ver:" + version + ";");
        });
        server.createContext("/api/device/count", exchange -> {
            String form = log(exchange);
            int count;
            synchronized (devices) {
                for (String pair : form.split("&")) {
                    if (pair.startsWith("device_serial=")) {
                        devices.add(URLDecoder.decode(pair.substring(14), StandardCharsets.UTF_8));
                    }
                }
                count = devices.size();
            }
            answer(exchange, "application/json", "{\"version\": 1, \"status\": {\"start\": 0, \"end\": " + count
                    + "}, \"detail\": {\"text\": \"This app's licence allows no more devices (" + count
                    + " registered).\"}}");
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Prints the request's line and returns its body text. */
    private static String log(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        String text = body.toString(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + text);
        return text;
    }

    private static void answer(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String jsonText(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
