/*
 * Read-only SMS request from the PC, filled by Gson: recipient numbers and message text.
 */
package com.rensavik.androidbox.common;

import java.util.List;

/**
 * PC 要发送的短信（Gson）
 */
public class SendSmsInfo {
	private List<String> phoneNum;
	private String content;

	public List<String> getPhoneNum() {
		return phoneNum;
	}

	public String getContent() {
		return content;
	}
}
