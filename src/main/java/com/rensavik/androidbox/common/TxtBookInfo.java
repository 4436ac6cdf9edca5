/*
 * E-book entry with name, path, size, time and type, all strings. There are only setters and no
 * getters, so outside the class the fields can be read only by reflection.
 */
package com.rensavik.androidbox.common;

/**
 * 电子书（PC 连接，Gson）
 */
public class TxtBookInfo {
	private String name;
	private String path;
	private String size;
	private String time;
	private String type;

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setType(String type) {
		this.type = type;
	}
}
