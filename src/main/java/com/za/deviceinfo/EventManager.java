/*
 * Singleton that records the host app's key and version, installs the instrumentation and WebView
 * hooks, and turns each tracking event into a JSON POST. init must run before any upload, because
 * upload takes the common fields from autoPointInfo, which only init sets. Each upload builds its
 * JSON on the caller's thread and queues the POST on one background thread, so posts go out one at
 * a time in the order they were queued.
 */
package com.za.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.za.data.VisualDataRepository;
import com.za.hook.HookUtil;
import com.za.util.HttpUtil;
import com.za.util.ZALog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * SDK 入口：宿主应用启动时调用一次 init，之后各类埋点事件经此上报
 */
public class EventManager {

    private static final String TAG = "EventManager";
    private static final String UPLOAD_URL = "manager/autopoint";

    /**
     * volatile, so the double-checked lazy creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile EventManager instance;

    /**
     * One worker thread, so queued posts run one after another in submission order.
     */
    private Executor executor = Executors.newSingleThreadExecutor(); //创建单线程线程池
    private Gson gson = new Gson();
    private Context context = null;
    private AutoPointInfo autoPointInfo = null;

    private EventManager() {
    }

    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }
        return instance;
    }

    /**
     * 保存应用信息，并 Hook Instrumentation 与 WebView
     * @param context 上下文
     * @param appKey 应用 key
     */
    public void init(Context context, String appKey) {
        // Keeps the application context rather than the one passed in, so this process-wide
        // singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Stays null when the package lookup fails.
        String version = null;
        try {
            version = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        autoPointInfo = new AutoPointInfo(appKey, "android", version);

        // A failed instrumentation hook is logged and swallowed, so init still goes on to hook the
        // WebView.
        try {
            HookUtil.getInstance().attachContext();
        } catch (Exception e) {
            ZALog.e(TAG, "attachContext failed!");
            e.printStackTrace();
        }
        HookUtil.getInstance().hookWebView();
    }

    public Context getContext() {
        return context;
    }

    public AutoPointInfo getAutoPointInfo() {
        return autoPointInfo;
    }

    /**
     * Each upload* method passes its fields to upload as alternating key and value arguments, key
     * first.
     */
    public void uploadAutoPointPage(String pageId, int duration, int eventType, String pageName) {
        upload("page_id", pageId, "duration", duration, "event_type", eventType, "page_name", pageName);
    }

    public void uploadAutoPointEvent(int eventType, String viewPath, String eventName) {
        upload("event_type", eventType, "view_path", viewPath, "event_name", eventName);
    }

    public void uploadAutoPointH5(int eventType, String url) {
        upload("event_type", eventType, "url", url);
    }

    public void uploadAutoPointApp(int state) {
        upload("app_state", state);
    }

    /**
     * 公共信息加上参数（键值成对）组成一条 Json 事件，在线程中提交
     */
    private void upload(Object... pairs) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("app_key", autoPointInfo.getApp_key());
        event.put("os", autoPointInfo.getOs());
        event.put("app_version", autoPointInfo.getApp_version());
        // Steps two at a time, with pairs[i] as the key and pairs[i+1] as its value; for example
        // upload("app_state", 2) adds app_state=2 after the three common fields, and LinkedHashMap
        // keeps that order in the JSON.
        for (int i = 0; i < pairs.length; i += 2) {
            event.put((String) pairs[i], pairs[i + 1]);
        }
        final String jsonStr = gson.toJson(event);
        // The server base and the relative path are joined by plain concatenation, with no
        // separator added.
        final String url = VisualDataRepository.getInstance().getServer() + UPLOAD_URL;
        ZALog.i(TAG, "jsonStr:" + jsonStr);

        // Only the network call runs on the executor; the JSON and the URL are fixed before it, so
        // later changes to the server base do not affect an event that is already queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failed post is printed and dropped; it is not retried.
                try {
                    ZALog.i(TAG, HttpUtil.post(url, jsonStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
