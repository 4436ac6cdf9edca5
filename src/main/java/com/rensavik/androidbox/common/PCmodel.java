/*
 * Gson holder for one installed app sent to the PC: version, package name, icon name, leng, apk
 * size, app name, location and a number. Every field has a setter and none has a getter, so
 * nothing in this class reads the values back.
 */
package com.rensavik.androidbox.common;

/**
 * 已装应用（PC 连接，Gson）
 */
public class PCmodel {
	private String version;
	private String packagename;
	private String iconname;
	private String leng;
	private String apksize;
	private String appname;
	private String location;
	private int num;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setIconname(String iconname) {
		this.iconname = iconname;
	}

	public void setLeng(String leng) {
		this.leng = leng;
	}

	public void setApksize(String apksize) {
		this.apksize = apksize;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
