// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): the conversation is kept on the phone.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public Conversation getDefaultConversation() {
		return new Conversation(context);
	}
}
