/*
 * Lists AppGiftNoData entries, showing each entry's title and dateline, and opens
 * NoviciateCardDetailPage for a tapped row. The constructor registers this adapter's item-click
 * listener on the supplied ListView, and that listener maps the position back to an entry through
 * getItem. The adapter's context is cast to Activity both to inflate rows and to start the detail
 * page, so it must be built with an Activity.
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

@SuppressWarnings("all")
public class GameGiftAdapter extends ArrayAdapter<AppGiftNoData> {
	
	private final AdapterView.OnItemClickListener listener  = new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ArrayAdapter uses the position as the id, so -1 can only come from a row outside
			// this adapter's data, such as a list header; those taps are ignored.
			if(id != -1) {
				final AppGiftNoData  appGiftNoData = getItem(position);
				Intent intent = new Intent(getContext(), NoviciateCardDetailPage.class);
				Bundle bundle = new Bundle();
				// The entry's aid travels under the "aid" key of the extras bundle.
				bundle.putInt("aid", appGiftNoData.getAid());
				intent.putExtras(bundle);
				((Activity) getContext()).startActivity(intent);
			}
	}};
	
	public GameGiftAdapter(Activity activity, List<AppGiftNoData> AppGiftNoDataList, ListView listView) {
		// Resource 0 is fine here only because getView below builds every row itself.
		super(activity, 0, AppGiftNoDataList);
		listView.setOnItemClickListener(this.listener);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppGiftNoData appGiftNoData =getItem(position);
        Activity activity = (Activity) getContext(); 
        View rowView = convertView;
        ViewCache viewCache;
        // Rows are inflated once and tagged with a ViewCache; a recycled convertView reuses both.
        if (rowView == null) {
            rowView = activity.getLayoutInflater().inflate(R.layout.noviciate_card_item_view,
                    null);
            viewCache = new ViewCache(rowView);
            rowView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) rowView.getTag();
        }
        TextView titleView = (TextView) rowView.findViewById(R.id.noviciate_card_item_name_tv);
		titleView.setText(appGiftNoData.getTitle());

		// Despite the variable name, this second text view shows the entry's dateline, in the view
		// with id noviciate_card_item_gift_number_tv.
		TextView tvStartValidity = (TextView) rowView.findViewById(R.id.noviciate_card_item_gift_number_tv);
		tvStartValidity.setText(appGiftNoData.getDateline());

        return rowView;
    }

    /**
     * Opens the detail page for an aid fixed when the listener is created.
     */
    private class ClickListener implements View.OnClickListener {
		
		private final int aid;
		
		public ClickListener(int aid) {
			this.aid =aid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), NoviciateCardDetailPage.class);
			Bundle bundle = new Bundle();
			bundle.putInt("aid", this.aid);
			intent.putExtras(bundle);
			((Activity) getContext()).startActivity(intent);
		}
    	
    }

    
}
