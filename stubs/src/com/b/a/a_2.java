package com.b.a;

import android.os.Handler;
import android.os.Looper;

import com.b.a.c.b.b_2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the xUtils HTTP client (HttpUtils), under the obfuscated name the app uses.
 * a(method, url, params, callback) is HttpUtils.send: it sends the params form-encoded with that
 * method over HttpURLConnection on a thread of its own (in the body for POST, in the query string
 * for GET) and calls back on the main thread: the body text on a 2xx answer, the error otherwise.
 */
public class a_2 {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void a(final b_2.a method, final String url, final com.b.a.c.c params,
                  final com.b.a.c.a.d callback) {
        new Thread() {
            public void run() {
                try {
                    String form = params.a();
                    boolean post = method == b_2.a.POST;
                    String query = url.indexOf('?') < 0 ? "?" : url.endsWith("?") ? "" : "&";
                    HttpURLConnection conn = (HttpURLConnection) new URL(post ? url
                            : url + query + form).openConnection();
                    conn.setRequestMethod(method.name());
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    if (post) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    if (code >= 300) {
                        fail(new com.b.a.b.b(code + " " + conn.getResponseMessage()),
                                conn.getResponseMessage());
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    final com.b.a.c.d response = new com.b.a.c.d();
                    response.a = body.toString("UTF-8");
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.a(response);
                        }
                    });
                } catch (Exception e) {
                    fail(new com.b.a.b.b(e.toString()), e.getMessage());
                }
            }

            private void fail(final com.b.a.b.b error, final String message) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        callback.a(error, message);
                    }
                });
            }
        }.start();
    }
}
