/*
 * Builds app download URLs and rewrites a URL's host and port. It also keeps the static speedData
 * map shared between download tasks, documented above its declaration.
 */
package com.rensavik.androidbox.downmanager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载地址工具
 */
public class DownloadUtil {

	/**
	 * 各下载任务的线程速度：appId → ConcurrentHashMap<线程id, 速度>
	 */
	public static Map<Integer, Object> speedData = new ConcurrentHashMap<Integer, Object>();

	/**
	 * 应用的下载地址（由应用 id 和下载标识 token 组成）
	 */
	public static String getDowmloadUrl(int id, String token) {
		// The id and token are appended as given, with no URL encoding.
		return "http://dl.example/app.php?m=index&a=down&aid=" + id + "&token=" + token;
	}

	/**
	 * 把 url 的主机和端口换成 host、port（端口为空时不写）
	 */
	public static String replaceDomainAndPort(String host, String port, String url) {
		try {
			URL u = new URL(url);
			return u.getProtocol() + "://" + host
					+ (port == null || port.length() == 0 ? "" : ":" + port)
					+ u.getFile();
		} catch (MalformedURLException e) {
			return url;
		}
	}
}
