/*
 * Describes one file sent by face-to-face transfer: package and game name, image address, a float
 * size next to a long sizelength, version, state, receive time and file path. It is Serializable
 * with a fixed serialVersionUID, so compatible field changes can still read older serialized
 * copies. state and recevicetime can be set but not read through these accessors.
 */
package com.rensavik.androidbox.common;

import java.io.Serializable;

/**
 * 面对面快传的文件
 */
public class ShareFileEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String packagename;
	private String gamename;
	private String imageurl;
	private float size;
	private String version;
	private int state;
	private String recevicetime;
	private long sizelength;
	private String filepath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getGamename() {
		return gamename;
	}

	public void setGamename(String gamename) {
		this.gamename = gamename;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setRecevicetime(String recevicetime) {
		this.recevicetime = recevicetime;
	}

	public long getSizelength() {
		return sizelength;
	}

	public void setSizelength(long sizelength) {
		this.sizelength = sizelength;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
}
