/*
 * Groups screenshots by day: the folder name as yyyyMMdd, the number of images it holds and a top
 * image path, which has a setter but no getter.
 */
package com.rensavik.androidbox.common;

/**
 * 按日期分组的截图
 */
public class ImageBean {
	private String folderName; // yyyyMMdd
	private int imageCount;
	private String topImagePath;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public void setTopImagePath(String topImagePath) {
		this.topImagePath = topImagePath;
	}
}
