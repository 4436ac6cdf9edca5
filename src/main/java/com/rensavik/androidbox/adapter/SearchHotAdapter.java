/*
 * Binds a list of hot-search entries to grid cells, each showing a name and an icon, and turns a
 * tap on a cell into a search. The constructor attaches the click listener to the GridView it is
 * given, so the adapter has to be built with the grid it serves. A tap starts SearchResultActivity
 * with the entry's app name as "keyword" and the constructor's pageType. getView reuses recycled
 * cells through a ViewHolder kept in the view tag, and loads each icon through Volley on newer
 * platforms or through ShutterbugManager on older ones.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.SearchResultActivity;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.SearchHotData;
import com.rensavik.androidbox.gametools.BitmapCache;

import java.util.List;

public class SearchHotAdapter extends ArrayAdapter<SearchHotData> {

	/**
	 * This is the same list passed to the superclass, so list.get(position) in getView and
	 * getItem(position) in the click listener return the same entry.
	 */
	private List<SearchHotData> list;
	private final RequestQueue mQueue;
	private final ImageLoader imageLoader;
	private final PendingImages pendingImages = new PendingImages();
	private Activity activity;

	public SearchHotAdapter(final Activity activity, List<SearchHotData> list,
			GridView gridView,final int pageType) {
		super(activity, 0, list);
		this.activity = activity;
		this.list = list;
		mQueue = MainApplication.queue;
		imageLoader = new ImageLoader(mQueue, new BitmapCache());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				SearchHotData searchHotData = getItem(position);
				Intent intent = new Intent(activity,SearchResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("keyword", searchHotData.getAppName());
				// pageType comes from the constructor argument, so every tap in this grid sends
				// the same value.
				bundle.putInt("pageType", pageType);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}

		});

	}

	private class ViewHolder {

		private final View view;

		private TextView tv_appName;

		private ImageView app_icon;

		public ViewHolder(View view) {
			this.view = view;
		}

		/**
		 * Returns the field when it is set; otherwise it looks the child up by id under the cell
		 * on each call.
		 */
		public TextView getAppName() {
			return tv_appName == null ? (TextView) view
					.findViewById(R.id.hot_item_name) : tv_appName;
		}

		public ImageView getAppIcon() {
			return app_icon == null ? (ImageView) view
					.findViewById(R.id.hot_item_image) : app_icon;
		}

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewCache = null;
		// With no recycled view, a new cell is inflated and its holder is attached as the tag. The
		// cast on the other branch relies on every cell having come from this branch.
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.search_hot_item, null);
			viewCache = new ViewHolder(view);
			view.setTag(viewCache);

		} else {
			viewCache = (ViewHolder) view.getTag();
		}
		view.setPadding(0, 0, 0, 0);
		SearchHotData searchHotData = list.get(position);
		viewCache.getAppName().setText(searchHotData.getAppName());
		// HONEYCOMB_MR2 is API 13, so Volley is used from API 14 up and ShutterbugManager below
		// that. The listener shows default_image both while the icon loads and if the load fails.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					viewCache.getAppIcon(),
					R.drawable.default_image,
					R.drawable.default_image);
			pendingImages.load(imageLoader, searchHotData.getIcon_url(), viewCache.getAppIcon(), listener);
		} else {
			ShutterbugManager shutter = new ShutterbugManager(activity);
			shutter.download(searchHotData.getIcon_url(),
					viewCache.getAppIcon());
		}
		return view;
	}
}
