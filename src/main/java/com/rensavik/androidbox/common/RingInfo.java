/*
 * Gson holder for one ringtone: id, title, type, url, location, time, size and add time, all kept
 * as strings. Each field has a setter and none has a getter, so nothing in this class reads them.
 */
package com.rensavik.androidbox.common;

/**
 * 铃声（PC 连接，Gson）
 */
public class RingInfo {
	private String id;
	private String title;
	private String type;
	private String url;
	private String location;
	private String time;
	private String size;
	private String addtime;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
}
