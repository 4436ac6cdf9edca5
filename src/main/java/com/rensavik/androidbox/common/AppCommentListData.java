/*
 * Holds one user comment on an app: its id, star rating, poster name, publish time and text, all
 * set by the constructor and changeable through plain accessors.
 */
package com.rensavik.androidbox.common;

public class AppCommentListData {
	private int id;
	private int starNum;
	private String popName;
	private String pubTime;
	private String comment;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStarNum() {
		return starNum;
	}

	public void setStarNum(int starNum) {
		this.starNum = starNum;
	}

	public String getPopName() {
		return popName;
	}

	public void setPopName(String popName) {
		this.popName = popName;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * There is no no-argument constructor, so every instance is built with all five values.
	 */
	public AppCommentListData(int id, int starNum, String popName,
			String pubTime, String comment) {
		super();
		this.id = id;
		this.starNum = starNum;
		this.popName = popName;
		this.pubTime = pubTime;
		this.comment = comment;
	}

}
