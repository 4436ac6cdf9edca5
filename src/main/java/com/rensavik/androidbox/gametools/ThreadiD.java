package com.rensavik.androidbox.gametools;

/**
 * 下载线程信息：起始位置与文件大小
 */
public class ThreadiD {
	private int position;
	private int size;

	public void setPosition(int position) {
		this.position = position;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
