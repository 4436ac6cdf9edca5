/*
 * Lists a game's gift packs in a grid, one title per cell, from maps the caller builds. Each bound
 * cell gets a click listener that opens `NoviciateCardDetailPage` with the pack id as an int extra
 * under `"aid"`.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensavik.androidbox.NoviciateCardDetailPage;
import com.rensavik.androidbox.R;

import java.util.List;
import java.util.Map;

/**
 * 游戏的礼包网格：每格一个礼包标题（键 "title"），点击打开礼包详情（键 "id" 作 aid）。
 */
public class LbAdapter extends BaseAdapter
{
	private final Activity activity;
	/**
	 * Each map is read only for the keys `"title"` and `"id"`.
	 */
	private final List<Map<String, String>> kaList;

	public LbAdapter(Activity activity, List<Map<String, String>> kaList)
	{
		this.activity = activity;
		this.kaList = kaList;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty; `getItem` and `getView` are only called for positions below
		// that count.
		return kaList == null ? 0 : kaList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return kaList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Map<String, String> ka = kaList.get(position);
		View cellView = convertView;
		if (cellView == null)
		{
			cellView = activity.getLayoutInflater().inflate(
					R.layout.game_gift_lb_item, null);
		}
		TextView titleView = (TextView) cellView
				.findViewById(R.id.lb_item_title);
		titleView.setText(ka.get("title"));
		// The listener is replaced on every bind so a recycled cell always captures the map for
		// its current position.
		cellView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity,
						NoviciateCardDetailPage.class);
				// `Integer.parseInt` throws when the `"id"` value is missing or not a decimal
				// number, and the detail page is then never started.
				Bundle bundle = new Bundle();
				// 传递礼包的aid
				bundle.putInt("aid", Integer.parseInt(ka.get("id")));
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		});
		return cellView;
	}
}
