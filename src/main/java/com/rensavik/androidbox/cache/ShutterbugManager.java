/*
 * Downloads images over HTTP, one new thread per request, and delivers the result on the main
 * thread. The listener overload reports success with the bitmap or failure with the URL. The
 * `ImageView` overloads simply set the bitmap on success.
 */
package com.rensavik.androidbox.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载（旧系统用）：在线程中取图，在主线程回调
 */
public class ShutterbugManager {

	/**
	 * Both callbacks run on the main thread, through `handler`.
	 */
	public interface ShutterbugManagerListener {
		void onImageSuccess(ShutterbugManager shutterbugManager, Bitmap bitmap, String url);

		void onImageFailure(ShutterbugManager shutterbugManager, String url);
	}

	/**
	 * Bound to the main looper, so posts from download threads run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context is not kept.
	 */
	public ShutterbugManager(Context context) {
	}

	/**
	 * 下载图片，结果交给 listener
	 */
	public void download(final String url, final ShutterbugManagerListener listener) {
		// Each call starts its own thread, so many calls run in parallel with no limit and no
		// cancellation.
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// Ten seconds each for connect and read; a timeout goes to the catch block.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					in = conn.getInputStream();
					// Returns null for data that is not a decodable image, which also ends in the
					// failure callback.
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Releases the connection whether or not the read succeeded.
					if (conn != null) {
						conn.disconnect();
					}
				}
				final Bitmap result = bitmap;
				// Posted after cleanup, so the callback runs only once the stream is closed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onImageSuccess(ShutterbugManager.this, result, url);
						} else {
							listener.onImageFailure(ShutterbugManager.this, url);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 下载图片并显示在 imageView 上
	 */
	public void download(String url, final ImageView imageView) {
		// A failed download leaves the view's current image unchanged.
		download(url, new ShutterbugManagerListener() {
			@Override
			public void onImageSuccess(ShutterbugManager shutterbugManager, Bitmap bitmap, String url) {
				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void onImageFailure(ShutterbugManager shutterbugManager, String url) {
			}
		});
	}

	/**
	 * 专辑图片，同 download
	 */
	public void downloadCollect(String url, ImageView imageView) {
		// Same behaviour as `download(String, ImageView)`.
		download(url, imageView);
	}
}
