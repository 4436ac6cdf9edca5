/*
 * Data holder for a gift-pack entry, extending AppListItemData with the same fields as GameForData
 * plus an ad picture, a gift number, end-line text and two counts, rc and tc. getGiftPercent and
 * getGiftCircle use those two counts to turn rc/tc into a percentage string and a degree value.
 */
package com.rensavik.androidbox.common;

import java.util.List;
import java.util.Map;

/* 礼包实体类
 */
public class GameForGiftData extends AppListItemData {

	private static final long serialVersionUID = 1L;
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
	private String adURL;
	private String adPic;
	private int giftNumber;
	private String endline;
	private int rc;
	private int tc;

	public GameForGiftData() {
	}

	public GameForGiftData(int gid, String title, String icon, String remark, int appsize, int appstar, int down, String adurl,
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

	public void setGid(int id) {
		this.gid = id;
	}

	public int getGid() {
		return this.gid;
	}

	/**
	 * These methods use the adurl field, the same one that getAdurl and setAdurl use; the adURL
	 * field is neither read nor written in this class.
	 */
	public String getAdURL() {
		return adurl;
	}

	public void setAdURL(String adURL) {
		this.adurl = adURL;
	}

	public String getAdPic() {
		return adPic;
	}

	public void setAdPic(String adPic) {
		this.adPic = adPic;
	}

	public int getGiftNumber() {
		return giftNumber;
	}

	public void setGiftendline(String endline) {
		this.endline = endline;
	}

	public String getGiftendline() {
		return this.endline;
	}

	public void setGifttc(int tc) {
		this.tc = tc;
	}

	public void setGiftrc(int rc) {
		this.rc = rc;
	}

	/**
	 * Multiplies rc/tc by 100 and truncates toward zero: rc 1 and tc 3 give 0.333, then 33,
	 * returned as "33%". A tc of 0 or below gives "0%", and rc above tc gives more than 100%.
	 */
	public String getGiftPercent() {
		int progress = 0;
		if (this.tc > 0) {
			float fp = (float) rc / tc;
			progress = (int) (fp * 100);
		}
		return progress + "%";
	}

	/**
	 * Rounds rc/tc to two decimals, then floors 360 times that value: rc 1 and tc 3 give 0.33,
	 * then about 118.8, then 118. A tc of 0 or below gives 0, and the int cast means the returned
	 * double never has a fraction.
	 */
	public double getGiftCircle() {
		double prg = 0;
		if (this.tc > 0) {
			float fp = (float) this.rc / this.tc;
			float num = Math.round(fp * 100) / 100F;
			prg = Math.floor(360 * num);
		}
		if (this.rc == 0) {
		}
		return (int) prg;
	}

	public void setGiftNumber(int giftNumber) {
		this.giftNumber = giftNumber;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getRemark() {
		return remark;
	}

	@Override
	public void setRemark(String remark) {
		this.remark = remark;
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
