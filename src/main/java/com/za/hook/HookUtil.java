/*
 * Attaches click and WebView tracking by replacing framework internals through reflection.
 * attachContext swaps the process's ActivityThread Instrumentation for a PointInstrumentation,
 * which then calls attachActivity for each created activity, so it must run before activities are
 * created. attachActivity and attachFragment find a root view and hand it to traversal. traversal
 * walks the view tree, tags each child with its index, and wraps the existing click listeners of
 * leaf text and image views in HookHandler proxies, marking each view so it is wrapped only once.
 * hookWebView replaces the WebView provider with a ProxyHandle proxy, so newly created WebViews
 * are wrapped too.
 */
package com.za.hook;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.za.util.ZALog;
import com.minofen.zadeviceinfo.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hook 工具方法类
 * 为了全局话，单例模式
 */
public class HookUtil {

    private static final String TAG = "HookUtil";
    private static final String WINDOW = "window";
    /**
     * Created lazily by getInstance, without locking.
     */
    private static HookUtil instance = null;


    /**
     * 获取 HookUtil 实例 ,单例模式
     * @return HookUtil 实例
     */
    public static HookUtil getInstance() {
        if (instance == null) {
            instance = new HookUtil();
        }
        return instance;
    }

    /**
     * 替换 ActivityThread 的 Instrumentation，以便监听所有 Activity 的生命周期
     * @throws Exception
     */
    public void attachContext() throws Exception {

        // 先获取到当前的ActivityThread对象
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        // sCurrentActivityThread is static, so get(null) reads it without needing an instance.
        Field currentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
        currentActivityThreadField.setAccessible(true);
        Object currentActivityThread = currentActivityThreadField.get(null);

        // 拿到原始的 mInstrumentation字段
        Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
        mInstrumentationField.setAccessible(true);
        // Read before the swap so that the existing object can be handed to the replacement's
        // constructor.
        Instrumentation mInstrumentation = (Instrumentation)mInstrumentationField.get(currentActivityThread);

        // 创建代理对象
        Instrumentation evilInstrumentation = new PointInstrumentation(mInstrumentation);

        // 偷梁换柱，狸猫换太子!!!
        mInstrumentationField.set(currentActivityThread, evilInstrumentation);
    }

