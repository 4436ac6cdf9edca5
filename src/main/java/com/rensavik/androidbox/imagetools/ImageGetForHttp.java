package com.rensavik.androidbox.imagetools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.rensavik.androidbox.gametools.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络取图片，及简单提示
 */
public class ImageGetForHttp {
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 短时提示
	 */
	public static void ToastMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 异步加载用户头像到 imageView
	 */
	public static void showUserFace(ImageView imageView, String url) {
		loadInto(imageView, url);
	}

	/**
	 * 异步加载广告（游戏）图片到 imageView
	 */
	public static void showAdver(ImageView imageView, String url) {
		loadInto(imageView, url);
	}

	/**
	 * 同步下载图片（在工作线程调用），失败返回 null
	 */
	public static Drawable downloadDrawable(String url) {
		Bitmap bitmap = downloadBitmap(url);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	private static void loadInto(final ImageView imageView, final String url) {
		new Thread() {
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);
				if (bitmap != null) {
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}.start();
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			LogUtil.error("图片加载失败 [url:" + url + "] " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
