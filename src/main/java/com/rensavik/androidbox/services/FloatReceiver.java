/*
 * Starts FloatLayerService again when the "com.gamedog.floatLayer" broadcast arrives, which
 * FloatLayerService sends from its onDestroy.
 */
package com.rensavik.androidbox.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FloatReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.gamedog.floatLayer")) {
			Intent floatLayerIntent = new Intent(context, FloatLayerService.class);
			context.startService(floatLayerIntent);
		}
	}

}
