/*
 * Reports whether there is a connected active network. It also sorts the active network into a
 * numeric type using the mobile APN name and the system default proxy.
 */
package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetTool {

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isConnecting(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * 网络类型：0 无网络，4 移动/联通 wap（cmwap、uniwap、3gwap），5 电信 ctwap，6 其他（net、wifi）
	 */
	public static int checkNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No active or no available network gives type 0 before any other check.
		if (info == null || !info.isAvailable()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// wap 网络走运营商代理
			String proxyHost = android.net.Proxy.getDefaultHost();
			String extra = info.getExtraInfo();
			if (extra != null) {
				extra = extra.toLowerCase();
				// The APN name is lowercased first, so "CMWAP" gives 4. ctwap is checked before
				// the others and gives 5.
				if (extra.startsWith("ctwap")) {
					return 5;
				}
				if (extra.startsWith("cmwap") || extra.startsWith("uniwap")
						|| extra.startsWith("3gwap")) {
					return 4;
				}
			}
			// A mobile network whose APN matched none of the prefixes still counts as 4 when a
			// default proxy host is set.
			if (proxyHost != null && proxyHost.length() > 0) {
				return 4;
			}
		}
		// Wi-Fi, and mobile networks with no wap APN and no proxy, give 6.
		return 6;
	}
}
