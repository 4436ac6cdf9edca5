// Stand-in for the Umeng feedback SDK's reply (com.umeng.fb.model.Reply): a text and when it was written.
package com.umeng.fb.model;

import java.util.Date;

public class Reply {

	private final String content;
	private final Date datetime;

	Reply(String content, Date datetime) {
		this.content = content;
		this.datetime = datetime;
	}

	public String getContent() {
		return content;
	}

	public Date getDatetime() {
		return datetime;
	}
}
