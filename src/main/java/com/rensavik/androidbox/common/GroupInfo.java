/*
 * Gson holder for a contact group name, settable but with no getter.
 */
package com.rensavik.androidbox.common;

/**
 * 联系人分组（PC 连接，Gson）
 */
public class GroupInfo {
	private String groups;

	public void setGroups(String groups) {
		this.groups = groups;
	}
}
