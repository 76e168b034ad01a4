/*
 * Shows a dialog holding a text label, an edit field and save and cancel buttons. It sizes its
 * window to 80% of the screen width using the owning activity's window manager. Both button clicks
 * go to one listener passed in at construction. Callers read the typed text through getEditText,
 * which looks the field up itself if onCreate has not yet assigned it.
 */
package com.za.visual;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.za.util.ZALog;
import com.minofen.zadeviceinfo.R;

public class VisualManagerDialog extends Dialog {

    private static final String TAG = "VisualManagerDialog";
    private Activity context;
    private EditText editText;
    private Button btnSave;
    private Button btnCancel;
    private View.OnClickListener listener;
    public TextView textView;

    /**
     * Leaves listener null, so onCreate gives the buttons no click handler.
     */
    public VisualManagerDialog(Activity context) {
        super(context);
        ZALog.i(TAG, "VisualManagerDialog 1");
        this.context = context;
        ZALog.i(TAG, "VisualManagerDialog this.context == null:" + (this.context == null));
    }

    public VisualManagerDialog(Activity context, View.OnClickListener listener) {
        super(context);
        ZALog.i(TAG, "VisualManagerDialog 2");
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstancesState) {
        super.onCreate(savedInstancesState);
        setContentView(R.layout.dialog_visual_manager);
        textView = findViewById(R.id.txt_visual);
        editText = findViewById(R.id.et_visual_manager);
        btnSave = findViewById(R.id.btn_visual_save);
        btnCancel = findViewById(R.id.btn_visual_cancel);
        // 设置弹出框宽度
        if (context == null) {
            ZALog.i(TAG, "onCreate context == null:" + (context == null));
            return;
        }
        // Reached only with a non-null activity, so the views are bound even when this setup is
        // skipped; for example, a 1080-pixel-wide display gives a width of 864.
        Window dialogWindow = getWindow();
        WindowManager wm = context.getWindowManager();
        // 获取屏幕当前的尺寸信息
        Display display = wm.getDefaultDisplay();
        // 获取对话框当前的参数值
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (display.getWidth() * 0.8); //宽度为屏幕的80%
        dialogWindow.setAttributes(lp);

        // One listener serves both buttons, so telling them apart, for example by view id, is left
        // to it.
        btnSave.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
    }

    public EditText getEditText() {
        // Covers calls made before onCreate has assigned the field.
        if (editText == null) {
            editText = findViewById(R.id.et_visual_manager);
        }
        return editText;
    }
}
