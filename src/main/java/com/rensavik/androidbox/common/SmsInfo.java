/*
 * Holds one SMS conversation as a contact name and phone number, lists of time strings, integer
 * flags and original message texts, plus an int count. Values go in through setters; only the flag
 * list has a getter.
 */
package com.rensavik.androidbox.common;

import java.util.List;

/**
 * 短信会话（PC 连接，Gson）
 */
public class SmsInfo {
	private String name;
	private String phoneNum;
	private List<String> time;
	private List<Integer> whoSayFlag;
	private List<String> originalMsg;
	private int count;

	public void setName(String name) {
		this.name = name;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setTime(List<String> time) {
		this.time = time;
	}

	public List<Integer> getWhoSayFlag() {
		return whoSayFlag;
	}

	public void setWhoSayFlag(List<Integer> whoSayFlag) {
		this.whoSayFlag = whoSayFlag;
	}

	public void setOriginalMsg(List<String> originalMsg) {
		this.originalMsg = originalMsg;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
