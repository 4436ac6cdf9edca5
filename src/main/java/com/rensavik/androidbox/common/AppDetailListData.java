/*
 * Holds an app's detail fields: size text, image list, type name, ids, download URL, gift count,
 * company, version and intro. All values are plain fields.
 */
package com.rensavik.androidbox.common;

/**
 * 应用详情
 */
public class AppDetailListData {
	/**
	 * Stored as display text with a unit, not as a number.
	 */
	private String size; // 如 "35.6M"
	/**
	 * The caller's array is stored and returned as is.
	 */
	private String[] imgurl;
	private String typename;
	/**
	 * Kept separately from `url`.
	 */
	private int did;
	private String url;
	/**
	 * Returned unchanged by `getKacount`.
	 */
	private int kacount;
	private String corpname;
	private String version;
	private String appIntro;

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String[] getImgurl() {
		return imgurl;
	}

	public void setImgurl(String[] imgurl) {
		this.imgurl = imgurl;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getKacount() {
		return kacount;
	}

	public void setKacount(int kacount) {
		this.kacount = kacount;
	}

	public String getCorpname() {
		return corpname;
	}

	public void setCorpname(String corpname) {
		this.corpname = corpname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAppIntro() {
		return appIntro;
	}

	public void setAppIntro(String appIntro) {
		this.appIntro = appIntro;
	}
}
