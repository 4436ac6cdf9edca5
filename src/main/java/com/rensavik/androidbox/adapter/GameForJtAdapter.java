/*
 * Lists gift entries with their title and dateline, and opens NoviciateCardDetailPage for a tapped
 * entry. The constructor installs the shared item-click listener on the given ListView. That
 * listener reads the entry at the clicked position and passes its aid as an int extra under the
 * key "aid". The adapter's context is the Activity given to the constructor, which is why
 * getContext() can be cast to Activity both to inflate rows and to start the page.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.NoviciateCardDetailPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppGiftNoData;

import java.util.List;

public class GameForJtAdapter extends ArrayAdapter<AppGiftNoData>
{

	private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// A click whose id is -1 is ignored and starts nothing.
			if (id != -1)
			{
				AppGiftNoData appGiftNoData = getItem(position);

				Intent intent = new Intent(getContext(),
						NoviciateCardDetailPage.class);
				Bundle bundle = new Bundle();
				// 传递游戏的aid
				bundle.putInt("aid", appGiftNoData.getAid());
				intent.putExtras(bundle);
				((Activity) getContext()).startActivity(intent);
			}
		}
	};

	public GameForJtAdapter(Activity activity,
			List<AppGiftNoData> AppGiftNoDataList, ListView listView)
	{
		super(activity, 0, AppGiftNoDataList);
		listView.setOnItemClickListener(listener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AppGiftNoData appGiftNoData = this.getItem(position);
		final Activity activity = (Activity) getContext();
		View rowView = convertView;
		// The ViewCache tag is created for new rows and read back for recycled ones, while both
		// text views are still looked up by id on each bind.
		ViewCache viewCache;
		if (rowView == null)
		{
			rowView = activity.getLayoutInflater().inflate(
					R.layout.noviciate_card_item_view, null);
			// 缓存View
			viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		}
		else
		{
			viewCache = (ViewCache) rowView.getTag();
		}

		TextView titleView = (TextView) rowView
				.findViewById(R.id.noviciate_card_item_name_tv);
		titleView.setText(appGiftNoData.getTitle());

		// The dateline text is shown in noviciate_card_item_gift_number_tv.
		TextView tvStartValidity = (TextView) rowView
				.findViewById(R.id.noviciate_card_item_gift_number_tv);
		tvStartValidity.setText(appGiftNoData.getDateline());
		return rowView;
	}

	/**
	 * Opens the same detail page as the item-click listener, but for an aid fixed when this
	 * listener is constructed rather than one read from a clicked row.
	 */
	private class ClickListener implements View.OnClickListener
	{
		private final int aid;

		public ClickListener(int aid)
		{
			this.aid = aid;
		}

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getContext(),
					NoviciateCardDetailPage.class);
			Bundle bundle = new Bundle();
			// 传递游戏的aid
			bundle.putInt("aid", aid);
			intent.putExtras(bundle);
			((Activity) getContext()).startActivity(intent);
		}
	}
}
