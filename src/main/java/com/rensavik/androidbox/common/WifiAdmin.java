/*
 * Wraps the system WifiManager and reads the hotspot SSID by reflection. getInstance shares one
 * instance built from the first Context it receives. getApSSID calls getWifiApConfiguration and,
 * when its SSID is null, reads SSID from the configuration's mWifiApProfile field; any failure
 * gives null.
 */
package com.rensavik.androidbox.common;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WifiAdmin {
	private static WifiAdmin wiFiAdmin = null;
	// 定义WifiManager对象
	public WifiManager mWifiManager;

	// 构造器
	public WifiAdmin(Context context) {
		// 取得WifiManager对象
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static WifiAdmin getInstance(Context context) {
		// Later calls return the same object whatever Context they pass.
		if (null == wiFiAdmin) {
			wiFiAdmin = new WifiAdmin(context);
		}
		return wiFiAdmin;
	}

	@SuppressWarnings("rawtypes")
	public String getApSSID() {
		String ssid = null;
		try {
			// getDeclaredMethod looks only at the runtime class itself; if the method is absent,
			// the exception is swallowed below and null is returned.
			Method method = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
			if (method != null) {
				Object obj = method.invoke(mWifiManager);
				if (obj != null) {
					WifiConfiguration wifiConfig = (WifiConfiguration) obj;
					if (wifiConfig.SSID != null) {
						ssid = wifiConfig.SSID;
					} else {
						Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
						if (field != null) {
							field.setAccessible(true);
							Object apProfile = field.get(wifiConfig);
							field.setAccessible(false);
							if (apProfile != null) {
								Class apProfileClass = apProfile.getClass();
								Field ssidField = apProfileClass.getDeclaredField("SSID");
								ssidField.setAccessible(true);
								Object SSID = ssidField.get(apProfile);
								if (SSID != null) {
									ssidField.setAccessible(false);
									ssid = (String) SSID;
								}
							}
						}

					}
				}
			}
		} catch (Exception localException) {
		}
		return ssid;
	}
}
