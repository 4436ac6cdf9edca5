/*
 * Queries the PackageManager for installed packages, either all packages without the system flag
 * or one package by name. It returns null instead of throwing when that package is missing.
 */
package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装应用查询
 */
public class PackageTool {

	/**
	 * 已安装的非系统应用
	 */
	public static List<PackageInfo> getInstalledNonSysAppList(Context context) {
		List<PackageInfo> result = new ArrayList<PackageInfo>();
		List<PackageInfo> all = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : all) {
			// Updated system apps keep FLAG_SYSTEM, so they are left out along with the built-in
			// ones.
			if (info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * 按包名取已安装应用的信息，未安装时返回 null
	 */
	public static PackageInfo getInstalledAppInfoByPackageName(Context context, String packageName) {
		// A null name returns null before the PackageManager is called.
		if (packageName == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
