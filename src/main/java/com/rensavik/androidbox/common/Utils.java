/*
 * File helpers. One finds the end of a blank-line separator in a byte buffer. Others replace
 * characters not allowed in file names, take the extension, pick a numbered path that does not
 * exist yet, and delete files or directory trees recursively.
 */
package com.rensavik.androidbox.common;

import java.io.File;

/**
 * 快传用到的文件工具
 */
public class Utils {

	/**
	 * 返回 buf 中从 from 起第一个 "\r\n\r\n" 之后的位置，找不到时返回 -1
	 */
	public static int locationAfterCRLFCRLF(byte[] buf, int from) {
		// The loop stops while four bytes still fit, so the index i+3 never runs past the array.
		// For {'a','\r','\n','\r','\n','b'} from 0 it returns 5.
		for (int i = from; i + 3 < buf.length; i++) {
			if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r'
					&& buf[i + 3] == '\n') {
				return i + 4;
			}
		}
		return -1;
	}

	/**
	 * 把文件名中不能用的字符换成 replacement
	 */
	public static String genValidateFileName(String name, String replacement) {
		// Each of \ / : * ? " < > | and CR and LF is replaced separately, so "a:b?" with "_"
		// becomes "a_b_".
		return name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", replacement);
	}

	/**
	 * 文件扩展名（不含点），没有时为 ""
	 */
	public static String getFileExtension(String path) {
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a directory name, so "dir.v2/file" has no
		// extension.
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return "";
		}
		return path.substring(dot + 1);
	}

	/**
	 * 文件已存在时在扩展名前加 (1)、(2)…，返回不存在的路径
	 */
	public static String genUniqueFilePath(String path) {
		if (!new File(path).exists()) {
			return path;
		}
		String ext = getFileExtension(path);
		// For an existing "x/a.txt" this tries "x/a(1).txt", then "x/a(2).txt" and so on. A name
		// with no extension gets the number appended at the end, as in "x/a(1)".
		String base = ext.length() > 0 ? path.substring(0, path.length()
				- ext.length() - 1) : path;
		String suffix = ext.length() > 0 ? "." + ext : "";
		int i = 1;
		String newPath = base + "(" + i + ")" + suffix;
		while (new File(newPath).exists()) {
			i++;
			newPath = base + "(" + i + ")" + suffix;
		}
		return newPath;
	}

	/**
	 * 删除文件或目录（含子目录）
	 */
	public static boolean deleteFile(File file) {
		// Children go first because a non-empty directory cannot be deleted; only the top-level
		// delete result is returned.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}
}
