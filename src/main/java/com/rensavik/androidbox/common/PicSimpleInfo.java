/*
 * Gson holder for one picture folder: url, title and image count, with setters only.
 */
package com.rensavik.androidbox.common;

/**
 * 图片目录（PC 连接，Gson）
 */
public class PicSimpleInfo {
	private String url;
	private String title;
	private int count;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
