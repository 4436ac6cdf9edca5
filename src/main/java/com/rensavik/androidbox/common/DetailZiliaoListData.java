/*
 * Read-only material entry from Gson: a title and an article address.
 */
package com.rensavik.androidbox.common;

/**
 * 专区资料（Gson）
 */
public class DetailZiliaoListData {
	private String title;
	private String arcurl;

	public String getTitle() {
		return title;
	}

	public String getArcurl() {
		return arcurl;
	}
}
