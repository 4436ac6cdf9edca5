/*
 * Caches a row's child views by id in a `SparseArray` stored as the row's tag, so each child is
 * looked up once per row.
 */
package com.rensavik.androidbox.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 行视图缓存：子视图按 id 存在行的 tag（SparseArray）里
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		// The row's tag must be either unset or this cache; any other tag object fails the cast.
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		// A missing id is looked up again on every call, because a null result is not kept in the
		// cache.
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
