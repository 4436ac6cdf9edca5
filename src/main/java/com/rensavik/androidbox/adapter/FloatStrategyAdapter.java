/*
 * Lists guide entries by title. The item-click listener that the constructor installs on the given
 * ListView opens the tapped entry's detail in the floating-layer window, using the entry's id.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.view.FloatLayerWindowManager;

import java.util.List;

public class FloatStrategyAdapter extends ArrayAdapter<AppNewsListData>
{

	public FloatStrategyAdapter(Context context, int textViewResourceId,
			List<AppNewsListData> objects, ListView listView)
	{
		super(context, textViewResourceId, objects);
		// 添加listview点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// A click that reports id -1 is ignored, so a row without an adapter id opens
				// nothing.
				if (id != -1)
				{
					AppNewsListData appNewsListData = getItem(position);
					// 显示攻略详情
					FloatLayerWindowManager.getInstance(getContext())
							.showStrategyDetail(appNewsListData.getId());
				}
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AppNewsListData appNewsListData = this.getItem(position);
		View rowView = convertView;
		ViewCache viewCache;
		// The ViewCache tag is created for new rows and read back for recycled ones, but the title
		// view is still looked up by id on each bind.
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.strategy_item, null);
			// 缓存View
			viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		}
		else
		{
			viewCache = (ViewCache) rowView.getTag();
		}

		TextView titleView = (TextView) rowView
				.findViewById(R.id.float_layer_stratdgy_item_text);
		titleView.setText(appNewsListData.getTitle());
		return rowView;
	}
}
