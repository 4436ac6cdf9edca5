/*
 * Holds one category entry for a listing: its id, display name, drawable resource id for the icon
 * and a page type value.
 */
package com.rensavik.androidbox.common;

public class ClassifyAppListItemData {

	private int id;
	private String nameString;
	private int icoRes;
	private int pagetype;//页面点击进入的类型
	

	public int getPagetype() {
		return pagetype;
	}

	public void setPagetype(int pagetype) {
		this.pagetype = pagetype;
	}

	public ClassifyAppListItemData() {
		super();
	}

	/**
	 * Arguments come as name, id, icon resource; pagetype stays 0 until setPagetype is called.
	 */
	public ClassifyAppListItemData(String name, int id, int icoRes) {
		super();
		nameString = name;
		this.id = id;
		this.icoRes = icoRes;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNameString() {
		return nameString;
	}

	public void setNameString(String nameString) {
		this.nameString = nameString;
	}

	public int getIcoRes() {
		return icoRes;
	}

	public void setIcoRes(int icoRes) {
		this.icoRes = icoRes;
	}

}
