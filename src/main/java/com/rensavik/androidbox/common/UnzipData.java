/*
 * Holds one unzipinstall row: id, app id, APK URL and integer state and flag. The id can be set
 * but not read back; the other four fields have both a getter and a setter.
 */
package com.rensavik.androidbox.common;

/**
 * 待解压的数据包（unzipinstall 表）
 */
public class UnzipData {
	private int id;
	private int appId;
	private String apkUrl;
	private int state;
	private int flag;

	public void setId(int id) {
		this.id = id;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
