/*
 * Holds the process-wide switches shared by the hooks and builds the identifying path and
 * attributes of a view for click events. getViewPath walks up from the view to its last View
 * ancestor and prefixes each level, so the path reads from the root down. FilterViewPath strips
 * the package prefixes from such a path.
 */
package com.za.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.minofen.zadeviceinfo.R;
import com.za.data.ViewPath;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 埋点公共开关与 View 路径、属性工具
 */
public class EventUtil {

    /**
     * false: 正式服务器；true: SIT 服务器
     */
    public static boolean IS_DEBUG = false;

    /**
     * 应用运行状态：1 前台，2 后台（PointInstrumentation）
     */
    public static int RUNNING_STATE = 1;

    /**
     * 可视化埋点模式，由宿主打开
     */
    public static boolean OPEN_VISUAL = false;

    /**
     * View 在窗口中从根向下的路径，每一级为类名及其在父容器中的下标
     */
    public static ViewPath getViewPath(View view) {
        StringBuilder sbd = new StringBuilder();
        // Stops at the first parent that is not a View, such as the ViewRootImpl above a window's
        // root. Each ancestor is inserted at the front, so a Button in a LinearLayout in a
        // DecorView yields the DecorView level, then the LinearLayout level, then the Button.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            sbd.insert(0, parent.getClass().getName() + "[" + getIndex((View) parent) + "]/");
        }
        // The view's own level gets no index in the string; its index goes into the ViewPath's
        // second field instead.
        sbd.append(view.getClass().getName());
        return new ViewPath(sbd.toString(), getIndex(view));
    }

    /**
     * 简化路径：去掉每一级的包名
     */
    public static String FilterViewPath(String viewPath) {
        // Removes every run of word characters or $ that is followed by a dot, so
        // android.widget.LinearLayout[0]/android.widget.Button becomes LinearLayout[0]/Button.
        return viewPath.replaceAll("[\\w$]+\\.", "");
    }

    /**
     * View 属性：id 名称与文本
     */
    public static JSONObject getViewAttribute(View view) throws JSONException {
        JSONObject obj = new JSONObject();
        // A view without an id gets no "id" key.
        if (view.getId() != View.NO_ID) {
            try {
                obj.put("id", view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // 代码生成的 id 没有资源名
            }
        }
        if (view instanceof TextView) {
            obj.put("text", ((TextView) view).getText().toString());
        }
        return obj;
    }

    /**
     * HookUtil.traversal 设置的下标，未设置时取其在父容器中的位置
     */
    private static int getIndex(View view) {
        // A tag stored under this key overrides the position; a tag that is not an Integer is
        // ignored.
        Object index = view.getTag(R.string.za_statistics_view_path);
        if (index instanceof Integer) {
            return (Integer) index;
        }
        ViewParent parent = view.getParent();
        // A view whose parent is not a ViewGroup counts as index 0.
        return parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(view) : 0;
    }
}
