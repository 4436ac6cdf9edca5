/*
 * A foreground service that drives the floating layer. onStartCommand gets the
 * FloatLayerWindowManager singleton and starts a one-second timer running FloatLayerTask. That
 * task sends messages to the handler here, which shows or hides the float view. On destroy the
 * service starts itself again and sends the broadcast that FloatReceiver listens for.
 */
package com.rensavik.androidbox.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.view.FloatLayerWindowManager;

import java.util.Timer;

public class FloatLayerService extends Service {

	/**
	 * Null means nothing is scheduled; startTimer checks it so repeated start commands never add a
	 * second timer.
	 */
	private Timer mTimer;
	private FloatLayerWindowManager windowManager;

	public static final int FOREGROUND_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(FOREGROUND_ID, new Notification());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (windowManager == null) {
			windowManager = FloatLayerWindowManager.getInstance(getApplicationContext());
		}
		startTimer();
		// START_FLAG_REDELIVERY is passed in place of the incoming flags.
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}

	@Override
	public void onDestroy() {
		Intent localIntent = new Intent();
		localIntent.setClass(this, FloatLayerService.class); // 销毁时重新启动Service

		this.startService(localIntent);
		stopForeground(true);
		// 重新启动广播
		Intent intent = new Intent("com.gamedog.floatLayer");
		sendBroadcast(intent);
		mTimer.cancel();
		mTimer.purge();
		mTimer = null;
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				windowManager.dismissView();
				break;
			// what 1 carries the InstalledGameData to show and falls through into default, which
			// only breaks.
			case 1:
				InstalledGameData appMsg = (InstalledGameData) msg.obj;
				windowManager.showFloatView(appMsg);
			default:
				break;
			}
		}
	};

	/**
	 * 启动一个定时器，时间间隔为1秒 通过定时器不停的查询程序是否停止在前台
	 */
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
			FloatLayerTask floatLayerTask = new FloatLayerTask(MainApplication.gApp, handler);
			// 立即开始，之后每秒执行一次定时器run方法中的命令
			mTimer.schedule(floatLayerTask, 0 * 1000, 1 * 1000);
		}
	}
}
