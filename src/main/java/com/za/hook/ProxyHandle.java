/*
 * Handler behind the proxy that replaces the WebView factory provider. Every call goes to the real
 * provider, but createWebView's result is wrapped in a WebViewProvider proxy backed by
 * HookHandler, so that WebView's loadUrl calls are tracked.
 */
package com.za.hook;

import com.za.deviceinfo.EventManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 动态代理类
 * 为了Hook掉 WebViewFactoryProvider 的createWebView方法
 */
public class ProxyHandle implements InvocationHandler {

    private static final String TAG = "ProxyHandle";
    private static final String CREATE_VIEW = "createWebView";

    private Object mBase;
    Class<?> interfaces;
    private EventManager manager = null;

    /**
     * @param base 构造函数，设置被代理对象
     */
    public ProxyHandle( Object base) {
        mBase = base;
        try {
            // Looked up once here; if the class is missing the field stays null, and wrapping in
            // invoke fails into its catch.
            interfaces = Class.forName("android.webkit.WebViewProvider");
            manager = EventManager.getInstance();

        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String name = method.getName();
        if (name.equals(CREATE_VIEW)) {
            Object value = null;
            try {
                // value stays null if creating or wrapping throws, and that null is what the
                // caller receives.
                Object obj = method.invoke(mBase, args);
                value = Proxy.newProxyInstance(interfaces.getClassLoader(),new Class[]{interfaces},new HookHandler(obj));
            }catch (Exception e){
                e.printStackTrace();
            }
            return value;
        }
        return method.invoke(mBase,args);
    }
}
