/*
 * Polls the package of the top running task on each run and checks it against
 * PackageManager.getAllInstalledName. It sends message 1 when a listed package comes to the front
 * while none is tracked, and message 2 when a different listed package replaces the tracked one.
 * It sends message 0 when an unlisted package is on top while one is tracked. The tracked name is
 * a static field, so it persists across instances.
 */
package com.rensavik.androidbox.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rensavik.androidbox.view.PackageManager;

import java.util.List;
import java.util.TimerTask;

public class RunGameTimerTask extends TimerTask {
	private final Context mContext;
	private final ActivityManager mActivityManager;
	public static boolean isRunningApp = false;
	private static String runningAppName = null;
	private final Handler handler;

	public RunGameTimerTask(Context mContext, Handler handler) {
		this.mContext = mContext;
		this.handler = handler;
		mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public void run() {
		try {
			// Asks for at most one task, the one on top; an empty list makes get(0) throw, and the
			// catch below logs that.
			List<RunningTaskInfo> appList = mActivityManager.getRunningTasks(1);

			RunningTaskInfo info = appList.get(0);
			ComponentName topActivity = info.topActivity;
			String packageName = topActivity.getPackageName();
			List<String> installedAppNames = PackageManager.getInstance(mContext).getAllInstalledName();
			// With an empty name list the loop never runs, so isRunningApp keeps its value from
			// the previous run.
			for (String pName : installedAppNames) {
				if (pName.equals(packageName)) {
					isRunningApp = true;
					if (runningAppName == null) {
						// 游戏开启时取得包名,在static属性中暂存；记录开始记录时间
						runningAppName = packageName;
						Message msg = new Message();
						msg.what = 1;
						msg.obj = runningAppName;
						handler.sendMessage(msg);
					} else if(!runningAppName.equals(packageName)){
						// 游戏切换时记录时间
						// 保存包名为新的游戏包名；记录切换游戏时间
						runningAppName = packageName;
						Message msg = new Message();
						msg.what = 2;
						msg.obj = runningAppName;
						handler.sendMessage(msg);
					}
					break;
				}else{
					isRunningApp = false;
				}
			}
			
			if (isRunningApp || runningAppName == null) {
				// 表示当前游戏正在运行，不进行操作
			} else {
				// 游戏退出
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
				// Cleared so the exit is reported once rather than on every later run.
				runningAppName = null;
			}
		} catch (Exception e) {
			// Any failure is only logged, and that run is skipped.
			Log.w("phoneassist", e.toString() + ">>>timeTask");
		}
	}

}
