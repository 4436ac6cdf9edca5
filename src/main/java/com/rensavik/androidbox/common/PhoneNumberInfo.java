/*
 * Gson holder for one contact sent to the PC: a name, phone numbers, a position, group names and
 * GroupInfo objects. The setters store the given list references, not copies, and no getter exists
 * here.
 */
package com.rensavik.androidbox.common;

import java.util.List;

/**
 * 联系人（PC 连接，Gson）
 */
public class PhoneNumberInfo {
	private String name;
	private List<String> phoneNum;
	private int pos;
	private List<String> groupName;
	private List<GroupInfo> groupInfo;

	public void setName(String name) {
		this.name = name;
	}

	public void setPhoneNum(List<String> phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setGroupName(List<String> groupName) {
		this.groupName = groupName;
	}

	public void setGroupInfo(List<GroupInfo> groupInfo) {
		this.groupInfo = groupInfo;
	}
}
