/*
 * Read-only material category, a key and a title, filled by Gson.
 */
package com.rensavik.androidbox.common;

/**
 * 专区资料分类（Gson）
 */
public class DetailLitterTitle {
	private String id; // 资料列表的键
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
