/*
 * A timer task that FloatLayerService runs once a second. It reads the package of the top running
 * task and checks it against the float package list from the view-layer PackageManager. It then
 * sends what=1 with that package's game data, or what=0, through the handler. The static
 * isShowFloatLayer flag means a message is sent only when the shown state changes.
 */
package com.rensavik.androidbox.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rensavik.androidbox.view.PackageManager;

import java.util.List;
import java.util.TimerTask;

public class FloatLayerTask extends TimerTask {

	public static final String TAG = "LockTask";
	/**
	 * Static, so the shown state outlives any single task instance and is shared between them.
	 */
	public static boolean isShowFloatLayer = false;
	public static boolean isRunningApp = false;

	private final Context mContext;
	private final ActivityManager mActivityManager;
	private final Handler handler;

	/**
	 * 构造函数
	 * @param context
	 */
	public FloatLayerTask(Context context, Handler handler) {
		this.mContext = context;
		this.handler = handler;
		this.mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * 通过 getRunningTasks 取得栈顶应用的包名，判断是否需要显示浮动层
	 */
	@Override
	public void run() {
		try {
			// Asks for just the top task. Any exception, such as an empty result, is logged and
			// that tick is skipped.
			List<ActivityManager.RunningTaskInfo> taskInfoList = mActivityManager.getRunningTasks(1);
			ComponentName componentInfo = taskInfoList.get(0).topActivity;

			String packageName = componentInfo.getPackageName();

			List<String> floatNames = PackageManager.getInstance(mContext).getFloatName();
			// isRunningApp becomes true only when the top package is in the float list. If the
			// list is empty, it is false.
			isRunningApp = false;
			for (String pName : floatNames) {
				if(pName.equals(packageName)){
					isRunningApp = true;
					break;
				}else {
					isRunningApp = false;
				}
			}

			if (isRunningApp) {
				showFloatLayer(packageName);
			} else {
				dismissFloatLayer();
			}
		} catch (Exception e) {
			Log.w("phoneassist", e.toString() + ">>>timeTask");
		}
	}

	/**
	 * 显示浮动层 如果浮动层未显示，通过handler发送消息处理显示 并置标志为true
	 * @param packageName
	 */
	private void showFloatLayer(String packageName) {
		// A game that stays on top for many ticks therefore produces a single show message.
		if (isShowFloatLayer == false) {
			Message msg = Message.obtain();
			msg.what = 1;
			// The game data is looked up here on the timer thread, and the handler only receives
			// the finished object.
			msg.obj = PackageManager.getInstance(mContext).getInstalledGameData(packageName);
			handler.sendMessage(msg);
			isShowFloatLayer = true;
		}
	}

	/**
	 * 隐藏浮动层 通过handler发送消息处理隐藏 并置标志为false
	 */
	private void dismissFloatLayer() {
		// Sends what=0 only when the layer was marked as shown, then clears the flag.
		if (isShowFloatLayer) {
			handler.sendEmptyMessage(0);
			isShowFloatLayer = false;
		}
	}

}
