/*
 * Binds FilesData entries to checkable rows and keeps a shared selection count in step with each
 * item's check state. getView fills each row, restores its check box from the ischeck map, and
 * wires both the check box and the whole row to flip the item's flag, its map entry and the static
 * count. When count reaches zero or rises above it, the two static buttons on CleanTrashPage swap
 * visibility. checkAll sets every item at once and moves count only for items whose state actually
 * changes.
 */
package com.rensavik.androidbox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavik.androidbox.CleanTrashPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.common.FilesData;

import java.util.HashMap;
import java.util.List;

public class CleanTrashdapter extends ArrayAdapter<FilesData> {

	private Context context;
	private List<FilesData> cleantrashList;

	public CleanTrashdapter(Activity context, List<FilesData> cleantrashList) {
		super(context, 0, cleantrashList);
		this.context = context;
		this.cleantrashList = cleantrashList;
		// Keyed by the FilesData object itself. A missing entry is read as unchecked.
		ischeck = new HashMap<Object, Boolean>();
	}

	private HashMap<Object, Boolean> ischeck;
	/**
	 * Static, so every instance of this adapter shares one value. It holds the number of checked
	 * items as tracked by the listeners and by checkAll, and decides which CleanTrashPage button
	 * is shown.
	 */
	public static int count=0;

	@SuppressLint("UseValueOf")
	public View getView(int position, View itemview, ViewGroup parent) {
		final FilesData cleantrash = getItem(position);
		final ViewHolder holder;
		// A row is inflated only when the list has none to recycle. The holder is kept as the tag
		// so later binds reuse its cached lookups.
		if (itemview == null) {
			itemview = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.clean_mobile_trash_item, null);
			holder = new ViewHolder(itemview);
			itemview.setTag(holder);
		} else {
			holder = (ViewHolder) itemview.getTag();
		}
		
		holder.getIvCleanIcon().setBackgroundResource(
				R.drawable.default_clean);
		holder.getTvCleanName().setText(cleantrash.getFileName());
		holder.getTvSize().setText(
				FileUtils.formatFileSize(cleantrash.getFilesizes()));
		// Detach the previous listener so restoring the state does not count it again
		holder.getCheckClear().setOnCheckedChangeListener(null);
		// A missing entry counts as false. Reading it through the null test avoids unboxing a null
		// Boolean.
		holder.getCheckClear().setChecked(
				getIscheck().get(cleantrash) == null ? false : getIscheck()
						.get(cleantrash));
		// Fires when the user toggles the box itself. For example, with two items checked count is
		// 2; unchecking one leaves 1 and the buttons stay, and unchecking the last gives 0, which
		// swaps them.
		holder.getCheckClear().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							cleantrash.setIscheck(true);
							getIscheck().put(cleantrash, true);
							count++;
							if (count > 0) {
								CleanTrashPage.btnAkey.setVisibility(View.VISIBLE);
								CleanTrashPage.btnAkeyn.setVisibility(View.GONE);
							}
						} else {
							cleantrash.setIscheck(false);
							getIscheck().remove(cleantrash);
							count--;
							if (count == 0) {
								CleanTrashPage.btnAkey.setVisibility(View.GONE);
								CleanTrashPage.btnAkeyn.setVisibility(View.VISIBLE);
							}
						}
					}
				});

		// A row click decides from the box's current state, not from the listener, and updates the
		// model and map directly. notifyDataSetChanged then rebinds the row, and because getView
		// detaches the listener before setChecked, count moves only once per click.
		holder.getLayoutItem().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View itemview) {
						boolean ischeck = holder.getCheckClear().isChecked();
						if (ischeck) {
							cleantrash.setIscheck(false);
							getIscheck().remove(cleantrash);
							count--;
							if (count == 0) {
								CleanTrashPage.btnAkey.setVisibility(View.GONE);
								CleanTrashPage.btnAkeyn.setVisibility(View.VISIBLE);
							}
						} else {
							cleantrash.setIscheck(true);
							getIscheck().put(cleantrash, true);
							count++;
							if (count > 0) {
								CleanTrashPage.btnAkey.setVisibility(View.VISIBLE);
								CleanTrashPage.btnAkeyn.setVisibility(View.GONE);
							}
						}
						notifyDataSetChanged();
					}
				});
		return itemview;
	}

	/**
	 * Every item gets an explicit entry: true, or false, which getView reads the same as a missing
	 * entry. count moves by one for each item whose state changes.
	 */
	public void checkAll(boolean ischeck) {
		// Iterates the list given to the constructor, so items added to it later are covered too.
		for (final FilesData trashfile : cleantrashList) {
			if (ischeck) {
				getIscheck().put(trashfile, true);
				if (!trashfile.isIscheck()) count++;
				trashfile.setIscheck(true);
			} else {
				getIscheck().put(trashfile, false);
				if (trashfile.isIscheck()) count--;
				trashfile.setIscheck(false);
			}
		}
		notifyDataSetChanged();
	}

	public class ViewHolder {

		private View view;
		private RelativeLayout layoutItem;
		private ImageView ivCleanIcon;
		private TextView tvCleanName;
		private TextView tvSize;
		private CheckBox checkClear;

		public ViewHolder(View view) {
			super();
			this.view = view;
		}

		/**
		 * Each getter looks its view up only on first use and then returns the cached reference.
		 */
		public RelativeLayout getLayoutItem() {
			if (layoutItem == null) {
				layoutItem = (RelativeLayout) view
						.findViewById(R.id.layout_clean_mobile_anliu);
			}
			return layoutItem;
		}

		public TextView getTvSize() {
			if (tvSize == null) {
				tvSize = (TextView) view.findViewById(R.id.tv_clean_trash_size);
			}
			return tvSize;
		}

		public ImageView getIvCleanIcon() {
			if (ivCleanIcon == null) {
				ivCleanIcon = (ImageView) view
						.findViewById(R.id.iv_clean_trash_icon);
			}
			return ivCleanIcon;
		}

		public TextView getTvCleanName() {
			if (tvCleanName == null) {
				tvCleanName = (TextView) view
						.findViewById(R.id.tv_clean_trash_name);
			}
			return tvCleanName;
		}

		public CheckBox getCheckClear() {
			if (checkClear == null) {
				checkClear = (CheckBox) view
						.findViewById(R.id.check_trash_clear);
			}
			return checkClear;
		}

	}

	/**
	 * Returns the live map rather than a copy, so changes made through it show on the next bind.
	 */
	public HashMap<Object, Boolean> getIscheck() {
		return ischeck;
	}

	public void setIscheck(HashMap<Object, Boolean> ischeck) {
		this.ischeck = ischeck;
	}
}
