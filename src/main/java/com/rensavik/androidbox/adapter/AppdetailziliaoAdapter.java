/*
 * Shows DetailZiliaoListData items as grid cells with just a title, relying on ArrayAdapter for
 * list storage and getItem.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.DetailZiliaoListData;

import java.util.List;

/**
 * 专区资料网格：每格一个标题。getItem 返回资料对象，宿主点击时取用。
 */
public class AppdetailziliaoAdapter extends ArrayAdapter<DetailZiliaoListData>
{
	public AppdetailziliaoAdapter(Activity activity,
			List<DetailZiliaoListData> ziliaoList)
	{
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default view.
		super(activity, 0, ziliaoList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View cellView = convertView;
		if (cellView == null)
		{
			// The cast holds because the constructor accepts only an Activity as the context.
			cellView = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.app_detail_ziliao_item, null);
		}
		TextView titleView = (TextView) cellView
				.findViewById(R.id.detail_ziliao_title);
		titleView.setText(getItem(position).getTitle());
		return cellView;
	}
}
