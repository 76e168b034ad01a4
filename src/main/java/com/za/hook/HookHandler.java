/*
 * Invocation handler behind dynamic proxies that wrap either a view's click listener or a WebView
 * provider. It reports events to EventManager, then forwards every call to the wrapped object. For
 * click methods it builds an identifier from the view's filtered path and attributes, and uses the
 * view's string tag as the event name. For loadUrl it uploads the URL, registers a JavaScript
 * bridge on the wrapped object and runs a script that reports later hash changes back through that
 * bridge. Exceptions from tracking are printed and never stop the original call.
 */
package com.za.hook;

import android.view.View;
import android.webkit.JavascriptInterface;

import com.za.data.ViewPath;
import com.za.deviceinfo.EventManager;
import com.za.util.EventUtil;
import com.za.util.ZALog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 动态代理类，实现Hook响应click事件的监听回调对象
 */
public class HookHandler implements InvocationHandler {

    private static final String TAG = "HookHandler";
    private static final String ONCLICK = "onClick";

    private static final String LOADURL = "loadUrl";

    /**
     * The real listener or provider; every intercepted call is replayed on it with the original
     * arguments.
     */
    private Object mBase = null;
    private EventManager manager = null;

    public HookHandler(Object base) {
        mBase = base;
        manager = EventManager.getInstance();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (mBase == null) {
            return null;
        }

        //过滤不适合响应事件
        String name = method.getName();
        ZALog.d(TAG,"method:"+name);

        // Uses contains rather than equals, so any method whose name includes onClick is tracked.
        if (name.contains(ONCLICK) ) {
            String eventname = null;
            View view = null;
            StringBuilder sbd = null;
            try {
                // The first argument is taken to be the clicked View; any other type throws
                // ClassCastException, which the catch below absorbs before the call is forwarded.
                view = (View)args[0];
                if (null != view && view.getTag() instanceof String) {
                    eventname = (String)view.getTag();
                }

                // The identifier takes the form filteredPath$attributesJson; either part is
                // skipped when EventUtil returns null, so it can be empty.
                sbd = new StringBuilder();
                ViewPath path =  EventUtil.getViewPath(view);
                if (null != path) {
                    sbd.append(EventUtil.FilterViewPath(path.toString()));
                }

                JSONObject object = EventUtil.getViewAttribute(view);
                if (null != object) {
                    sbd.append("$")
                            .append(object.toString());
                }

                ZALog.d(TAG,"ONCLICK:"+view.toString()+"---"+sbd.toString()+"---"+eventname);
                manager.uploadAutoPointEvent(99,sbd.toString(),eventname);

            }catch (Exception e) {
                e.printStackTrace();
            }

        }else if (name.equals(LOADURL)) {

            try {
                // Takes the first argument as the URL string being loaded.
                String url = (String)args[0];
                manager.uploadAutoPointH5(0,url);
            }catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //注入JS接口对象，并执行监听hashchange的脚本
                Class<?> cls = mBase.getClass();
                if (null != cls) {

                    // getDeclaredMethod looks only at the wrapped object's own class, so an
                    // inherited addJavascriptInterface is not found and the catch below logs
                    // instead.
                    Method addJavascriptInterface = cls.getDeclaredMethod("addJavascriptInterface",
                            new Class[]{Object.class,String.class});
                    if (!addJavascriptInterface.isAccessible()) {
                        addJavascriptInterface.setAccessible(true);
                    }

                    // The bridge is registered under the name AndroidFunction, which the injected
                    // script calls with the new document location.
                    addJavascriptInterface.invoke(mBase, new JavaScriptInterface(), "AndroidFunction");

                    // method is loadUrl here, so a javascript: URL runs the hash-change script on
                    // the wrapped object before the final forward loads the original URL.
                    method.invoke(mBase, "javascript:"+js);
                }
                else {
                    ZALog.e(TAG,"null == cls");
                }


            }catch (Exception e) {
                e.printStackTrace();
                ZALog.e(TAG,"(WebView)mBase");
            }

        }

        // Forwarding comes last and always runs, so the original behaviour happens after tracking
        // and its return value reaches the caller.
        return method.invoke(mBase,args);
    }

    /**
     * 监听页面hash变化，并通过AndroidFunction回传当前地址
     */
    private String js = "var orignalHashChangedFunc = null;\n"+
            "function hashDidChanged() {\n"+
            "AndroidFunction.showToast(document.location.toString());};\n" +
            "if( (\"onhashchange\" in window) && ((typeof document.documentMode===\"undefined\") || document.documentMode==8)) {\n" +
            "    if (null != window.onhashchange) {\n" +
            "        orignalHashChangedFunc = window.onhashchange\n"+
            "    }\n" +
            "    window.onhashchange = hashDidChanged;\n" +
            "} else {\n" +
            "}";


    /**
     * An inner class so the bridge can reach the handler's manager; only the annotated method can
     * be called from page scripts.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void showToast(String msg) {
            ZALog.d(TAG,"JavaScriptInterface:"+msg);

            // Each hash-change location is uploaded in the same way as a URL passed to loadUrl.
            manager.uploadAutoPointH5(0,msg);
        }

     }
}
