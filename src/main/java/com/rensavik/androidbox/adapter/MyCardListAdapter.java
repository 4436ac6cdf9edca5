/*
 * Shows a user's gift cards, one row per AppGiftNoData with its title and card number. The
 * constructor wires the given list's item clicks. A click opens NoviciateCardDetailPage with the
 * item's aid and then finishes the host activity.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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

/**
 * 用户礼包卡列表适配器
 */
public class MyCardListAdapter extends ArrayAdapter<AppGiftNoData> {
	private ListView listView;
	private Activity act;

	public MyCardListAdapter(Activity act, List<AppGiftNoData> AppGiftNoDataList,
			ListView listView) {
		super(act, 0, AppGiftNoDataList);
		this.listView = listView;
		this.act = act;

		// The listener reads items from this adapter by the clicked position, so the list passed
		// in should be the one that displays this adapter.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks reporting id -1 are ignored. ArrayAdapter ids equal positions, so
				// ordinary rows always pass.
				if (id != -1) {
					AppGiftNoData data = getItem(position);
					Intent intent = new Intent(getContext(),
							NoviciateCardDetailPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("aid", data.getAid());
					intent.putExtras(bundle);
					((Activity) getContext()).startActivity(intent);
					// Finishing the host after starting the detail page leaves only the detail
					// page on the back stack from this flow.
					MyCardListAdapter.this.act.finish();
				}
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppGiftNoData AppGiftNo = getItem(position);
		Activity activity = (Activity) this.getContext();
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.usercenter_mycard_item, null);

			ViewCache viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			ViewCache viewCache = (ViewCache) rowView.getTag();
		}
		
		// Child views are found by id on every bind rather than through the cached tag.
		TextView tvGiftName = (TextView) rowView.findViewById(R.id.giftno_list_item_name_text);
		tvGiftName.setText(AppGiftNo.getTitle());
		
		TextView tvCard = (TextView) rowView.findViewById(R.id.giftno_list_item_cardNo_text);
		tvCard.setText(AppGiftNo.getCardNo());

		return rowView;
	}
}
