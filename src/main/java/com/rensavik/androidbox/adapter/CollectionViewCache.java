/*
 * Wraps one row view and looks up its image and three text views on first request, caching each so
 * later binds of a recycled row skip findViewById.
 */
package com.rensavik.androidbox.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;

/**
 * 专题列表缓存类
 */
public class CollectionViewCache {

	/**
	 * Final, so each cache stays tied to one row for its whole life.
	 */
	private final View baseView;
	private ImageView icoImgView;
	private TextView shortTitleTextView;
	private TextView dateTextView;
	private TextView clickTextView;

	public CollectionViewCache(View baseView) {
		this.baseView = baseView;
	}

	public ImageView getIcoImgView() {
		// If the id is not found, the field stays null and the lookup runs again on the next call.
		if (icoImgView == null) {
			icoImgView = (ImageView) baseView.findViewById(R.id.coll_list_item_ico_img2);
		}
		return icoImgView;
	}

	public TextView getShortTitleTextView() {
		if (shortTitleTextView == null) {
			shortTitleTextView = (TextView) baseView.findViewById(R.id.coll_list_item_decrip_text);
		}
		return shortTitleTextView;
	}

	public TextView getClickTextView() {
			if (clickTextView == null) {
				clickTextView = (TextView) baseView.findViewById(R.id.click_list_item_num);
			}
			return clickTextView;
	}

	public TextView getDateTextView() {
		if (dateTextView == null) {
			dateTextView = (TextView) baseView.findViewById(R.id.list_item_pubdate);
		}
		return dateTextView;
	}
}
