package com.rensavik.androidbox.usbcontent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * USB 连接服务：PC 通过 adb forward 连到本机端口，每个连接交给 ThreadReadWriterIOSocket
 * （USB 方式没有文件通道）。同时记录电量。
 */
public class androidService extends Service {
	public static Boolean mainThreadFlag = true;
	public static Boolean ioThreadFlag = true;
	ServerSocket serverSocket = null;
	final int SERVER_PORT = 5043;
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
		new Thread() {
			public void run() {
				doListen();
			};
		}.start();
		return START_NOT_STICKY;
	}

	private void doListen() {
		try {
			serverSocket = new ServerSocket(SERVER_PORT);
			while (mainThreadFlag) {
				Socket client = serverSocket.accept();
				new Thread(new ThreadReadWriterIOSocket(this, client, null)).start();
			}
		} catch (IOException e) {
			// onDestroy 关闭 serverSocket 时 accept 抛出异常，监听结束
			Log.d("chl", "androidService----->listen end " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mainThreadFlag = false;
		ioThreadFlag = false;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ThreadReadWriterIOSocket.wakeLock != null && ThreadReadWriterIOSocket.wakeLock.isHeld())
			ThreadReadWriterIOSocket.wakeLock.release();
		unregisterReceiver(mBroadcast);
	}

	BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// 电量原始值（scale 一般为 100）
				level = intent.getIntExtra("level", 0);
			}
		}
	};
}
