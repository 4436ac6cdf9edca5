/*
 * Incoming package description with a file name and a long size. It has getters only and no
 * setters or constructor, so the values are filled in by reflection.
 */
package com.rensavik.androidbox.common;

/**
 * PC 传来的安装包（Gson）
 */
public class WifiAPkInfo {
	private String file_name;
	private long file_size;

	public String getFile_name() {
		return file_name;
	}

	public long getFile_size() {
		return file_size;
	}
}
