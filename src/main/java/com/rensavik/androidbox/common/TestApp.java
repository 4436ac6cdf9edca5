/*
 * Plain bean holding an int id and did, and string title, shorttitle, icon, appkey, token, zq,
 * time and status. Each field has a matching getter and setter with no other logic, so every value
 * is stored exactly as given.
 */
package com.rensavik.androidbox.common;

/**
 * 新游测试
 */
public class TestApp {
	private int id;
	private int did;
	private String title;
	private String shorttitle;
	private String icon;
	private String appkey; // 包名
	private String token;
	private String zq;
	private String time;
	/**
	 * Status is kept as a string, not a number, so callers compare it as text.
	 */
	private String status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShorttitle() {
		return shorttitle;
	}

	public void setShorttitle(String shorttitle) {
		this.shorttitle = shorttitle;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getZq() {
		return zq;
	}

	public void setZq(String zq) {
		this.zq = zq;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
