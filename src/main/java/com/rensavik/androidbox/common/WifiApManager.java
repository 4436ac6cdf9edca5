/*
 * Turns the hotspot on and off by calling WifiManager's hidden setWifiApEnabled, looked up by
 * reflection on each call, and reads its configuration the same way. It also forwards Wi-Fi
 * broadcasts to a single WifiStateListener. The constructor registers the receiver on the given
 * context; destroy must get that same context to unregister it, and it clears the listener so
 * later broadcasts are ignored. startWifiAp stores its open-network config in mApConfig, which
 * stopWifiAp and the configuration fallback both reuse.
 */
package com.rensavik.androidbox.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 热点管理：开关热点（WifiManager 反射），并把 Wi-Fi 广播转给监听者
 */
public class WifiApManager {

	/**
	 * 热点已开启（系统隐藏常量，4.0 起为 13，之前为 3），随 WIFI_AP_STATE_CHANGED 广播的 wifi_state 下发
	 */
	public static final int WIFI_AP_STATE_ENABLED = getHiddenInt("WIFI_AP_STATE_ENABLED", 13);

	/**
	 * The action and extra names are written out as literals, not taken from public WifiManager
	 * constants.
	 */
	private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	private static final String EXTRA_WIFI_AP_STATE = "wifi_state";

	private WifiManager mWifiManager;
	private WifiStateListener mListener;
	/**
	 * Stays null until startWifiAp runs, so stopWifiAp called before that passes a null config.
	 */
	private WifiConfiguration mApConfig; // 最近一次开启时的配置

	public interface WifiStateListener {
		void onConnectionPreparing(String ssid);

		void onConnectionPrepared(boolean success, String ssid);

		void onScanFinished(List<ScanResult> scanResults);

		void onConnectNetworkSucceeded(NetworkInfo networkInfo, WifiInfo wifiInfo);

		void onConnectNetworkFailed(NetworkInfo networkInfo);

		void onSupplicantStateChanged(SupplicantState supplicantState, int error);

		void onSupplicantConnectionChanged(boolean isConnected);

		void onWifiStateChanged(int wifiState, int preWifiState);

		void onWifiApStateChanged(int wifiApState);

		void onNetworkIdsChanged();

		void onRSSIChanged(int rssi);

		void onPickWifiNetwork();
	}

	/**
	 * Maps each registered action to one listener callback; actions not matched fall through with
	 * no effect.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The listener is cleared by destroy, so broadcasts that are still queued are dropped
			// rather than delivered.
			if (mListener == null) {
				return;
			}
			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				mListener.onWifiStateChanged(
						intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN),
						intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
			} else if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
				// -1 is passed on when the broadcast carries no state extra.
				mListener.onWifiApStateChanged(intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1));
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				// Scan results are read from the manager rather than from the intent.
				mListener.onScanFinished(mWifiManager.getScanResults());
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info != null) {
					// Only fully connected and fully disconnected states are reported; connecting
					// and other in-between states produce no callback.
					if (info.isConnected()) {
						mListener.onConnectNetworkSucceeded(info, mWifiManager.getConnectionInfo());
					} else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
						mListener.onConnectNetworkFailed(info);
					}
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// The error code defaults to 0 when the broadcast carries none.
				mListener.onSupplicantStateChanged(state,
						intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
			} else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
				mListener.onSupplicantConnectionChanged(intent.getBooleanExtra(
						WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
			} else if (WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(action)) {
				mListener.onNetworkIdsChanged();
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				mListener.onRSSIChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
			} else if (WifiManager.ACTION_PICK_WIFI_NETWORK.equals(action)) {
				mListener.onPickWifiNetwork();
			}
		}
	};

	/**
	 * Reads a public static int field of WifiManager by name. If the field is missing or not
	 * accessible, it returns def, so in that case WIFI_AP_STATE_ENABLED becomes 13.
	 */
	private static int getHiddenInt(String name, int def) {
		try {
			return WifiManager.class.getField(name).getInt(null);
		} catch (Exception e) {
			return def;
		}
	}

	public WifiApManager(Context context, WifiStateListener listener) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		mListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
		// The receiver is tied to this context, so destroy must be given the same one to
		// unregister it.
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * 以 ssid 开启无密码热点（先关 Wi-Fi）
	 */
	public void startWifiAp(String ssid) {
		// The preparing callback fires before any Wi-Fi change, and the prepared callback after,
		// with the reflected call's result.
		if (mListener != null) {
			mListener.onConnectionPreparing(ssid);
		}
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		// KeyMgmt.NONE makes an open network with no password.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		// Saved before the call, so stopWifiAp and the configuration fallback have it even when
		// enabling fails.
		mApConfig = config;
		boolean success = setWifiApEnabled(config, true);
		if (mListener != null) {
			mListener.onConnectionPrepared(success, ssid);
		}
	}

	public void stopWifiAp() {
		setWifiApEnabled(mApConfig, false);
	}

	/**
	 * 反射调用 setWifiApEnabled，系统没有该方法时返回 false
	 */
	private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			// The boxed Boolean result is unboxed here; any reflection or invocation failure goes
			// to the catch and returns false.
			return (Boolean) method.invoke(mWifiManager, config, enabled);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 当前热点配置；系统读不到时返回本次开启时的配置
	 */
	public WifiConfiguration getWifiApConfiguration() {
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
			WifiConfiguration config = (WifiConfiguration) method.invoke(mWifiManager);
			// A null from the system also falls back to the config saved by startWifiAp.
			if (config != null) {
				return config;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mApConfig;
	}

	/**
	 * 注销广播，不再回调
	 */
	public void destroy(Context context) {
		try {
			context.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The listener is cleared even when unregistering failed.
		mListener = null;
	}
}
