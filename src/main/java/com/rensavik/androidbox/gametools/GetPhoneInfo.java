/*
 * Collects screen, Wi-Fi and build details into a PhoneInfo and converts dp values to pixels.
 */
package com.rensavik.androidbox.gametools;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.rensavik.androidbox.common.PhoneInfo;

import java.util.ArrayList;
import java.util.List;

public class GetPhoneInfo {

	/**
	 * Set on each getScreenSize call and kept afterwards.
	 */
	private WifiManager wifi;

	/**
	 * Returns a one-element list holding the pixel width and height, Wi-Fi MAC address, model and
	 * release.
	 */
	public List<PhoneInfo> getScreenSize(Activity context) {
		List<PhoneInfo> phoneInfos = new ArrayList<PhoneInfo>();
		PhoneInfo phone = new PhoneInfo();

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();

		int width = dm.widthPixels; // 宽度
		int height = dm.heightPixels;

		phone.setWidth(width);
		phone.setHeight(height);
		phone.setMacAddtess(info.getMacAddress());
        phone.setModel(Build.MODEL);
        phone.setRelease(Build.VERSION.RELEASE);
        
		phoneInfos.add(phone);
 
		return phoneInfos;

	}

	// 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public static int dip2px(Context context, float dpValue) {
		int pix = 0;
		try {

			final float scale = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before the int cast rounds positive results to nearest: 11 dp at density
			// 1.5 gives 16.5 + 0.5 = 17.
			pix = (int) (dpValue * scale + 0.5f);
		} catch (Exception e) {
			
		}
		// Any exception leaves the result at 0.
		return pix;
	}

}
