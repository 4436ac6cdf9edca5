/*
 * Lists saved web entries in a SwipeListView, showing a name and short title per row plus a delete
 * action. The constructor's click handler passes the id, name, short title (under the key
 * "urlshure") and type to PrefecturePage. getView reuses rows through ViewCache. Delete removes
 * the entry via CollectDataDao, then refills the backing list from queryCollectWeb.
 */
package com.rensavik.androidbox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.rensavik.androidbox.PrefecturePage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.sqlite.CollectDataDao;

import java.util.List;

/**
 * 应用列表适配器
 * 
 */
public class CollectWebAdapter extends ArrayAdapter<AppListItemData> {

	private SwipeListView listView;
	private List<AppListItemData> AppListItemDataList;
	private CollectDataDao collectWebDao;

	@SuppressLint("UseSparseArrays")
	public CollectWebAdapter(Activity context,
			List<AppListItemData> AppListItemData, SwipeListView listView) {
		super(context, 0, AppListItemData);
		this.listView = listView;
		this.AppListItemDataList = AppListItemData;
		collectWebDao = CollectDataDao.getInstance(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View view,
					int pos, final long id) {
				// ArrayAdapter uses the position as the id, so -1 is not one of this adapter's
				// rows and opens nothing.
				if (id != -1) {
					AppListItemData appListItemData = getItem(pos);
					Intent intent = new Intent(getContext(),
							PrefecturePage.class);
					Bundle bundle = new Bundle();
					try {
						bundle.putInt("id", appListItemData.getId());
						bundle.putString("name", appListItemData.getName());
						bundle.putString("urlshure",
								appListItemData.getShorttitle());
						bundle.putInt("type", appListItemData.getType());
					} catch (Exception e) {
						LogUtil.error(e);
						return;
					}
					intent.putExtras(bundle);
					((Activity) getContext()).startActivity(intent);
				}
			}
		});
	}

	public View getView(int position, View itemView, ViewGroup parent) {
		Activity activity = (Activity) getContext();
		final AppListItemData appListItemData = getItem(position);
		ViewCache viewCache;
		if (itemView == null) {

			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.fragment_collect_web_item,
					parent, false);
			viewCache = new ViewCache(itemView);
			itemView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) itemView.getTag();
		}
		SwipeListView swipeListView = (SwipeListView) parent;
		// Lets SwipeListView prepare the reused row for this position before it is filled.
		swipeListView.recycle(itemView, position);
		viewCache.getTvWebname().setText(appListItemData.getName());
		viewCache.getTvWebhttp().setText(appListItemData.getShorttitle());
		TextView mDeleteBtn = (TextView) itemView
				.findViewById(R.id.tv_web_delete);
		// A new listener is set on each bind so that it captures the item shown now, not the one
		// the recycled row held earlier.
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectWebDao.delete(appListItemData.getId());
				// Refilling the same list object keeps it as the adapter's data while making it
				// match the database.
				AppListItemDataList.clear();
				AppListItemDataList.addAll(collectWebDao.queryCollectWeb());
				notifyDataSetChanged();
			}
		});
		return itemView;
	}
}
