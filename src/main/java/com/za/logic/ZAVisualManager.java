package com.za.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.za.data.VisualDataRepository;
import com.za.data.VisualizationData;
import com.za.deviceinfo.AutoPointInfo;
import com.za.deviceinfo.EventManager;
import com.za.util.EventUtil;
import com.za.util.StringUtil;
import com.za.util.ZALog;

import java.util.ArrayList;

/**
 * Singleton that floats a draggable red window over the activity. Dragging highlights the
 * clickable view underneath, and releasing opens a dialog that names that view and saves it
 * through the repository.
 */
@SuppressWarnings("Deprecated")
public class ZAVisualManager {

	private static final String TAG = "ZAVisualManager";

	private Activity activity = null;
	private LinearLayout layout = null;
	private LayoutParams params = null;
	private WindowManager manager = null;
	private View view = null;
	private View focusView = null;
	private Drawable oldDrawable = null;
	private EditText etContent = null;
	private Dialog dialog = null;
	private VisualDataRepository repository = null;
	private AutoPointInfo autoPointInfo = null;
	private String viewPath = null;
	private VisualizationData data = null;
	private VisualHandler mHandler = null;
	private Gson gson = null;

	private ZAVisualManager() {
		repository = VisualDataRepository.getInstance();
		autoPointInfo = EventManager.getInstance().getAutoPointInfo();
		// Handler() binds to the looper of the constructing thread, so the first getInstance call
		// must run on the main thread for the dialog to be shown there.
		mHandler = new VisualHandler();
		gson = new Gson();
	}

	private static ZAVisualManager instance = null;
	private static final int VISUAL_SHOW_DIALOG = 100;// 样式窗口
	/**
	 * @return 类实例对象
	 */
	public static ZAVisualManager getInstance() {
		// The check-then-create is not synchronized, so keep all callers on one thread.
		if (instance == null) {
			instance = new ZAVisualManager();
		}
		return instance;
	}

