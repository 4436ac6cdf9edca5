/*
 * Lists search suggestions, one word per row, from a list the caller owns.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensavik.androidbox.R;

import java.util.List;

/**
 * 搜索联想词列表：每行一个词，宿主从行里的 suggest_item_text 读出关键词。
 */
public class SearchNoticeAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final List<String> wordList;

	/**
	 * Holds only the inflater, not the context.
	 */
	public SearchNoticeAdapter(Context context, List<String> wordList)
	{
		// 调用者传的是 ApplicationContext，只用它来加载行布局
		this.inflater = LayoutInflater.from(context);
		this.wordList = wordList;
	}

	@Override
	public int getCount()
	{
		// The list must be non-null.
		return wordList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return wordList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		if (rowView == null)
		{
			// Rows are created once and reused; each bind only replaces the text.
			rowView = inflater.inflate(R.layout.search_notice_item, null);
		}
		TextView wordView = (TextView) rowView.findViewById(R.id.suggest_item_text);
		// The word is written to `suggest_item_text`, where the host reads it back.
		wordView.setText(wordList.get(position));
		return rowView;
	}
}
