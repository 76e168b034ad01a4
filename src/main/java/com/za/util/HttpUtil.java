/*
 * Writes one UTF-8 JSON body per call over a connection made by VisualDataRepository and returns
 * the response text. Both methods lock on the class, so close never disconnects a connection while
 * post is writing to it or reading from it.
 */
package com.za.util;

import com.za.data.VisualDataRepository;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POST 一个 Json 请求并读取应答；close 断开当前持有的连接
 */
public class HttpUtil {

    private static HttpURLConnection conn = null;

    public static synchronized String post(String httpurl, String jsonStr) throws Exception {
        conn = VisualDataRepository.commonHttpURLConnection(httpurl);
        OutputStream os = conn.getOutputStream();
        os.write(jsonStr.getBytes("UTF-8"));
        os.close();
        return VisualDataRepository.getStringFromInputStream(conn.getInputStream());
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
