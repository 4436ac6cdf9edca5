/*
 * Service that keeps the battery level in a static field and hands the sockets held by
 * CaptureActivity to a ThreadReadWriterIOSocket worker. Each start registers the battery receiver
 * and launches a thread, which starts the worker only if a client socket is present. Destruction
 * clears the stop flags, closes both sockets, releases the worker's wake lock and unregisters the
 * receiver.
 */
package com.rensavik.androidbox.wificontent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.rensavik.androidbox.CaptureActivity;
import com.rensavik.androidbox.usbcontent.ThreadReadWriterIOSocket;
import com.rensavik.androidbox.usbcontent.androidService;

import java.io.IOException;
import java.net.ServerSocket;

public class wifiService extends Service {
	public static Boolean mainThreadFlag = true;
	public static Boolean ioThreadFlag = true;
	ServerSocket serverSocket = null;
	final int SERVER_PORT = 5043;
	/**
	 * Last battery level from ACTION_BATTERY_CHANGED, or 0 when the extra is absent; because that
	 * broadcast is sticky, a value arrives as soon as the receiver registers.
	 */
	public static int level;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("chl", "androidService----->onStartCommand()");
		mainThreadFlag = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBroadcast, intentFilter);
		// Listening runs off the main thread and opens no server socket of its own; it reuses the
		// sockets that CaptureActivity already holds.
		new Thread() {
			public void run() {
				doListen();
			};
		}.start();
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	private void doListen() {
		try {
			 if( CaptureActivity.client!=null){
				 new Thread(new ThreadReadWriterIOSocket(this, CaptureActivity.client,
						 CaptureActivity.fileSocket)).start();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// These flags are static, so every thread reading them sees the stop; the I/O threads
		// watch androidService.ioThreadFlag.
		mainThreadFlag = false;
		androidService.ioThreadFlag = false;
		// One try covers all three releases, so an IOException from the first close skips the
		// rest; the receiver is still unregistered afterwards.
		try {
			if (CaptureActivity.client!= null)
				CaptureActivity.client.close();
			if (CaptureActivity.fileSocket != null)
				CaptureActivity.fileSocket.close();
			if (ThreadReadWriterIOSocket.wakeLock != null)
				ThreadReadWriterIOSocket.wakeLock.release(); // 释放唤醒锁
		} catch (IOException e) {
			e.printStackTrace();
		}
		unregisterReceiver(mBroadcast);

	}
	BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra("status", 0);
				level = intent.getIntExtra("level", 0);
				// Every status case is empty; only level is kept.
				switch (status) {
				// 未知状态
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					break;
				// 充电状态
				case BatteryManager.BATTERY_STATUS_CHARGING:
					break;
				// 放电状态
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					break;
				// 未充电
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					break;
				// 充满电
				case BatteryManager.BATTERY_STATUS_FULL:
					break;
				}
			}
		}
	};
}
