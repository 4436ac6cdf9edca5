/*
 * Feeds a ListView with news rows, one per AppNewsListData entry, each showing only the item's
 * title. Creating the adapter also installs the list's click listener, so a tap opens
 * AppNewsDetailPage for the entry at the tapped position, passing the news id under "aid" and the
 * adapter's name string under "name". A row is inflated only when the ListView offers no view to
 * reuse, and is then tagged with a ViewCache; recycled rows read that cache back from the tag.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.AppNewsDetailPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;

import java.util.List;

/**
 * 新闻
 */
public class AppNewsListAdapter extends BaseAdapter{

    private final Activity activity;
    private final ListView listView;
    private final MessageHandler messageHandler;
    private final List<AppNewsListData> AppNewsListItemDataList;
    private final String name;

    /**
     * The list is kept by reference, not copied. A caller that changes it must call
     * notifyDataSetChanged so that the rows and the click mapping follow the change.
     */
    public AppNewsListAdapter(Activity activity, List<AppNewsListData> AppNewsListItemDataList, ListView listView, String name) {
        super();
        this.activity = activity;
        this.listView = listView;
        this.name = name;
        this.AppNewsListItemDataList = AppNewsListItemDataList;
        this.messageHandler = new MessageHandler(Looper.getMainLooper());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // getItemId returns the position, so rows from this adapter never report -1. An id
                // of -1 comes from rows the ListView adds itself, such as header or footer rows
                // wrapped by HeaderViewListAdapter.
                if (-1 != id) {
                	AppNewsListData news = AppNewsListItemDataList.get(position);
                    Intent intent = new Intent(activity, AppNewsDetailPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("aid", news.getId());
                    bundle.putString("name", name);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            }
        });
    }


    public View getView(int position, View convertView, ViewGroup viewGroup) {

        LogUtil.debug("getview position:" + position);

        AppNewsListData news = AppNewsListItemDataList.get(position);
        int id = news.getId();

        View rowView = convertView;
        ViewCache rowViewCache;
        if (null == rowView) {
            LayoutInflater lf = activity.getLayoutInflater();
            rowView = lf.inflate(R.layout.app_news_list_item_view, null);
            rowViewCache = new ViewCache(rowView);
            rowView.setTag(rowViewCache);
        } else {
            rowViewCache = (ViewCache) rowView.getTag();
        }

        // Both parity branches set white, so every row ends up with a white background whatever
        // its position.
        if (position % 2 == 0) {
            rowView.setBackgroundColor(Color.WHITE);
        } else {
            rowView.setBackgroundColor(Color.WHITE);
        }

        // The title view is found with findViewById on every bind, on fresh and recycled rows
        // alike, and shows the title of the entry at this position.
        TextView nameTextView = (TextView) rowView.findViewById(R.id.newstitle);
        nameTextView.setText(news.getTitle());

        return rowView;
    }

    
    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView draws no rows instead of failing.
        return (AppNewsListItemDataList != null) ? AppNewsListItemDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (AppNewsListItemDataList != null) ? AppNewsListItemDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, and it is this value that the click listener receives and
        // compares with -1.
        return (AppNewsListItemDataList != null) ? position : 0;
    }
 
}
