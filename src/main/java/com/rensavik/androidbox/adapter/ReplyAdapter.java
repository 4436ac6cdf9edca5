/*
 * Lists comment replies, one row each with nickname, time, source and text taken from a map per
 * reply. Values are shown with `String.valueOf`, so any stored type works.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensavik.androidbox.R;

import java.util.HashMap;
import java.util.List;

/**
 * 评论回复列表：昵称、时间、来自、内容（键见 CommentReplyActivity.getListItemData）。
 */
public class ReplyAdapter extends BaseAdapter
{
	private final Activity activity;
	/**
	 * Keys read: `"nickname"`, `"time"`, `"replyAdr"`, `"content"`.
	 */
	private final List<HashMap<String, Object>> replyList;

	public ReplyAdapter(Activity activity, List<HashMap<String, Object>> replyList)
	{
		this.activity = activity;
		this.replyList = replyList;
	}

	@Override
	public int getCount()
	{
		// The list must be non-null; unlike the other adapters there is no null guard here.
		return replyList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return replyList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HashMap<String, Object> reply = replyList.get(position);
		View rowView = convertView;
		if (rowView == null)
		{
			// Inflated without a parent, so the list view supplies the row's layout params when
			// the row is attached.
			rowView = activity.getLayoutInflater().inflate(
					R.layout.comment_reply_item, null);
		}
		TextView nameView = (TextView) rowView.findViewById(R.id.reply_item_name);
		TextView timeView = (TextView) rowView.findViewById(R.id.reply_item_time);
		TextView fromView = (TextView) rowView.findViewById(R.id.reply_item_from);
		TextView contentView = (TextView) rowView.findViewById(R.id.reply_item_content);
		// A missing key shows as the literal text "null", since `String.valueOf` turns a null
		// reference into that string.
		nameView.setText(String.valueOf(reply.get("nickname")));
		timeView.setText(String.valueOf(reply.get("time")));
		fromView.setText(String.valueOf(reply.get("replyAdr")));
		contentView.setText(String.valueOf(reply.get("content")));
		return rowView;
	}
}
