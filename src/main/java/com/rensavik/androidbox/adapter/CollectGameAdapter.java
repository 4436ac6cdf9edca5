/*
 * Shows saved game entries in a SwipeListView, each with an icon, name, type, size and grade
 * image, plus a delete action. The constructor installs the list's click handler, which packs the
 * clicked item's fields into a Bundle and opens MainAppDetail. getView reuses rows through
 * ViewCache and asks AsyncImageLoader for the icon. It tags the ImageView with the item id so the
 * async callback can find the right view later. Delete removes the entry through CollectDataDao
 * and then reloads the whole backing list from it.
 */
package com.rensavik.androidbox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.sqlite.CollectDataDao;

import java.util.List;

/**
 * 应用列表适配器
 * 
 */
@SuppressLint("NewApi")
public class CollectGameAdapter extends ArrayAdapter<AppListItemData> {

	/**
	 * Overwritten on every getView call, so it only ever holds the holder of the row bound last.
	 */
	private ViewCache viewCache;
	private AsyncImageLoader asyncImageLoader;
	private SwipeListView listView;
	private List<AppListItemData> AppListItemDataList;
	private CollectDataDao collectGameDao;

	@SuppressLint("UseSparseArrays")
	public CollectGameAdapter(Activity context,
			List<AppListItemData> AppListItemData, SwipeListView listView) {
		super(context, 0, AppListItemData);
		this.listView = listView;
		this.AppListItemDataList = AppListItemData;
		asyncImageLoader = new AsyncImageLoader();
		collectGameDao = CollectDataDao.getInstance(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View view,
					int pos, final long id) {
				// ArrayAdapter reports the position as the id, so an id of -1 does not come from
				// one of its own rows.
				if (id != -1) {
					AppListItemData appListItemData = getItem(pos);
					Intent intent = new Intent(getContext(),
							MainAppDetail.class);
					Bundle bundle = new Bundle();
					// If reading any field throws, the error is logged and the click is dropped
					// without starting the activity.
					try {
						bundle.putInt("id", appListItemData.getId());
						bundle.putInt("did", appListItemData.getDid());
						bundle.putString("name", appListItemData.getName());
						bundle.putString("imageUrl",
								appListItemData.getImageUrl());
						bundle.putInt("PageType", 0);
						bundle.putFloat("size", appListItemData.getSize());
						bundle.putString("token", appListItemData.getToken());
						bundle.putInt("grade", appListItemData.getGrade());
						bundle.putString("version",
								appListItemData.getVersion());
						bundle.putInt("classId", appListItemData.getClassId());
						bundle.putString("packageName",
								appListItemData.getPackageName());
						bundle.putInt("verionCode",
								appListItemData.getVerionCode());
						bundle.putInt("state", appListItemData.getState());
						bundle.putBoolean("zt", appListItemData.getZT());
						bundle.putBoolean("ka", appListItemData.getKA());
						bundle.putString("typename",
								appListItemData.getTypename());
						bundle.putString("zq", appListItemData.getZq());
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
		final int appId = appListItemData.getId();
		if (itemView == null) {

			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.fragment_collect_game_item,
					parent, false);
			viewCache = new ViewCache(itemView);
			itemView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) itemView.getTag();
		}
		SwipeListView swipeListView = (SwipeListView) parent;
		// Lets SwipeListView prepare the reused row for this position before its content is
		// filled.
		swipeListView.recycle(itemView, position);
		final String imageUrl = appListItemData.getImageUrl();
		ImageView iconImageView = viewCache.getIcoImgView();
		// The callback finds the view again by this tag. If the row has since been rebound to
		// another item, its tag has changed, so the stale image is not placed there.
		iconImageView.setTag(appId);
		Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					private int appId;

					// Stores the id at the moment the request is made, so the callback looks up
					// the row for that item and not whatever appId holds later.
					public AsyncImageLoader.ImageCallback putData(int appId) {
						this.appId = appId;
						return this;
					}

					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView iconViewByTag = (ImageView) listView
								.findViewWithTag(appId);
						if (iconViewByTag != null) {
							if (imageDrawable != null)
								iconViewByTag.setImageDrawable(imageDrawable);
						}
					}
				}.putData(appId));
		// A null result means the icon is not cached yet. The placeholder shows until imageLoaded
		// replaces it.
		if (cachedImage == null) {
			iconImageView.setImageResource(R.drawable.default_image);
		} else {
			iconImageView.setImageDrawable(cachedImage);
		}
		viewCache.getNameTextView2().setText(appListItemData.getName());
		viewCache.getTvGameType().setText(appListItemData.getTypename());
		viewCache.getSizeTextView().setText(appListItemData.getSize() + "M");
		// 评分说明
		int gradeLevel = appListItemData.getGrade();
		// Grades 0 to 5 each pick their own image; for example, 3 gives app_grade_3_9. Any other
		// value, negative or above 5, falls back to the grade-0 image.
		viewCache.getGradeImgView().setImageResource(
				gradeLevel == 5 ? R.drawable.app_grade_5_9
						: gradeLevel == 4 ? R.drawable.app_grade_4_9
								: gradeLevel == 3 ? R.drawable.app_grade_3_9
										: gradeLevel == 2 ? R.drawable.app_grade_2_9
												: gradeLevel == 1 ? R.drawable.app_grade_1_9
														: gradeLevel == 0 ? R.drawable.app_grade_0_9
																: R.drawable.app_grade_0_9);
		TextView mDeleteBtn = (TextView) itemView
				.findViewById(R.id.tv_game_delete);
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rather than removing one element, the list is refilled from the database, so it
				// mirrors the stored entries. Clearing and refilling the same list object keeps it
				// as the adapter's backing data.
				collectGameDao.delete(appListItemData.getId());
				AppListItemDataList.clear();
				AppListItemDataList.addAll(collectGameDao.queryCollectGame());
				notifyDataSetChanged();
			}
		});
		return itemView;
	}
}
