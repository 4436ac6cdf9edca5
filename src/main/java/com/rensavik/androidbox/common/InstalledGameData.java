/*
 * Adds one installed-games table row to the inherited app-list item fields: user id,
 * floating-window flag, play time in seconds, count, add type, last time, icon drawable, check
 * flag and sizelength. The accessors only read and write their fields.
 */
package com.rensavik.androidbox.common;

import android.graphics.drawable.Drawable;

/**
 * 我的游戏（installedgame 表）
 */
public class InstalledGameData extends AppListItemData {
	private static final long serialVersionUID = 1L;
	private int uid;
	private String flag; // 悬浮窗标志 "true"
	/**
	 * The field is boxed but starts at 0 and is only set from an int, so getPlaytime never returns
	 * null through these accessors.
	 */
	private Integer playtime = 0; // 游戏时长（秒）
	private int count;
	private int addtype;
	private String lasttime;
	private Drawable icon;
	private boolean ischeck;
	private long sizelength;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public Integer getPlaytime() {
		return playtime;
	}

	public void setPlaytime(int playtime) {
		this.playtime = playtime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getAddtype() {
		return addtype;
	}

	public void setAddtype(int addtype) {
		this.addtype = addtype;
	}

	public String getLasttime() {
		return lasttime;
	}

	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public boolean isIscheck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}

	public long getSizelength() {
		return sizelength;
	}

	public void setSizelength(long sizelength) {
		this.sizelength = sizelength;
	}
}
