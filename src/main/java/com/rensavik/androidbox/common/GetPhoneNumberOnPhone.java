/*
 * Builds one list of contacts, phone-stored entries first and SIM entries after. Each entry
 * carries its numbers, a position tag, its group titles and the full list of group titles.
 * getPhoneInfos() reads all group titles once, picks a SIM URI, then queries each source sorted by
 * sort_key. For every row, getPhoneNumber and getGroupNames run further queries keyed by the row's
 * contact_id: a value that parses as an int is matched as an id, and anything else as a display
 * name.
 */
package com.rensavik.androidbox.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class GetPhoneNumberOnPhone {
	/**
	 * Label used both when a contact has no group membership rows and when the Groups query
	 * returns no cursor.
	 */
	private final String NO_GROUP = "未分组";
	/**
	 * Position tags stored on each entry to tell phone-stored contacts (0) from SIM contacts (1).
	 */
	private final int PHONE_NUM = 0, SIM_NUM = 1;
	private Context mContext;

	public GetPhoneNumberOnPhone(Context context) {
		mContext = context;
	}

	/**
	 * 获取手机上的联系人信息
	 */
	public List<PhoneNumberInfo> getPhoneInfos() {
		List<PhoneNumberInfo> phoneInfos = new ArrayList<PhoneNumberInfo>();
		List<GroupInfo> groupInfos = getGroupInfo();
		// 首先获取手机手机联系人信息
		phoneInfos.addAll(getPhoneInfos(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_NUM, groupInfos));

		// 然后获取sim卡手机联系人信息
		Uri url = Uri.parse("content://sim/adn");
		if (!isTrueSimUri(url)) {
			url = Uri.parse("content://icc/adn");
		}
		phoneInfos.addAll(getPhoneInfos(url, SIM_NUM, groupInfos));
		return phoneInfos;
	}

	/**
	 * 检查sim卡Uri是否有效（只检查第一条记录）
	 */
	private boolean isTrueSimUri(Uri simUri) {
		Cursor c = mContext.getContentResolver().query(simUri, new String[] { "contact_id" }, null, null, null);
		if (c == null) {
			return true; // 查询不到sim卡联系人信息则假设sim有效
		}

		boolean isTrue = true;
		if (c.moveToNext()) {
			String contactId = c.getString(0);
			if (!isInteger(contactId)) {
				isTrue = false;
			}
		}
		c.close();

		return isTrue;
	}

	/**
	 * 获取具体手机卡/sim卡联系人信息
	 */
	private List<PhoneNumberInfo> getPhoneInfos(Uri uri, int Pos, List<GroupInfo> mGroupInfos) {
		List<PhoneNumberInfo> cardPhoneInfos = new ArrayList<PhoneNumberInfo>();
		String[] PHONES_PROJECTION = new String[] { "contact_id", "display_name", "sort_key" };
		// Rows come sorted by sort_key ascending; a null cursor yields an empty list for this
		// source.
		Cursor phoneCursor = mContext.getContentResolver().query(uri, PHONES_PROJECTION, null, null, "sort_key asc ");
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				String contactId = phoneCursor.getString(0);
				PhoneNumberInfo cinfo = new PhoneNumberInfo();
				cinfo.setName(phoneCursor.getString(1));

				cinfo.setPhoneNum(getPhoneNumber(contactId));
				cinfo.setPos(Pos);
				cinfo.setGroupName(getGroupNames(contactId));
				cinfo.setGroupInfo(mGroupInfos);
				cardPhoneInfos.add(cinfo);
			}
			phoneCursor.close();
		}
		return cardPhoneInfos;
	}

	/**
	 * 获取联系人分组信息
	 */
	private List<String> getGroupNames(String contactId) {
		List<String> groupNames = new ArrayList<String>();
		String[] groupsProjection = new String[] { ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID };
		String groupWhere = "";
		String[] groupWhereArgs = null;
		// An integer id is written straight into the selection as RAW_CONTACT_ID; any other value
		// is bound as a ? argument and matched against DISPLAY_NAME.
		if (isInteger(contactId)) {
			groupWhere = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " = " + contactId;
		} else { // 针对sim联系人建立group_id的信息
			groupWhere = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME + " = ?";
			groupWhereArgs = new String[] { contactId };
		}
		Cursor groupsCursor = null;
		try {
			groupsCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, groupsProjection, groupWhere, groupWhereArgs, null);
			if (groupsCursor == null) {
				return groupNames;
			}
		} catch (Exception e) {
			// A query exception returns null, while a null cursor returns an empty list, so the
			// stored group list can be either.
			return null;
		}
		if (groupsCursor.getCount() == 0) { // 说明该联系人为未分组联系人
			groupNames.add(NO_GROUP);
		} else {
			while (groupsCursor.moveToNext()) {
				// Each membership row costs one Groups query; a contact in two groups gets two
				// titles, in row order.
				groupNames.add(getGroupName(groupsCursor.getInt(0)));
			}
		}
		groupsCursor.close();
		return groupNames;
	}

	/**
	 * 获取分组联系人的组名
	 */
	private String getGroupName(int groupId) {
		String[] groupProjection = new String[] { ContactsContract.Groups.TITLE };
		String groupWhere = ContactsContract.Groups._ID + "=" + groupId;
		Cursor groups = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, groupProjection, groupWhere, null, null);
		// Stays empty when no group has that id; if several rows matched, the last title wins.
		String groupName = "";
		if (groups != null) {
			while (groups.moveToNext()) {
				groupName = groups.getString(0);
			}
			groups.close();
		} else {
			groupName = NO_GROUP;
		}
		return groupName;
	}

	/**
	 * 获取手机号码
	 */
	private List<String> getPhoneNumber(String contactId) {
		List<String> phoneNumbers = new ArrayList<String>();
		Cursor phones = null;
		try {
			if (isInteger(contactId)) {
				// A null projection returns every column, which is why NUMBER is located by
				// getColumnIndex below.
				phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
			} else {
				phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[] { contactId }, null);
			}
			if (phones == null) {
				return phoneNumbers;
			}
		} catch (Exception e) {
			return null;
		}
		int numberColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		// Each matching data row adds one number, so a contact with two numbers yields two
		// entries, and duplicates are kept.
		while (phones.moveToNext()) {
			String tmpPhoneNumber = phones.getString(numberColumn);
			phoneNumbers.add(tmpPhoneNumber);
		}
		phones.close();
		return phoneNumbers;
	}

	/**
	 * 获取分组信息
	 */
	private List<GroupInfo> getGroupInfo() {
		List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
		String[] groupsProjection = new String[] { ContactsContract.Groups.TITLE };
		// Every group title is read, unfiltered and unsorted; titles repeated across groups appear
		// repeatedly.
		Cursor groupCursor = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, groupsProjection, null, null, null);
		if (groupCursor != null) {
			while (groupCursor.moveToNext()) {
				GroupInfo groupInfo = new GroupInfo();
				groupInfo.setGroups(groupCursor.getString(0));
				groupInfos.add(groupInfo);
			}
			groupCursor.close();
		}
		return groupInfos;
	}

	/**
	 * 判定字符串是否为整型
	 */
	private boolean isInteger(String s) {
		// Only Integer.parseInt decides: null and values beyond int range, such as "9999999999",
		// give false and so route callers to the display-name match.
		boolean flag = false;
		try {
			Integer.parseInt(s);
			flag = true;
		} catch (NumberFormatException e) {
		}
		return flag;
	}
}
