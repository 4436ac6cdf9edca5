/*
 * Gson holder for the phone's width, height, macAddtess, model and release. Each field has a
 * setter and none has a getter.
 */
package com.rensavik.androidbox.common;

/**
 * 手机信息（PC 连接，Gson）
 */
public class PhoneInfo {
	private int width;
	private int height;
	private String macAddtess;
	private String model;
	private String release;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setMacAddtess(String macAddtess) {
		this.macAddtess = macAddtess;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRelease(String release) {
		this.release = release;
	}
}
