/*
 * Builds the version and channel query suffix sent with server requests, reading the package info
 * and the manifest's UMENG_CHANNEL meta-data.
 */
package com.rensavik.androidbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 接口请求附带的客户端信息。
 */
public class InitCardBox {

	/** "&version=<版本名>&channel=<渠道>"，拼在请求参数后面；取不到时为 ""。 */
	public static String getVersionChannelParams() {
		Context context = MainApplication.gApp;
		// Before the application sets gApp there is no context, so nothing is appended.
		if (context == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			PackageManager pm = context.getPackageManager();
			String version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			if (version != null) {
				sb.append("&version=").append(version);
			}
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
				sb.append("&channel=").append(info.metaData.getString("UMENG_CHANNEL"));
			}
		} catch (Exception e) {
			// A lookup failure keeps what was already appended, so the version can come back
			// without the channel.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
