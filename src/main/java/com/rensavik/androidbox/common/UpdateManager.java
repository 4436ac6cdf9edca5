/*
 * Checks whether this app has a newer build. checkAppUpdate downloads JSON from url on a
 * background thread, then posts the parsed object to a main-looper handler. Any exception or
 * non-200 reply posts null instead. showResult compares the reply's versionCode with the installed
 * one; a higher code opens a dialog whose confirm button opens downloadUrl through an ACTION_VIEW
 * intent. isShowMsg only controls the "checking", "failed" and "up to date" toasts.
 */
package com.rensavik.androidbox.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查 930卡箱 自身的新版本。
 * 服务器返回 {"versionCode":2,"versionName":"1.1","downloadUrl":"http://..."}
 */
public class UpdateManager {

	private static UpdateManager updateManager;

	/**
	 * Bound to the main looper so the background thread can post the toast and dialog work back
	 * onto the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * 向 url 查询最新版本，有新版本时弹框提示下载
	 *
	 * @param isShowMsg 没有新版本或查询失败时是否提示
	 */
	public void checkAppUpdate(final Context context, final boolean isShowMsg,
			final String url) {
		if (isShowMsg) {
			Toast.makeText(context, "正在检查更新...", Toast.LENGTH_SHORT).show();
		}
		new Thread() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					try {
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						// Any status other than 200 leaves json null, which showResult reports as
						// a failed check.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = conn.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							try {
								byte[] buf = new byte[1024];
								int len;
								while ((len = in.read(buf)) != -1) {
									out.write(buf, 0, len);
								}
							} finally {
								in.close();
							}
							// The whole body is collected first, then decoded as UTF-8. A body
							// that is not valid JSON throws here, the catch-all below handles it,
							// and json stays null.
							json = new JSONObject(out.toString("UTF-8"));
						}
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so the anonymous Runnable can capture it.
				final JSONObject result = json;
				handler.post(new Runnable() {
					@Override
					public void run() {
						showResult(context, isShowMsg, result);
					}
				});
			}
		}.start();
	}

	private void showResult(final Context context, boolean isShowMsg,
			JSONObject json) {
		if (json == null) {
			if (isShowMsg) {
				Toast.makeText(context, "检查更新失败，请检查网络", Toast.LENGTH_SHORT)
						.show();
			}
			return;
		}
		// If the package lookup fails, the current code stays 0, so any positive server
		// versionCode triggers the prompt.
		int curVersionCode = 0;
		try {
			curVersionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// optInt gives 0 when the key is missing, and 0 never exceeds the installed code. For
		// example, a server value of 2 against an installed 1 shows the dialog, while 1 against 1
		// shows only the "up to date" toast.
		int versionCode = json.optInt("versionCode");
		if (versionCode > curVersionCode) {
			final String downloadUrl = json.optString("downloadUrl");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("发现新版本");
			builder.setMessage("930卡箱有新版本 V" + json.optString("versionName")
					+ "，是否下载更新？");
			builder.setPositiveButton("立即更新",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(downloadUrl));
							// Needed because the given context may not be an Activity, and
							// starting an activity from a non-Activity context requires a new
							// task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
			builder.setNegativeButton("以后再说",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Showing an AlertDialog needs a window token, so this path works only when the
			// context is an Activity.
			builder.create().show();
		} else if (isShowMsg) {
			Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}
}
