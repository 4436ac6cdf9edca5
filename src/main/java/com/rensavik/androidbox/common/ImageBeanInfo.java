/*
 * One screenshot in a selectable grid. The path is fixed at construction, while whether the check
 * box shows and whether it is ticked can change later.
 */
package com.rensavik.androidbox.common;

/**
 * 一张截图
 */
public class ImageBeanInfo {
	private String imagePath;
	private boolean visible; // 是否显示勾选框
	private boolean check;

	public ImageBeanInfo(String imagePath, boolean visible, boolean check) {
		this.imagePath = imagePath;
		this.visible = visible;
		this.check = check;
	}

	public String getImagePath() {
		return imagePath;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
