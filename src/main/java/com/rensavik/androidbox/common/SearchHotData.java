/*
 * One hot-search entry with an app name and an icon address. NetAddress.getSearchKeyWordsData
 * fills both from each row's title and litpic.
 */
package com.rensavik.androidbox.common;

/**
 * 热门搜索
 */
public class SearchHotData {
	private String appName;
	private String icon_url;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
}
