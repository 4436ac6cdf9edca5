/*
 * Memory cache for Volley's ImageLoader, keyed by URL and backed by an LruCache. Each bitmap is
 * sized by its pixel bytes, so the least recently used entries are evicted once the total passes
 * 10 MiB.
 */
package com.rensavik.androidbox.gametools;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley 图片内存缓存，最多占用 10M
 */
public class BitmapCache implements ImageCache {

	private final LruCache<String, Bitmap> cache;

	public BitmapCache() {
		int maxSize = 10 * 1024 * 1024;
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Bytes per row times rows; a 100x100 ARGB_8888 bitmap counts 400 x 100 = 40,000
				// bytes against the limit.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
