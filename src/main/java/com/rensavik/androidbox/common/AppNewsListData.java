/*
 * Holds one strategy or news item: ids, title, publish date text, package name and version code.
 */
package com.rensavik.androidbox.common;

/**
 * 攻略、资讯
 */
public class AppNewsListData {
	/**
	 * `StrategyAdapter` sends this as the `"aid"` extra.
	 */
	private int id;
	/**
	 * `StrategyAdapter` sends this as the `"appId"` extra.
	 */
	private int appID;
	private String title;
	/**
	 * Kept as text.
	 */
	private String pubdate;
	private String packageName;
	private int versionCode;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAppID() {
		return appID;
	}

	public void setAppID(int appID) {
		this.appID = appID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
