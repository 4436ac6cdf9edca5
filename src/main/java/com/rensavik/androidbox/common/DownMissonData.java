/*
 * Adds one download task's own columns to the inherited app-list item fields: app id, icon
 * address, local package path, an int progress and a float speed. Every accessor only reads or
 * writes its field, so any range on progress or speed must be kept by callers.
 */
package com.rensavik.androidbox.common;

/**
 * 下载任务（t_down_misson 表）
 */
public class DownMissonData extends AppListItemData {
	private static final long serialVersionUID = 1L;
	private int appId;
	private String icoUrl;
	private String apkUrl; // 本地安装包路径
	private int progress;
	private float speed;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getIcoUrl() {
		return icoUrl;
	}

	public void setIcoUrl(String icoUrl) {
		this.icoUrl = icoUrl;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}
}
