package com.rensavik.androidbox.adapter;

import java.util.Map;
import java.util.WeakHashMap;

import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

/**
 * The icon request that each image view of a list waits for. A recycled row's earlier request is
 * cancelled before its new one starts, so a late answer cannot paint the previous item's picture
 * into the row. Views are held weakly.
 */
class PendingImages {

	private final Map<ImageView, ImageLoader.ImageContainer> requests = new WeakHashMap<ImageView, ImageLoader.ImageContainer>();

	void load(ImageLoader loader, String url, ImageView view, ImageLoader.ImageListener listener) {
		ImageLoader.ImageContainer previous = requests.remove(view);
		if (previous != null) {
			previous.cancelRequest();
		}
		requests.put(view, loader.get(url, listener));
	}
}
