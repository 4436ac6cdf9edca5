/*
 * Static helpers for external storage: a mount check, recursive delete, recursive size and file
 * counts, and byte counts shown with two decimals in 1024 steps of B, KB, MB or GB.
 * deleteDirectory takes a path relative to the storage root. deleteFileWithPath and the size
 * methods take absolute paths or File objects. No method keeps state between calls.
 */
package com.rensavik.androidbox.common;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件工具：大小格式化、目录大小、删除
 */
public class FileUtils {

	/**
	 * 截屏保存目录（以 / 结尾）
	 */
	public static final String SCREENSHOT_SAVEPATH = Environment
			.getExternalStorageDirectory().getPath() + "/gamedog/screenshots/";

	/**
	 * SD卡是否可用
	 */
	public static boolean checkSaveLocationExists() {
		// True only when the state is exactly mounted, so a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 删除SD卡上的目录（path 相对于SD卡根目录，如 "/DCIM/.thumbnails"）
	 */
	public static void deleteDirectory(String path) {
		// No separator is inserted between the root and the path, so the path must bring its own
		// leading slash.
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ path);
		deleteAll(dir);
	}

	/**
	 * 删除文件（绝对路径）
	 */
	public static void deleteFileWithPath(String filePath) {
		File file = new File(filePath);
		// Only regular files are removed. A directory or a missing path is left alone, and the
		// result of delete is not checked.
		if (file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Works depth-first, deleting children before their parent, because a directory that still has
	 * entries cannot be deleted. A null listing skips the children, and the final delete then
	 * fails silently.
	 */
	private static void deleteAll(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteAll(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 格式化文件大小，带单位，如 "1.50MB"
	 */
	public static String formatFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Each step divides by the matching power of 1024. For example, 1572864 / 1048576 = 1.5
		// gives "1.50MB", and 500 gives "500.00B". Every threshold fits in an int, since 1024³ is
		// 1073741824.
		if (fileS < 1024) {
			return df.format((double) fileS) + "B";
		} else if (fileS < 1024 * 1024) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1024 * 1024 * 1024) {
			return df.format((double) fileS / (1024 * 1024)) + "MB";
		} else {
			return df.format((double) fileS / (1024 * 1024 * 1024)) + "GB";
		}
	}

	/**
	 * 格式化文件大小，不带单位（单位另行显示），0 为 "0.00"
	 */
	public static String formatFileSizeNumber(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (fileS < 1024) {
			return df.format((double) fileS);
		} else if (fileS < 1024 * 1024) {
			return df.format((double) fileS / 1024);
		} else if (fileS < 1024 * 1024 * 1024) {
			return df.format((double) fileS / (1024 * 1024));
		} else {
			return df.format((double) fileS / (1024 * 1024 * 1024));
		}
	}

	/**
	 * 目录（含子目录）的总大小
	 */
	public static long getDirSize(File dir) {
		// A null or missing path gives 0 and a plain file gives its length, so the recursion ends
		// at files. Unreadable directories add nothing.
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += getDirSize(file);
			}
		}
		return size;
	}

	/**
	 * 目录下所有文件的大小
	 */
	public static long getDirFileSize(File dir) {
		// Returns exactly what getDirSize returns.
		return getDirSize(dir);
	}

	/**
	 * 目录（含子目录）下的文件个数
	 */
	public static int getFileCount(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return 1;
		}
		int count = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				count += getFileCount(file);
			}
		}
		return count;
	}
}
