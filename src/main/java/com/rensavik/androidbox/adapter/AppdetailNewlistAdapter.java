/*
 * Adapts a list of DetailNews into rows that show only each item's title, reusing a recycled row
 * view when the list passes one in.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.DetailNews;

import java.util.List;

/**
 * 专区文章列表：每行一个标题。点击由宿主处理。
 */
public class AppdetailNewlistAdapter extends BaseAdapter
{
	private final Activity activity;
	private final List<DetailNews> newsList;

	public AppdetailNewlistAdapter(Activity activity, List<DetailNews> newsList)
	{
		this.activity = activity;
		this.newsList = newsList;
	}

	@Override
	public int getCount()
	{
		return newsList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the row position, not anything taken from the news item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		if (rowView == null)
		{
			// Inflated without a parent. A recycled row skips this step and only has its title
			// replaced.
			rowView = activity.getLayoutInflater().inflate(
					R.layout.app_detail_newlist_item, null);
		}
		TextView titleView = (TextView) rowView
				.findViewById(R.id.detail_newlist_title);
		titleView.setText(newsList.get(position).getTitle());
		return rowView;
	}
}
