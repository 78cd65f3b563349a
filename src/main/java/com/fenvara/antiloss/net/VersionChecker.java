/*
 * Fetches a version number over HTTP and passes it to DeviceConfig.setAdmin. On any failure it
 * returns DeviceConfig.getAdmin() instead. The request runs on the calling thread with 5-second
 * connect and read timeouts.
 */
package com.fenvara.antiloss.net;

import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.util.StreamUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker {
    public static int fetchVersion() {
        int ver = 0;
        try {
            URL url = new URL("http://www.app-updates.example/APP/IOS/e-Tracker.html");
            //打开连接，强转为http方式。
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            //设置请求超时时间
            conn.setConnectTimeout(5000);
            //设置读写超时时间
            conn.setReadTimeout(5000);
            //从连接中获取输入流。
            InputStream is = conn.getInputStream();
            byte[] content = StreamUtil.readAll(is);
            String html = new String(content, "utf-8");
            // Takes the text after the first colon and drops the final character, so a body
            // "v:12;" yields "12". With no colon, indexOf gives -1 and the substring starts at 0.
            int startIndex = html.indexOf(":");
            String version = html.substring(startIndex+1, html.length()-1);
            // Non-numeric text throws NumberFormatException, and the catch then returns the stored
            // value.
            ver = Integer.parseInt(version);
            DeviceConfig.setAdmin(ver);
        }catch(Exception e) {
            e.printStackTrace();
            ver = DeviceConfig.getAdmin();
        }
        return ver;
    }
}
