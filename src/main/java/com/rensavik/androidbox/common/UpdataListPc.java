/*
 * Update entry with ten string fields: name, size, update URL, version1, version2, icon path,
 * image URL, package name, token and id. It has setters only and no getters, so the fields are
 * read by reflection. The id is a String here, unlike the int ids in the other beans.
 */
package com.rensavik.androidbox.common;

/**
 * 可更新应用（PC 连接，Gson）
 */
public class UpdataListPc {
	private String name;
	private String size;
	private String updateURL;
	private String version1;
	private String version2;
	private String iconPath;
	private String imageUrl;
	private String packagename;
	private String token;
	private String id;

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
	}

	public void setVersion1(String version1) {
		this.version1 = version1;
	}

	public void setVersion2(String version2) {
		this.version2 = version2;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setId(String id) {
		this.id = id;
	}
}
