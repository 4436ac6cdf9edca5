/*
 * Video entry with string id, title, album, artname, url, time, size, addtime and type, plus int
 * length and itemsize. Every field has a setter, but only url can be read back through a getter.
 */
package com.rensavik.androidbox.common;

/**
 * 视频（PC 连接，Gson）
 */
public class VideoInfo {
	private String id;
	private String title;
	private String album;
	private String artname;
	private String url;
	private String time;
	private String size;
	private String addtime;
	private String type;
	private int length;
	private int itemsize;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtname(String artname) {
		this.artname = artname;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public void setType(String type) {
		this.type = type;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setItemsize(int itemsize) {
		this.itemsize = itemsize;
	}
}
