/*
 * Pairs a name with a time value, with setters only.
 */
package com.rensavik.androidbox.common;

/**
 * 安装包的修改时间
 */
public class ApklastTime {
	private long time;
	private String name;

	public void setTime(long time) {
		this.time = time;
	}

	public void setName(String name) {
		this.name = name;
	}
}
