/*
 * Holds one music track's fields, all as strings, with setters only.
 */
package com.rensavik.androidbox.common;

/**
 * 音乐（PC 连接，Gson）
 */
public class AudioInfo {
	/**
	 * Even the id and size are strings here.
	 */
	private String id;
	private String title;
	private String album;
	private String artname;
	private String url;
	private String time;
	private String size;
	private String addtime;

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
}
