/*
 * Gson holder describing one picture for the PC connection. Only title, type and url can be read
 * back. The id, size, addtime, leng and picsize fields have setters only, so nothing in this class
 * reads them.
 */
package com.rensavik.androidbox.common;

/**
 * 图片（PC 连接，Gson）
 */
public class ImageInfo {
	private String id;
	private String title;
	private String type;
	private String url;
	private String size;
	private String addtime;
	private int leng;
	private String picsize;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public void setLeng(int leng) {
		this.leng = leng;
	}

	public void setPicsize(String picsize) {
		this.picsize = picsize;
	}
}
