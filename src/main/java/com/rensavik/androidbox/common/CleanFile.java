/*
 * Describes one cleanable file: display name, package name, path, size, icon and version.
 */
package com.rensavik.androidbox.common;

import android.graphics.drawable.Drawable;

/**
 * 可清理的文件（安装包、缓存、残留）
 */
public class CleanFile {
	private String name;
	private String packagename;
	private String filepath;
	/**
	 * A long, so sizes above the int range fit.
	 */
	private long size;
	/**
	 * Holds a live `Drawable`, so instances keep the icon in memory.
	 */
	private Drawable icons;
	private String versionName;
	/**
	 * Written by `setVersionCode`; there is no getter.
	 */
	private int versionCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Drawable getIcons() {
		return icons;
	}

	public void setIcons(Drawable icons) {
		this.icons = icons;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
