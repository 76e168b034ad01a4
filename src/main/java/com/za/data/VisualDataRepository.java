/*
 * Lazily created singleton that talks to the visual-configuration server through JSON POST
 * requests. queryVisualData serialises the lookup keys with Gson and posts them synchronously on
 * the calling thread. It then parses the ResultData envelope and records in the exist field
 * whether the returned id differs from "-1". saveVisualData serialises on the caller's thread but
 * posts from one background thread, so saves run one at a time in submission order and the caller
 * gets no result. Both paths build the connection through commonHttpURLConnection and read bodies
 * through getStringFromInputStream.
 */
package com.za.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.za.util.EventUtil;
import com.za.util.ZALog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 数据封装仓库repository
 */
public class VisualDataRepository implements VisualDataDao {

    private static final String TAG = "VisualDataRepository";

    /**
     * Base URL that the relative paths below are appended to; it is set in the private constructor
     * from EventUtil.IS_DEBUG, so it stays null until the first getInstance call.
     */
    private static String SERVER = null;

    private static final String DATA_QUERY_URL = "manager/queryVisualConf";
    private static final String DATA_SAVE_URL = "manager/appvisualconf";

    /**
     * A single worker thread means saveVisualData uploads never overlap and run in the order they
     * were submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor(); //创建单线程线程池

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile VisualDataRepository instance;

    private Gson gson = new Gson();

    /**
     * Written by queryVisualData: true when the last successful query returned an id other than
     * "-1"; left unchanged when the status is not 200 or the request throws.
     */
    boolean exist = false;


    private VisualDataRepository() {
        if (EventUtil.IS_DEBUG== false) {
            SERVER = "https://antifraud.example/";
        } else {
            SERVER = "http://performancemonitor-sit.example/";
        }
        ZALog.i(TAG,"SERVER:"+SERVER);
    }

    public static VisualDataRepository getInstance() {
        if (instance == null) {
            synchronized (VisualDataRepository.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from building two instances.
                if (instance == null) {
                    instance = new VisualDataRepository();
                }
            }
        }
        return instance;
    }

    public String getServer() {
        return SERVER;
    }

    /**
     * Blocks the calling thread for the whole round trip. Returns the data payload, or null when
     * the status is not 200 or any step throws; a reply whose id is "-1" is still returned, and
     * only exist is set to false.
     */
    @Override
    public VisualizationData queryVisualData(String app_key,String sys,String page_class_name,String view_path) {
        VisualizationData queryData = new VisualizationData(app_key,sys,page_class_name,view_path);

        ZALog.i(TAG, "queryVisualData~");
        VisualizationData data = null;
        String jsonStr = gson.toJson(queryData);
        ZALog.i(TAG,"jsonStr:"+jsonStr);

        ResultData<VisualizationData> visualData = null;

        HttpURLConnection conn = null;
        OutputStream os = null;

        try {
            conn = commonHttpURLConnection(SERVER + DATA_QUERY_URL);
            os = conn.getOutputStream();
            // Writing the body sends the JSON as UTF-8, matching the charset declared in the
            // Content-Type header.
            os.write(jsonStr.getBytes("UTF-8"));

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                String result = getStringFromInputStream(in);
                // The anonymous TypeToken subclass keeps the generic argument, so Gson builds a
                // nested VisualizationData rather than a map.
                visualData = gson.fromJson(result, new TypeToken<ResultData<VisualizationData>>() {}.getType());
                data = visualData.getData();
                if ("-1".equals(data.getId())){
                    exist = false;
                }else {
                    exist = true;
                }
            }
        }catch (SocketException ec) {
            ec.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Cleanup sits after both catch blocks, so the stream and connection are released whether
        // the request succeeded or failed.
        try {
            if (os != null) {
                os.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }

        return data;

    }

    @Override
    public void saveVisualData(VisualizationData data) {

        ZALog.i(TAG, "saveVisualData~");

            // Serialised before queuing, so the upload sends the object's state at call time even
            // if the caller changes it afterwards.
            final String jsonStr = gson.toJson(data);
            ZALog.i(TAG,"jsonStr:"+jsonStr);

            //启动线程异步提交保存
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        HttpURLConnection conn = commonHttpURLConnection(SERVER + DATA_SAVE_URL);
                        OutputStream os = conn.getOutputStream();
                        os.write(jsonStr.getBytes("UTF-8"));
                        os.close();

                        int code = conn.getResponseCode();
                        ZALog.i(TAG,"code:"+code);
                        // HttpURLConnection caches the status after the first getResponseCode, so
                        // this second call makes no new request.
                        if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                            // 获取响应的输入流对象
                            InputStream is = conn.getInputStream();
                            String state = getStringFromInputStream(is);
                            ZALog.i(TAG,state);
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
    }

    /**
     * Unpacks the four lookup keys from an existing object and delegates to the public query.
     */
    private VisualizationData queryVisualData(VisualizationData data) {

        String app_key = data.getApp_key();
        String sys = data.getSys();
        String page_class_name = data.getPage_class_name();
        String view_path = data.getView_path();

        return queryVisualData(app_key,sys,page_class_name,view_path);
    }


    /**
     * needUpdate is not read; every call behaves exactly like the single-argument save.
     */
    @Override
    public void saveVisualData(VisualizationData data,boolean needUpdate) {

        saveVisualData(data);
    }


    /**
     * 创建POST连接并设置公共请求属性
     */
    public static HttpURLConnection commonHttpURLConnection(String httpurl) throws Exception {

        URL url = new URL(httpurl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // Only a connect timeout of 5000 ms is set here; reads use the connection's default
        // timeout.
        conn.setConnectTimeout(5000);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoInput(true);
        // doOutput must be enabled before callers fetch the output stream to write the request
        // body.
        conn.setDoOutput(true);

        return conn;
    }

    public static String getStringFromInputStream(InputStream is)
            throws Exception {
        // 一个自带缓冲区的字节数组输出流
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Copies the stream in 1024-byte chunks until read returns -1, then closes the input
        // stream on the caller's behalf.
        byte[] buffer = new byte[1024];
        // 读取到的数据长度
        int len = -1;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        String state = os.toString();// 按平台默认编码把流中的数据转换成字符串
        os.close();
        return state;
    }


}
