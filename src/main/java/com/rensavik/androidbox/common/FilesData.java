/*
 * Holds one junk-file entry for a cleaning list: a name, the owning package, a path relative to
 * the storage root, a size as a long and a check flag for selection. The id has a setter but no
 * getter, so it can be stored but not read back here.
 */
package com.rensavik.androidbox.common;

/**
 * 垃圾文件
 */
public class FilesData {
	private int id;
	private String fileName;
	private String packagename;
	private String filepath; // 相对 SD 卡根目录
	private long filesizes;
	private boolean ischeck;

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public long getFilesizes() {
		return filesizes;
	}

	public void setFilesizes(long filesizes) {
		this.filesizes = filesizes;
	}

	public boolean isIscheck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}
}
