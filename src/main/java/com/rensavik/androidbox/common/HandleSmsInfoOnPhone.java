/*
 * Sends text messages through SmsManager, records them in the sent box, and reads the SMS store
 * into one SmsInfo per conversation. Reading takes two passes: getThreadIds collects distinct
 * thread_id values, then each thread is queried oldest first. That second query fills parallel
 * lists of times, direction flags and bodies, where one shared index is one message.
 */
package com.rensavik.androidbox.common;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HandleSmsInfoOnPhone {
	private final String SMS_URL_ALL = "content://sms/";
	private final Context context;

	public HandleSmsInfoOnPhone(Context context) {
		this.context = context;
	}

	/**
	 * 手机短信发送
	 */
	public void sendSmsMsg(SendSmsInfo sendSmsInfo) {
		SmsManager smsManager = SmsManager.getDefault();
		// One immutable broadcast PendingIntent serves as the sent callback for every part to
		// every recipient.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		// Long content is split into parts, and each recipient gets every part in order, so 2
		// recipients and 3 parts make 6 sendTextMessage calls.
		List<String> divideContents = smsManager.divideMessage(sendSmsInfo.getContent());
		for (String number : sendSmsInfo.getPhoneNum()) {
			for (String text : divideContents) {
				smsManager.sendTextMessage(number, null, text, pi, null);
			}
		}
		// 保存短信到数据库
		saveSmsInfos(sendSmsInfo);
	}

	/**
	 * 保存信息到数据区
	 */
	private void saveSmsInfos(SendSmsInfo sendSmsInfo) {
		ContentResolver mContentResover = context.getContentResolver();
		Uri uri = Uri.parse("content://sms/sent");
		ContentValues values = new ContentValues();
		// One ContentValues is reused and cleared after each insert, giving one sent-box row per
		// recipient with the whole undivided body.
		for (String number : sendSmsInfo.getPhoneNum()) {
			values.put("address", number);
			values.put("person", "");
			values.put("protocol", "0");
			values.put("read", "1");
			values.put("status", "-1");
			values.put("body", sendSmsInfo.getContent());
			mContentResover.insert(uri, values);
			values.clear();
		}
	}

	/**
	 * 获取短信信息
	 */
	public List<SmsInfo> getSmsInfos() {
		List<SmsInfo> smsInfos = new ArrayList<SmsInfo>();
		ContentResolver mContentResover = context.getContentResolver();
		Uri uri = Uri.parse(SMS_URL_ALL);
		// 获取会话表中的thread_id
		List<Integer> thread_ids = getThreadIds(mContentResover, uri);

		// Column order matters: the loop below reads these by index 0 to 4.
		String[] projection = new String[] { "person", "address", "date", "type", "body" };
		for (Integer thread_id : thread_ids) {
			SmsInfo smsInfo = new SmsInfo();
			List<String> times = new ArrayList<String>();
			List<Integer> whoSayFlag = new ArrayList<Integer>();
			List<String> originalMsg = new ArrayList<String>();
			// 根据thread_id获取短信内容
			Cursor cur = mContentResover.query(uri, projection, "thread_id = ?", new String[] { thread_id + "" }, "date asc");
			// personId keeps the first non-null person across the thread, while phoneNum ends up
			// as the last row's address.
			String personId = null, phoneNum = "";
			while (cur.moveToNext()) {
				if (personId == null)
					personId = cur.getString(0);
				phoneNum = cur.getString(1);

				times.add(longToString(cur.getLong(2)));
				whoSayFlag.add(cur.getInt(3) == 1 ? 1 : 0); // 1代表收到信息，0代表本人发送信息
				originalMsg.add(cur.getString(4));
			}
			cur.close();
			// With no person on any row, the name falls back to the address.
			smsInfo.setName((personId == null) ? phoneNum : getPersonName(personId));
			smsInfo.setPhoneNum(phoneNum);
			smsInfo.setTime(times);
			smsInfo.setWhoSayFlag(whoSayFlag);
			smsInfo.setOriginalMsg(originalMsg);
			// Count is the number of messages in the thread, taken from the flag list length.
			smsInfo.setCount(smsInfo.getWhoSayFlag().size());
			smsInfos.add(smsInfo);
		}
		return smsInfos;
	}

	/**
	 * 获取会话中thread_id
	 */
	private List<Integer> getThreadIds(ContentResolver mContentResover, Uri uri) {
		List<Integer> thread_ids = new ArrayList<Integer>();
		Cursor phonecur = mContentResover.query(uri, new String[] { "thread_id" }, null, null, null);
		while (phonecur.moveToNext()) {
			Integer thread_id = phonecur.getInt(phonecur.getColumnIndex("thread_id"));
			// The query returns one row per message, so contains() removes repeats and keeps
			// first-seen order.
			if (!thread_ids.contains(thread_id)) {
				thread_ids.add(thread_id);
			}
		}
		phonecur.close();
		return thread_ids;
	}

	/**
	 * 获取联系人名字
	 */
	private String getPersonName(String personId) {
		String name = "";
		String[] projection = { ContactsContract.Contacts.DISPLAY_NAME };
		Cursor personcur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
				ContactsContract.Contacts._ID + " = ?", // WHERE clause
				new String[] { personId }, // WHERE clause value substitution
				null);// Sort order.
		// Name stays empty if no contact has that id; with several rows, the last wins.
		while (personcur.moveToNext()) {
			name = personcur.getString(0);
		}
		personcur.close();
		return name;
	}

	/**
	 * 将long类型转变成字符串
	 */
	@SuppressLint("SimpleDateFormat")
	private String longToString(Long time) {
		String str = "";
		// A null time gives an empty string; otherwise the millisecond value is formatted in the
		// device's default time zone.
		if (time != null) {
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			str = sdf.format(date);
		}
		return str;
	}
}
