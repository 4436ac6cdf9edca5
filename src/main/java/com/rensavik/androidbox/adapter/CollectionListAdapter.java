/*
 * Renders topic entries with an image, title, date and description in a ListView, and on click
 * opens CollectsubActivity with the entry's fields. On API levels above HONEYCOMB_MR2, images load
 * through Volley's ImageLoader backed by a BitmapCache. pendingImages records the request per
 * ImageView, so rebinding a recycled row cancels the earlier request. On older levels
 * ShutterbugManager downloads the image instead.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.CollectsubActivity;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.CollectionListItemData;
import com.rensavik.androidbox.gametools.BitmapCache;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 专题列表适配器
 * 
 */
public class CollectionListAdapter extends ArrayAdapter<CollectionListItemData> {

	private ImageView imageView;
	private final ListView listView;
	private final AsyncImageLoader asyncImageLoader;
	private final RequestQueue queue;
	private final ImageLoader imageLoader;
	/**
	 * Keyed weakly by ImageView, so an entry goes away once its view is collected. The value is
	 * the request still in flight for that view.
	 */
	private final Map<ImageView, ImageLoader.ImageContainer> pendingImages = new WeakHashMap<ImageView, ImageLoader.ImageContainer>();

	public CollectionListAdapter(Activity activity,
			List<CollectionListItemData> collListItemData, ListView listView) {
		super(activity, 0, collListItemData);
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();
		queue = MainApplication.queue;
		imageLoader = new ImageLoader(queue, new BitmapCache());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View view,
					int pos, final long id) {

				CollectionListItemData collectionlist = getItem(pos);

				Intent intent = new Intent(getContext(), CollectsubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", collectionlist.getId());
				bundle.putString("shorttitle", collectionlist.getTitle());
				bundle.putString("image", collectionlist.getLitpic());
				bundle.putString("dsc", collectionlist.getDescription());
				// String concatenation turns whatever getDate returns into text for the "num"
				// extra.
				bundle.putString("num",""+ collectionlist.getDate());
				intent.putExtras(bundle);
				((Activity) getContext()).startActivity(intent);
			}
		});
	}

	public View getView(int position, View itemView, ViewGroup parent) {
		CollectionViewCache viewCache;
		Activity activity = (Activity) getContext();
		if (itemView == null) {
			itemView = activity.getLayoutInflater().inflate(
					R.layout.collection_list_item_view, null);
			viewCache = new CollectionViewCache(itemView);
			itemView.setTag(viewCache);
		} else {
			viewCache = (CollectionViewCache) itemView.getTag();
		}
		CollectionListItemData collListItemData = getItem(position);
		collListItemData.getId();
		final String imageUrl = collListItemData.getLitpic();
		imageView = viewCache.getIcoImgView();
		// Cancels the request started for the item this view showed before, so its image cannot
		// land on the new item.
		ImageLoader.ImageContainer previous = pendingImages.remove(imageView);
		if (previous != null) {
			previous.cancelRequest();
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (imageUrl != null) {
				// Any exception from starting the request is swallowed, and the view keeps what it
				// showed.
				try {
					ImageLoader.ImageListener listener = ImageLoader.getImageListener(
							imageView, R.drawable.big_background,
							R.drawable.big_background);
					// The listener shows big_background both while loading and on error. The
					// returned container is kept so a later rebind can cancel it.
					pendingImages.put(imageView, imageLoader.get(imageUrl, listener));
				} catch (Exception e) {
				}
			} else {
				imageView.setImageResource(R.drawable.big_background);
			}
		} else {
			if (imageUrl != null) {
				// A new manager is created on every bind on older API levels.
				ShutterbugManager shutter = new ShutterbugManager(activity);
				shutter.downloadCollect(imageUrl, imageView);
			} else {
				imageView.setImageResource(R.drawable.big_background);
			}
		}
		// The date goes into the view from getClickTextView, and the description into the one from
		// getDateTextView.
		viewCache.getShortTitleTextView().setText(collListItemData.getTitle());
		viewCache.getClickTextView().setText(collListItemData.getDate());
		viewCache.getDateTextView().setText(collListItemData.getDescription());
		return itemView;
	}

}
