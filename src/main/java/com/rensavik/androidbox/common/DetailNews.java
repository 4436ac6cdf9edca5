/*
 * Read-only article or video entry from Gson: title, article address and thumbnail address.
 */
package com.rensavik.androidbox.common;

/**
 * 专区文章、视频（Gson）
 */
public class DetailNews {
	private String title;
	private String arcurl;
	private String litpic;

	public String getTitle() {
		return title;
	}

	public String getArcurl() {
		return arcurl;
	}

	public String getLitpic() {
		return litpic;
	}
}
