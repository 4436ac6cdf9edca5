/*
 * Lists strategy search results, one title per row. The constructor also attaches the list's click
 * handler, which opens `StrategyDetailPage` with the item's id as `"aid"` and its app id as
 * `"appId"`.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.StrategyDetailPage;
import com.rensavik.androidbox.common.AppNewsListData;

import java.util.List;

/**
 * 搜索到的攻略列表：每行一个标题，点击打开攻略详情。
 */
public class StrategyAdapter extends ArrayAdapter<AppNewsListData>
{
	public StrategyAdapter(final Activity activity, int textViewResourceId,
			List<AppNewsListData> objects, ListView listView)
	{
		// The resource id goes to `ArrayAdapter`, but `getView` below inflates its own layout and
		// does not use it.
		super(activity, textViewResourceId, objects);
		// 构造时给列表设置点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// 加载更多的底部行 id 为 -1，不处理
				if (id != -1)
				{
					// The list's position is used directly as the adapter index, so it only
					// matches when no rows come before the adapter's own.
					AppNewsListData appNewsListData = getItem(position);
					Intent intent = new Intent(activity, StrategyDetailPage.class);
					intent.putExtra("aid", appNewsListData.getId());
					intent.putExtra("appId", appNewsListData.getAppID());
					activity.startActivity(intent);
				}
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AppNewsListData appNewsListData = this.getItem(position);
		View rowView = convertView;
		if (rowView == null)
		{
			// The cast holds because the constructor only accepts an `Activity` as context.
			rowView = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.search_strategy_item, null);
		}
		TextView titleView = (TextView) rowView
				.findViewById(R.id.strategy_item_title);
		titleView.setText(appNewsListData.getTitle());
		return rowView;
	}
}
