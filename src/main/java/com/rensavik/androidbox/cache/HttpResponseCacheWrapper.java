/*
 * Installs Android's HTTP response cache through reflection and offers helpers that steer caching
 * for single HttpURLConnection requests. initialHttpCache stores the installed cache in the static
 * field cacel, which flushCache and delete then use as the receiver, so it must run first.
 * Reflection failures are swallowed, leaving cacel null and the app running without a cache. The
 * request helpers only add Cache-Control headers and must be called before the connection sends
 * its request.
 */
package com.rensavik.androidbox.cache;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpResponseCacheWrapper {
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes, the size cap passed to install.
	 */
	public static final int MAX_CACHE_STORAGE = 10 * 1024 * 1024;
	/**
	 * 3 * 60 * 60 = 10,800 seconds, three hours, sent as the max-stale value.
	 */
	public static final int MAX_CACHE_STALE = 3 * 60 * 60;
	public static HttpResponseCache cacel = null;
	public static void initialHttpCache(Context context) {
		try {
			File httpCacheDir = new File(context.getCacheDir(), "http");
			cacel = (HttpResponseCache) Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, (long) MAX_CACHE_STORAGE);
		} catch (Exception httpResponseCacheNotAvailable) {
		}
		Log.i("HTTP", "");
	}

	
	/**
	 * Lets the cache answer with a stored response up to three hours past its expiry instead of
	 * going to the network.
	 */
	public static void maxStaleRequest(HttpURLConnection connection) {
		connection.addRequestProperty("Cache-Control", "max-stale="
				+ MAX_CACHE_STALE);
	}

	
	public static void forceNetResponse(HttpURLConnection connection) {
		connection.addRequestProperty("Cache-Control", "no-cache");
	}

	
	/**
	 * max-age=0 makes the cache revalidate with the server; only a 304 reply gives false, while
	 * 200, any other code or an I/O error leaves the default true.
	 */
	public static boolean forceCacheValidate(URL url) {
		boolean bModify = true;
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.addRequestProperty("Cache-Control", "max-age=0");
			int rCode = urlConnection.getResponseCode();
			if (rCode == HttpURLConnection.HTTP_OK) {
				bModify = true;
			} else if (rCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				bModify = false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bModify;
	}

	
	public static void flushCache() {
		try {
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("flush").invoke(cacel);
		} catch (Exception httpResponseCacheNotAvailable) {
		}
		Log.i("flushCache", "");
	}

	/**
	 * Reports only whether the class can be loaded, not whether a cache was installed.
	 */
	public static boolean testCacheEnable() {
		boolean bCacheEnabled = true;
		try {
			Class.forName("android.net.http.HttpResponseCache");
		} catch (ClassNotFoundException e) {
			bCacheEnabled = false;
		}
		return bCacheEnabled;
	}
	public static void delete(){
		try {
			Class.forName("android.net.http.HttpResponseCache").getMethod("delete").invoke(cacel);
		}catch(Exception httpResponseCacheNotAvailable){}
		Log.i("flushCache", "");
	}
}
