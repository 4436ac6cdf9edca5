/*
 * Holds one entry of a user's game history, pairing an app id and download id with a display name,
 * icon address, play time, dates and a cycle value. It is a plain mutable bean, filled either by
 * the full constructor or by setters after the empty one.
 */
package com.rensavik.androidbox.common;

public class AppHisGameData {
	private int aid;
	private String name;
	private String imageUrl;
	private String pubdate;
	private int id;
	private int did;
	private int playtime;
	private String registtime;//注册时间
	private String packageName;// 软件包名
	private String zq;// 周期
	
	/**
	 * Argument order differs from field order: play time comes before id and the publish date
	 * after it. The package name is not taken here and stays null until setPackageName is called.
	 */
	public AppHisGameData(int aid, String name, String imgUrl, int playTime,
			int id, String pupdate,String registtime,String zq,int did) {
		this.aid = aid;
		this.name = name;
		this.imageUrl = imgUrl;
		this.playtime = playTime;
		this.id = id;
		this.pubdate = pupdate;
		this.registtime = registtime;
		this.zq=zq;
		this.did=did;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getRegisttime() {
		return registtime;
	}

	public void setRegisttime(String registtime) {
		this.registtime = registtime;
	}

	public int getAid() {
		return aid;
	}

	public void setAid(int aid) {
		this.aid = aid;
	}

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imgUrl) {
		this.imageUrl = imgUrl;
	}

	public int getPlaytime() {
		return playtime;
	}

	public void setPlaytime(int playTime) {
		this.playtime = playTime;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pupdate) {
		this.pubdate = pupdate;
	}

	/**
	 * Leaves every field null or 0 for callers that fill it through setters.
	 */
	public AppHisGameData() {
	}

	public String getZq() {
		return zq;
	}

	public void setZq(String zq) {
		this.zq = zq;
	}

}
