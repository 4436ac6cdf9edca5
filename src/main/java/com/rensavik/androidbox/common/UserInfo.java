/*
 * Bean holding a single username string with its getter and setter.
 */
package com.rensavik.androidbox.common;

/**
 * 用户资料
 */
public class UserInfo {
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
