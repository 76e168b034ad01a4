package com.za.hook;

import android.support.v4.app.Fragment;

import com.za.deviceinfo.EventManager;
import com.za.util.ZALog;

import java.lang.reflect.Method;

/**
 * 包装原有Fragment，在onStart/onStop时上报页面事件
 */
public class ZAFragment extends Fragment{

    private static final String TAG = "ZAFragment";

    private Fragment mBase;
    private HookUtil hookUtil = HookUtil.getInstance();
    private EventManager manager = null;
    private String pageId = null;
    public boolean isHook = false;

    public ZAFragment(Fragment mBase) {
        this.mBase = mBase;
        manager = EventManager.getInstance();
    }

    /**
     * Runs the wrapped fragment's onStart first, then reports event type 2. If the reflective call
     * fails, the error is printed and the report still goes out.
     */
    public void onStart() {
        super.onStart();
        try {
            Method method = Fragment.class.getDeclaredMethod("onStart");
            method.setAccessible(true);
            method.invoke(mBase);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getPageId(2);
    }

    public void onStop() {
        super.onStop();
        try {
            Method method = Fragment.class.getDeclaredMethod("onStop");
            method.setAccessible(true);
            method.invoke(mBase);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Event type 3 marks stop, and 2 marks start.
        getPageId(3);
    }

    /**
     * 获取页面id
     * @param eventType 事件类型
     */
    private void getPageId(int eventType) {
        // isHook becomes true only when the upload call returns without throwing. Any exception
        // leaves it unchanged.
        try{
            pageId = mBase.getClass().getName();
            ZALog.d(TAG, pageId);
            manager.uploadAutoPointPage(pageId,0,eventType,null);
            isHook = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