    /**
     * 遍历activity 下所有onclick 事件view，设置Hook监听对象
     * 1、获取activie 的根 View
     * 2、判读 View类型 ViewGroup or View（Button TextView ImageButton ImageView）
     * 3、setOnclickLisenter 采用动态代理替换原监听对象
     * @param activity 当前activity
     */
    public void attachActivity(Activity activity) {
        ZALog.d(TAG, "activity:" + activity);
        if (activity == null) {
            ZALog.e(TAG, "attachActivity: null == activity");
            return;
        }

        try {
            //getDecorView

            Field field = getSuperField(activity, "mWindow");
            // mWindow is declared on Activity rather than on the app's subclass, which is why
            // getSuperField walks up the class hierarchy.
            field.setAccessible(true);
            Window mWindow = (Window) field.get(activity);
            View decorView = mWindow.getDecorView();
            // android.R.id.content is the container that holds the layout given to setContentView;
            // its first child is the app's root view.
            ViewGroup group = decorView.findViewById(android.R.id.content);
            int count = group.getChildCount();
            ZALog.v(TAG, "count:" + count);
            // An activity with no content view has nothing to walk, so it is skipped.
            if (count <= 0) {
                ZALog.i(TAG, "activity: count <= 0");
                return;
            }
            View rootView = group.getChildAt(0);
            traversal(rootView);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fragment页面的遍历，参照 activity，不过直接遍历 Fragment 的view即可
     * @param fragment 当前 Fragment
     */
    public void attachFragment(Fragment fragment){

        Class<?> cls = null;
        View view = null;
        try {
            // Reads the support Fragment's mView field directly; a fragment without a view yields
            // null, which traversal logs and ignores.
            cls = Class.forName("android.support.v4.app.Fragment");
            Field field = cls.getDeclaredField("mView");
            field.setAccessible(true);
            view = (View) field.get(fragment);
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }

        traversal(view);
    }

    /**
     * 在一个对象的类及其父类中查找属性
     * @param object 对象，这里Activity
     * @param name 属性
     */
    private Field getSuperField(Object object, String name) {

        Field field = null;
        Class<?> clazz = null;
        // Walks from the runtime class up through its superclasses and returns the first declared
        // field with the given name.
        for (clazz = object.getClass(); clazz != Class.class; clazz = clazz
                .getSuperclass()) {
            try {
                field = clazz.getDeclaredField(name);
                if (field != null) {
                    return field;
                }
            } catch (NoSuchFieldException e) {
                continue;
            }
        }
        return field;
    }

    /**
     * 遍历所有view,判断如果存在onclick 加HOOK装饰
     * @param view view 组件
     */
    public void traversal(View view) {
        if (view == null ) {
            ZALog.d(TAG,"Traversal: null == view");
            return;
        }

        ViewGroup group = null;
        String viewType = null;
        try {
            // Containers are recursed into and are never wrapped themselves; a ViewGroup with no
            // children falls through to the leaf checks below.
            if (view instanceof ViewGroup ) {
                viewType = view.toString();
                group = (ViewGroup) view;
                int count = group.getChildCount();

                if (count > 0) {
                    View childView = null;
                    for (int i = 0; i < count; i++) {
                        childView = group.getChildAt(i);
                        // Each child's index within its parent is stored before recursing, so
                        // every visited view carries its position.
                        setViewTag(childView,i);
                        traversal(childView);
                    }
                    // Returning after the loop means a non-empty container is never itself
                    // considered for wrapping.
                    return;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        //当前点击实体View，而非容器，而非webview
        if ( view instanceof Button
                || view instanceof TextView
                || view instanceof ImageView
                || view instanceof ImageButton
                ) {
            //可点击的基础控件，继续处理
        }else {
            // Only Button, TextView, ImageView and ImageButton leaves go on. Because Button
            // extends TextView and ImageButton extends ImageView, the TextView and ImageView
            // checks already cover the other two.
            return;
        }

        /**
         * 通过反射取出 View 的 mOnClickListener，替换为动态代理对象
         */
        Class<?> cls =  null;
        Object listenerInfo = null;
        try {
            cls = Class.forName("android.view.View");
            // View keeps its listeners in a ListenerInfo holder returned by this private method,
            // so the listener is read and replaced there.
            Method method = cls.getDeclaredMethod("getListenerInfo");
            method.setAccessible(true);
            listenerInfo = method.invoke(view);

            cls = Class.forName("android.view.View$ListenerInfo");
            Field field = cls.getDeclaredField("mOnClickListener");
            field.setAccessible(true);

            View.OnClickListener  l = (View.OnClickListener)field.get(listenerInfo);
            // Views without a click listener are left alone, since there is nothing to wrap.
            if (l == null) {
                return;
            }

            //设置tag避免deep view重复替换
            if (view.getTag(R.string.za_statistics_click) != null) {
                return;
            }
            view.setTag(R.string.za_statistics_click,true);

            // The proxy implements only View.OnClickListener; HookHandler reports the click and
            // then calls the original listener.
            Object proxy = Proxy.newProxyInstance(View.OnClickListener.class.getClassLoader(), new Class[]{View.OnClickListener.class},
                    new HookHandler(l));
            field.set(listenerInfo, proxy);

        }catch (ClassNotFoundException e ) {
            e.printStackTrace();
        }catch (NoSuchMethodException e) {
            e.printStackTrace();
        }catch (NoSuchFieldException e) {
            e.printStackTrace();
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (InvocationTargetException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hook 系统WebViewh的创建过程
     * Webview 需要向上追溯，不然需在每一个界面加注入
     * Android API 必须大于18－
     * 统计数据不是从onPageFinished拿的，早于实际业务数据
     * 结合H5埋点
     */
    public void hookWebView() {
        // Skipped below KitKat, so WebViews on older versions are not tracked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        try {
            Class<?> cls = Class.forName("android.webkit.WebViewFactory");
            Method provider = cls.getDeclaredMethod("getProvider");
            if (!provider.isAccessible()) {
                provider.setAccessible(true);
            }

            // getProvider is static, so it is invoked with a null receiver.
            Object sProviderInstance = provider.invoke(null);
            Field field = cls.getDeclaredField("sProviderInstance");
            field.setAccessible(true);

            Class<?> interfaces = Class.forName("android.webkit.WebViewFactoryProvider");
            if (null == interfaces) {
                ZALog.e(TAG,"interfaces is null");
                return;
            }

            //代理包装
            Object object = Proxy.newProxyInstance(cls.getClassLoader(),
                    new Class[]{interfaces},
                    new ProxyHandle(sProviderInstance));
            // For a static field the receiver argument is ignored, so this replaces the provider
            // for the whole process.
            field.set(sProviderInstance, object);

        }catch (Exception e) {
            ZALog.e(TAG,"hookWebView failed!");
            e.printStackTrace();
        }
    }

    private void setViewTag(View view,int i) {

        try {
            // Stores the child index under the za_statistics_view_path key, separate from the
            // plain tag that HookHandler reads as the event name.
            view.setTag(R.string.za_statistics_view_path,i);
        }catch (Exception e) {
            ZALog.e(TAG,"setViewTag:"+e.getMessage());
            e.printStackTrace();
        }
    }
}
