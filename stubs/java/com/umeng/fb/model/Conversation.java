// Stand-in for the Umeng feedback SDK's conversation (com.umeng.fb.model.Conversation): kept on the phone in SharedPreferences, no developer ever answers.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {

	public interface SyncListener {
		void onSendUserReply(List<Reply> replyList);

		void onReceiveDevReply(List<DevReply> replyList);
	}

	private static final String KEY = "replies";

	private final SharedPreferences store;
	private final List<Reply> replies = new ArrayList<Reply>();
	// user replies added since the last sync
	private final List<Reply> unsent = new ArrayList<Reply>();

	public Conversation(Context context) {
		store = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
		try {
			JSONArray saved = new JSONArray(store.getString(KEY, "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject o = saved.getJSONObject(i);
				replies.add(new Reply(o.getString("content"), new Date(o.getLong("datetime"))));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addUserReply(String content) {
		Reply reply = new Reply(content, new Date());
		replies.add(reply);
		unsent.add(reply);
		save();
	}

	public List<Reply> getReplyList() {
		return replies;
	}

	/**
	 * Nothing is sent here: the replies added since the last sync are handed back as sent and the
	 * developer list is always empty, where the Umeng SDK uploads them and fetches the answers.
	 */
	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>(unsent);
		unsent.clear();
		if (listener != null) {
			listener.onSendUserReply(sent);
			listener.onReceiveDevReply(new ArrayList<DevReply>());
		}
	}

	private void save() {
		JSONArray array = new JSONArray();
		try {
			for (Reply reply : replies) {
				JSONObject o = new JSONObject();
				o.put("content", reply.getContent());
				o.put("datetime", reply.getDatetime().getTime());
				array.put(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		store.edit().putString(KEY, array.toString()).commit();
	}
}
