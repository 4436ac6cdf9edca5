/*
 * Data holder that extends AppListItemData with id, text, icon, size, download, rating and address
 * fields, plus an array of extra pictures and a list of string maps. Each getter returns the
 * stored field as it is, and the array and list are kept by reference, so callers share them with
 * this object.
 */
package com.rensavik.androidbox.common;

import java.util.List;
import java.util.Map;

public class GameForData extends AppListItemData {

	private int gid;
	private String title;
	private String icon;
	private String remark;
	private int appsize;
	private int down;
	private int appstar;
	private String adurl;
	private String[] morepic;
	private List<Map<String, String>> kadata;

	public GameForData() {
	}

	/**
	 * In the parameter order appstar comes before down, and ka is stored as kadata.
	 */
	public GameForData(int gid, String title, String icon, String remark, int appsize, int appstar, int down, String adurl,
			String[] morepic, List<Map<String, String>> ka) {
		this.gid = gid;
		this.title = title;
		this.icon = icon;
		this.remark = remark;
		this.appsize = appsize;
		this.appstar = appstar;
		this.down = down;
		this.adurl = adurl;
		this.morepic = morepic;
		this.kadata = ka;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * remark is kept in this class's own field; these overrides do not call the superclass
	 * versions.
	 */
	@Override
	public String getRemark() {
		return remark;
	}

	@Override
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getAppsize() {
		return appsize;
	}

	public void setAppsize(int appsize) {
		this.appsize = appsize;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public int getAppstar() {
		return appstar;
	}

	public void setAppstar(int appstar) {
		this.appstar = appstar;
	}

	public String getAdurl() {
		return adurl;
	}

	public void setAdurl(String adurl) {
		this.adurl = adurl;
	}

	public String[] getMorepic() {
		return morepic;
	}

	public void setMorepic(String[] morepic) {
		this.morepic = morepic;
	}

	public List<Map<String, String>> getKadata() {
		return kadata;
	}

	public void setKadata(List<Map<String, String>> ka) {
		this.kadata = ka;
	}
}
