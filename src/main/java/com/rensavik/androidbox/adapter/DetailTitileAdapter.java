/*
 * Renders category labels in one of two colour schemes, chosen by comparing each position with a
 * single selected index that setView moves.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.DetailLitterTitle;

import java.util.List;

/**
 * 专区资料分类标签：选中的一格用主题色做底、白字，其余白底、主题色字。
 */
public class DetailTitileAdapter extends BaseAdapter
{
	private final Activity activity;
	private final List<DetailLitterTitle> titleList;
	/**
	 * Theme colour passed by the host, used as the selected background and the unselected text
	 * colour.
	 */
	private final int color;
	// 当前选中的分类，开始是第一个
	private int selected = 0;

	public DetailTitileAdapter(Activity activity,
			List<DetailLitterTitle> titleList, int color)
	{
		this.activity = activity;
		this.titleList = titleList;
		this.color = color;
	}

	/**
	 * 设置选中的分类；调用者随后 notifyDataSetChanged。
	 */
	public void setView(int position)
	{
		// There is no bounds check, so a position outside the list leaves every cell unselected.
		selected = position;
	}

	@Override
	public int getCount()
	{
		return titleList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return titleList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View cellView = convertView;
		if (cellView == null)
		{
			cellView = activity.getLayoutInflater().inflate(
					R.layout.app_detail_title_item, null);
		}
		TextView titleView = (TextView) cellView
				.findViewById(R.id.detail_title_text);
		titleView.setText(titleList.get(position).getTitle());
		// Both branches set the background and text colour, because a recycled cell would
		// otherwise keep the colours of the cell it last showed.
		if (position == selected)
		{
			titleView.setBackgroundColor(color);
			titleView.setTextColor(Color.WHITE);
		}
		else
		{
			titleView.setBackgroundColor(Color.WHITE);
			titleView.setTextColor(color);
		}
		return cellView;
	}
}
