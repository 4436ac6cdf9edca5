/*
 * A downloaded app entry: the list item data plus the path of its package file.
 */
package com.rensavik.androidbox.common;

/**
 * 下载完成的应用（onDonefile 表）
 */
public class AppData extends AppListItemData {
	/**
	 * Fixed version id for Java serialization of the inherited data.
	 */
	private static final long serialVersionUID = 1L;
	private String apkPath; // 安装包路径

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}
}
