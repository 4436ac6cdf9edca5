/*
 * Starts FloatLayerService and RunGameTimerService for any broadcast it receives, without checking
 * the intent's action.
 */
package com.rensavik.androidbox.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OpenPhonetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		/**
		 * 开启浮动层
		 */
		Intent floatLayerIntent = new Intent(context, FloatLayerService.class);
		context.startService(floatLayerIntent);

		/**
		 * 开启游戏计时器
		 */
		Intent intent_game = new Intent(context, RunGameTimerService.class);
		context.startService(intent_game);
	}

}
