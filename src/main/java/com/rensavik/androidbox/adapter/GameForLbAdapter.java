/*
 * Shows a list of GameForData entries with only each entry's title per row, and opens
 * NoviciateCardDetailPage when a row is tapped. The constructor attaches the adapter's own
 * item-click listener to the given ListView, so taps are resolved through getItem on this
 * adapter's data. The context passed in must be an Activity, because both getView and the click
 * handler cast it to one.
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
import com.rensavik.androidbox.common.GameForData;

import java.util.List;

@SuppressWarnings("all")
public class GameForLbAdapter extends ArrayAdapter<GameForData> {

    private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ArrayAdapter reports the position as the row id, so -1 marks a row not backed by
            // this adapter, such as a header added to the ListView, and such rows open nothing.
            if (id != -1) {
                final GameForData gameForData = getItem(position);
                Intent intent = new Intent(getContext(), NoviciateCardDetailPage.class);
                Bundle bundle = new Bundle();
                // The gid is sent under the key "aid", the same key the nested ClickListener uses,
                // so the detail page reads one key either way.
                bundle.putInt("aid", gameForData.getGid());
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivity(intent);
            }
        }
    };

    public GameForLbAdapter(Activity activity, List<GameForData> gameDataList, ListView listView) {
        // Resource 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row view.
        super(activity, 0, gameDataList);
        listView.setOnItemClickListener(listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameForData item = getItem(position);
        Activity activity = (Activity) getContext();
        View rowView = convertView;
        ViewCache viewCache;
        // A null convertView means there is no recycled row, so a fresh one is inflated and given
        // a ViewCache tag; a recycled row already carries its tag.
        if (rowView == null) {
            rowView = activity.getLayoutInflater().inflate(R.layout.noviciate_card_item_view, null);
            viewCache = new ViewCache(rowView);
            rowView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) rowView.getTag();
        }
        // The title view is looked up on the row on every call, whether or not the row was
        // recycled.
        TextView view = (TextView) rowView.findViewById(R.id.noviciate_card_item_name_tv);
        view.setText(item.getTitle());

        return rowView;
    }

    /**
     * Starts the same detail page with a fixed aid given at construction instead of one read from
     * a list position.
     */
    private class ClickListener implements View.OnClickListener {

        private final int aid;

        public ClickListener(int aid) {
            this.aid = aid;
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
