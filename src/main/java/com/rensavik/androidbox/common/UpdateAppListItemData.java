/*
 * Immutable pairing of a package name, the PackageInfo of the installed copy and the matching
 * AppListItemData. All three are fixed in the constructor and exposed only through getters.
 */
package com.rensavik.androidbox.common;

import android.content.pm.PackageInfo;

/**
 * 可更新的应用：已装的版本和服务器上的版本
 */
public class UpdateAppListItemData {
	private String packageName;
	private PackageInfo packageInfo;
	private AppListItemData data;

	public UpdateAppListItemData(String packageName, PackageInfo packageInfo,
			AppListItemData data) {
		this.packageName = packageName;
		this.packageInfo = packageInfo;
		this.data = data;
	}

	public String getPackageName() {
		return packageName;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public AppListItemData getData() {
		return data;
	}
}
