/*
 * Holds one gift pack record: ids, title, icon path, card number, start and end text, intro,
 * reward, operator, remaining share, score and status. All fields are stored as given.
 */
package com.rensavik.androidbox.common;

/**
 * 礼包
 */
public class AppGiftNoData {
	/**
	 * Three separate ids are kept: `id`, `aid` and `did`.
	 */
	private int id;
	private int aid;
	private int did;
	private String title;
	private String icon; // 相对地址
	/**
	 * Kept as text.
	 */
	private String cardNo;
	/**
	 * Start and end are stored as text, not parsed dates.
	 */
	private String dateline;
	private String endline;
	private String intro;
	private String reward;
	private String operat;
	/**
	 * Stored as an int.
	 */
	private int proportion; // 剩余百分比
	/**
	 * Returned unchanged by `getScore`.
	 */
	private int score;
	/**
	 * The status codes are not checked; any int is accepted.
	 */
	private int status; // 0 可领 -1 未开始 -2 淘号 -3 过期

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAid() {
		return aid;
	}

	public void setAid(int aid) {
		this.aid = aid;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getEndline() {
		return endline;
	}

	public void setEndline(String endline) {
		this.endline = endline;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getReward() {
		return reward;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public String getOperat() {
		return operat;
	}

	public void setOperat(String operat) {
		this.operat = operat;
	}

	public int getProportion() {
		return proportion;
	}

	public void setProportion(int proportion) {
		this.proportion = proportion;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
