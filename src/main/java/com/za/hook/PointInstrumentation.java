/*
 * Instrumentation subclass installed in place of the framework's own, turning activity lifecycle
 * callbacks into tracking. Each lifecycle method runs the superclass behaviour first. It then
 * attaches click hooks on create, reports the page and any return to the foreground on start, and
 * reports moving to the background on stop. Foreground and background state is shared through the
 * static EventUtil.RUNNING_STATE, so a foreground event is sent only after a stop has recorded
 * BACKGROUND. Tracking failures are printed and never interrupt the lifecycle call.
 */
package com.za.hook;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.za.deviceinfo.EventManager;
import com.za.logic.ZAVisualManager;
import com.za.util.EventUtil;
import com.za.util.HttpUtil;
import com.za.util.ZALog;

import java.util.List;

/**
 *
 * 代理了Instrumentation，Hook所有的Activity 的生命周期
 */
public class PointInstrumentation extends Instrumentation {

    private static final String TAG = "PointInstrumentation";
    /**
     * The shared singleton, used to attach click hooks to each created activity.
     */
    private HookUtil hookUtil = HookUtil.getInstance();

    private Instrumentation mBase;
    private EventManager manager = null;

    /**
     * These values are stored in the shared EventUtil.RUNNING_STATE and matched in setAppState.
     */
    private final static int FOREGROUND = 1;
    private final static int BACKGROUND = 2;

    /**
     * Overwritten on every start, so it holds the id of the most recently started activity.
     */
    private String pageId = null;

    /**
     * @param base 构造函数，设置被代理Instrumentation对象
     */
    public PointInstrumentation(Instrumentation base) {
        mBase = base;
        manager = EventManager.getInstance();
    }

    /**
     * 系统activity被创建，
     * @param activity activity
     * @param icicle 缓存包
     */

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // super runs first, so views created during the activity's onCreate already exist when the
        // hooks are attached.
        super.callActivityOnCreate(activity, icicle);
        ZALog.d(TAG, "callActivityOnCreate~");
        if (activity == null) {
            return;
        }
        hookUtil.attachActivity(activity);
    }

    /**
     * 系统activity 开始 start 声明周期
     * @param activity activity
     */
    @Override
    public void callActivityOnStart(Activity activity) {
        super.callActivityOnStart(activity);
        ZALog.d(TAG, "callActivityOnStart~");

        //进入activity的界面统计
        getPageId(activity,BACKGROUND);

        //统计活跃：后台到前台
        if(BACKGROUND == EventUtil.RUNNING_STATE){
            // Only a real transition counts: RUNNING_STATE is BACKGROUND only after a stop found
            // the app out of the foreground, so moving between activities sends nothing.
            ZALog.e(TAG, "setAppState(FOREGROUND)");
            setAppState(FOREGROUND);

        }

        //视觉化插件嵌入
        try {
            // The visual plugin is initialised on every activity start, but only while
            // EventUtil.OPEN_VISUAL is set.
            if (EventUtil.OPEN_VISUAL) {
                ZAVisualManager.getInstance().init(activity);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 系统activity 离开stop 声明周期
     * @param activity activity
     */
    @Override
    public void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);
        ZALog.d(TAG, "callActivityOnStop~");
        //应用退到后台时的统计
        try {
            // When one activity stops while another of this app is in front, the process stays
            // foreground, so only a real move to the background records state and closes HTTP.
            if (!isForeground()) {

                setAppState(BACKGROUND);

                //close http
                HttpUtil.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取界面pageid（包名+类名），activity start 执行，并上报页面事件
     */
    private void getPageId(Activity activity,int action) {

        try {
            // Example: package com.example.app with local class name ui.MainActivity gives
            // com.example.app.ui.MainActivity.
            pageId = activity.getPackageName()+ "." + activity.getLocalClassName();
            ZALog.i(TAG,"pageId:"+pageId);

            PackageManager pm = activity.getPackageManager();
            // getActivityInfo throws for a component it cannot find, and the catch then skips the
            // page upload.
            ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), 0);
            ZALog.d(TAG, "ActivityInfo:"+activityInfo.name+"---"+activityInfo.loadLabel(pm));

            //主动收集页面name：activityInfo.loadLabel(pm)
            manager.uploadAutoPointPage(pageId, 0, action, activityInfo.loadLabel(pm).toString());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计应用活跃
     * @param state 应用状态
     */
    private void setAppState(int state) {

        // Each known state sets the shared flag and uploads a matching app event; any other value
        // does nothing.
        switch (state) {

            case BACKGROUND:
                EventUtil.RUNNING_STATE = BACKGROUND;
                manager.uploadAutoPointApp(2);
                break;

            case FOREGROUND:
                EventUtil.RUNNING_STATE = FOREGROUND;
                manager.uploadAutoPointApp(3);
                break;
            default:
        }
    }

    /**
     *判读应用是否在前台方法
     */
    private boolean isForeground() {

        ActivityManager am = (ActivityManager)manager.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfo = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo info : appProcessInfo){

            // Only the entry whose process name matches this app's own process is examined.
            if (info.processName.equals(manager.getContext().getApplicationInfo().processName)){

                if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    //前台运行
                    ZALog.d(TAG,"running in foreground");
                    return true;
                }
                // Once this app's process is found and is not foreground, the search stops and
                // false is returned.
                break;
            }
        }
        //后台运行
        ZALog.d(TAG,"running in background");
        return false;
    }

}