	public void init(Activity activity) {
		ZALog.i(TAG,"init~");
		this.activity = activity;

		// Removes the window left by the previous init before creating a new one, so only one
		// overlay stays attached.
		onDestory();

		try {
			// A failure while adding the window, for example when overlay permission is missing
			// for TYPE_PHONE, is printed and init still returns normally.
			createFloatView();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ZALog.i(TAG, "activity:" + activity);
	}

	/**
	 * 创建draggable view
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void createFloatView() {
		manager = (WindowManager) activity.getApplication().getSystemService(
				Context.WINDOW_SERVICE);

		// 设置LayoutParams(全局变量）相关参数
		params = new LayoutParams();
		params.type = LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		// 设置Window flag
		params.flags = LayoutParams.FLAG_NOT_FOCUSABLE;

		params.gravity = Gravity.LEFT | Gravity.TOP;

		// 以屏幕左上角为原点，设置x、y初始值
		params.x = 0;
		params.y = 0;

		// 设置悬浮窗口长宽数据
		params.width = 160;
		params.height = 80;

		layout = new LinearLayout(activity);
		view = new View(activity);
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		view.setBackgroundColor(Color.RED);
		layout.addView(view);

		manager.addView(layout, params);
		layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// 设置监听浮动窗口的触摸移动
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					// 更新浮动窗口位置参数
					params.x = (int) event.getRawX() - view.getWidth() / 2;
					// Centers the window on the finger. For rawX 300, rawY 500 and a view 40 wide
					// and 80 tall, x = 300 - 20 = 280 and y = 500 - 40 - 25 = 435.
					params.y = (int) event.getRawY() - view.getHeight() / 2 - 25; // 减25为状态栏的高度

					manager.updateViewLayout(layout, params); // 刷新显示

					// Adding back half the height and 25 gives the finger's raw Y again (435 + 40
					// + 25 = 500). The probe X is the window's left edge, not the finger's X.
					View temp = getViewAtActivity(params.x, params.y + (view.getHeight() / 2)  + 25);
					// The previous highlight is cleared before every probe, so at most one view is
					// highlighted. When nothing is found, focusView stays null and ACTION_UP opens
					// no dialog.
					clearVisualView();
					if (temp != null) {
						focusView = temp;
						ZALog.v(TAG, "focusView:" + focusView.toString());
						showFocusView();
					}

					break;
				case MotionEvent.ACTION_UP:
					ZALog.d(TAG, "ACTION_UP~");
					if (focusView != null) {
						showVisualDialog();
					}
					break;
				default:
					break;
				}

				// Consuming every event keeps the MOVE and UP events of the drag coming to this
				// listener.
				return true;
			}
		});

	}

	/**
	 * 查找activty上定点坐标事件最高泡的可点击的view
	 * 
	 * @param x
	 *            x轴
	 * @param y
	 *            y轴
	 */
	public View getViewAtActivity(int x, int y) {
		View view = activity.getWindow().getDecorView();
		return findViewByXY(view, x, y);
	}

	/**
	 * 查找viewgroupt里定点坐标事件最高泡的可点击的view
	 * 
	 * @param viewgroup
	 *            view
	 * @param x
	 *            x轴
	 * @param y
	 *            y轴
	 */
	public View getViewAtViewGroup(View viewgroup, int x, int y) {
		return findViewByXY(viewgroup, x, y);
	}

	/**
	 * Depth-first search where children are scanned from the last one, drawn on top, and the
	 * first hit wins. A group itself is returned only if no child matched, the point lies inside
	 * it and it is clickable. Returns null when nothing clickable contains the point.
	 */
	private View findViewByXY(View view, int x, int y) {
		View targetView = null;
		boolean isViewTouch = false;

		if (view instanceof ViewGroup) {
			ViewGroup viewgroup = (ViewGroup) view;
			isViewTouch = isPointInView(view, x, y);
			if (isViewTouch) {
				for (int icount = viewgroup.getChildCount() - 1; icount >= 0; icount--) {
					View nextChild = viewgroup.getChildAt(icount);
					targetView = findViewByXY(nextChild, x, y);
					if (targetView != null) {
						break;
					}
				}
			}
		} else {
			targetView = getTouchTarget(view, x, y);
		}
		if (targetView == null && isViewTouch && view.isClickable()) {
			return view;
		}
		return targetView;
	}

	private View getTouchTarget(View view, int x, int y) {
		View target = null;
		ArrayList<View> TouchableViews = view.getTouchables();
		for (View child : TouchableViews) {
			if (isTouchPointInView(child, x, y)) {
				target = child;
				break;
			}
		}
		return target;
	}

	/**
	 * 判断坐标是否在控件内
	 * 
	 * @param view
	 * @param x
	 *            轴
	 * @param y
	 *            轴
	 * @return
	 */
	private boolean isPointInView(View view, int x, int y) {
		// Uses screen coordinates and measured size, with all edges inclusive. For left 100 and
		// width 50, x from 100 through 150 counts as inside.
		int location[] = new int[2];
		view.getLocationOnScreen(location);

		int left = location[0];
		int top = location[1];
		int right = left + view.getMeasuredWidth();
		int bottom = top + view.getMeasuredHeight();
		if (y >= top && y <= bottom && x >= left && x <= right) {
			return true;
		}
		return false;
	}

	/**
	 * 判断坐标是否在控件内，同时可被点击
	 * 
	 * @param view
	 * @param x
	 *            轴
	 * @param y
	 *            轴
	 * @return
	 */
	private boolean isTouchPointInView(View view, int x, int y) {
		if (view.isClickable() && isPointInView(view, x, y)) {
			return true;
		}
		return false;
	}

	public void onDestroy() {
		// 销毁拖拽抽屉 将其从屏幕上移除
		if (this.layout != null) {
			this.manager.removeView(layout);
		}
	}

	@SuppressLint("NewApi")
	private void showFocusView() {

		// Keeps the original background so clearVisualView can put it back.
		oldDrawable = focusView.getBackground();
		Drawable drawableSelectorP = DrawableUtil.generatePressedSelector(oldDrawable, oldDrawable, oldDrawable);
		focusView.setBackground(drawableSelectorP);
		focusView.setBackgroundColor(Color.GREEN);
		focusView.getBackground().setAlpha(100);
		focusView.setSelected(true);
	}

	/**
	 * 查询可视化数据并显示提示框
	 */
	private void showVisualDialog(){

		if (null == focusView) {
			ZALog.i(TAG, "showVisualDialog null == view");
			return;
		}

		if (null == activity) {
			ZALog.i(TAG, "showVisualDialog null == activity");
			return;
		}
		// A new EditText is made per dialog because a view can have only one parent, and the
		// previous dialog may still hold the old one.
		etContent = new EditText(activity);
		//获取viewPath并简化
		viewPath = EventUtil.FilterViewPath(EventUtil.getViewPath(focusView).toString());
		//查询VisualData
		 new VisualThread().start();
	}

	private void clearVisualView() {
		if (focusView != null) {
			focusView.setSelected(false);
			focusView.setBackgroundColor(Color.GRAY);
			focusView.getBackground().setAlpha(0);
			if (oldDrawable != null) {
				focusView.setBackground(oldDrawable);
				oldDrawable = null;
			}
			focusView = null;
		}
	}
	/**
	 * 销毁
	 */
	public void onDestory() {
		// Exceptions from removeView, such as for a window already removed, are printed and
		// ignored. manager and layout are not cleared.
		ZALog.i(TAG, "onDestory~" + activity);

		try {

			if (manager != null && layout != null) {
				manager.removeView(layout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取VisualData的线程
	 *
	 */
	class VisualThread extends Thread {

		@Override
		public void run() {
			data = repository.queryVisualData(autoPointInfo.getApp_key(),
					autoPointInfo.getOs(),
					activity.getLocalClassName(),
					viewPath);

			StringBuilder sbd = new StringBuilder();
			sbd.append(viewPath);

			if (null != data) {
				ZALog.d(TAG, "VisualThread data:" + gson.toJson(data));
				sbd.append(" ").append(data.getView_path_name()).append(" ").append(data.getPage_class_desc());
			} else {
				ZALog.d(TAG, "null == data");
				// A miss is replaced by an empty object, so the confirm handler always has
				// something to fill.
				data = new VisualizationData();
			}

			Message msg = new Message();
			msg.what = VISUAL_SHOW_DIALOG;
			// The message is viewPath, followed by the saved name and page description separated
			// by spaces when a record was found.
			msg.obj = sbd.toString();
			mHandler.sendMessage(msg);
		}
	}

	private class VisualHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VISUAL_SHOW_DIALOG:
				try {
					dialog = new AlertDialog.Builder(activity).setTitle("控件埋点")
							.setView(etContent)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									if (null == data) {
										data = new VisualizationData();
									}

									String content = "";
									String desc = "";
									if(null != etContent){
										String str = etContent.getText().toString().trim();

										if(!StringUtil.isNull(str)){
											// Input is split on single spaces: the first token is
											// the view name, the second is the page description,
											// and the rest are dropped. "Login Home page" gives
											// "Login" and "Home".
											String[] arr = str.split(" ");
											if(null != arr){
												content = arr[0];
												if(arr.length > 1){
													desc = arr[1];
												}
											}
										}
									}

									// Only an empty id is set to "-1". An id returned by the query
									// is kept.
									if (StringUtil.isNull(data.getId())) {
										data.setId("-1");
									}

									data.setApp_key(autoPointInfo.getApp_key());
									data.setSys(autoPointInfo.getOs());
									data.setApp_version(autoPointInfo.getApp_version());
									data.setSdk_version("2.0.0");
									data.setPage_class_name(activity.getLocalClassName());
									data.setGmt_create(System.currentTimeMillis());
									data.setPage_class_desc(desc);
									data.setView_path(viewPath);
									data.setView_path_name(content);

									repository.saveVisualData(data,true);
									Toast.makeText(activity, "提交请求", Toast.LENGTH_SHORT).show();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(activity, "取消保存", Toast.LENGTH_SHORT).show();
								}
							})
							.setMessage((String)msg.obj).create();
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

				ZALog.d(TAG, "showVisualDialog~");
				break;
			default:
				break;
			}

		}
	}

}
