package com.za.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST 一个 Json 请求并读取应答；close 断开当前持有的连接
 */
public class HttpUtil {

    private static HttpURLConnection conn = null;

    public static synchronized String post(String httpurl, String jsonStr) throws Exception {
        conn = (HttpURLConnection) new URL(httpurl).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(5000);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        os.write(jsonStr.getBytes("UTF-8"));
        os.close();

        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        is.close();
        return bos.toString("UTF-8");
    }

    /**
     * 应用退到后台时断开连接
     */
    public static synchronized void close() {
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
    }
}
