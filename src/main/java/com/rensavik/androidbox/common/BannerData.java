/*
 * Holds one banner: an id and the picture path `litpic`.
 */
package com.rensavik.androidbox.common;

/**
 * 首页广告图
 */
public class BannerData {
	private int id;
	private String litpic;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLitpic() {
		return litpic;
	}

	public void setLitpic(String litpic) {
		this.litpic = litpic;
	}
}
