/*
 * Lists the PNG screenshots in FileUtils.SCREENSHOT_SAVEPATH grouped by the day they were last
 * modified, newest day first, and lets the user check and delete them. initData scans the folder
 * on a worker thread, builds a TreeMap keyed by a yyyyMMdd integer and posts it to a UI-thread
 * handler, which turns it into one ImageBean per day via subGroupOfImage and hands both to the
 * list adapter. The map, the total image count listNum and the checked count checkNum are static,
 * so the static setCheckboxData and showButton can update them. showButton picks which edit
 * buttons to show from those two counters.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rensavik.androidbox.adapter.FindImageViewListAdapter;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.common.ImageBean;
import com.rensavik.androidbox.common.ImageBeanInfo;
import com.rensavik.androidbox.gametools.SdcardUnFull;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("SdCardPath")
public class FindImagePage extends Activity {
	
	public List<ImageBean> list;
	private ListView listview;
	private RelativeLayout layoutNoResult;
	private FindImageViewListAdapter findImageViewListAdapter;
	/**
	 * Day key (for example 20131127) to that day's images, ascending by key; rebuilt by each scan
	 * and edited in place by the check and delete handlers.
	 */
	public static TreeMap<Integer, List<ImageBeanInfo>> mGroupMap;
	public static ImageView btnModity;
	private ImageView btnBack;
	public static Button btnDelete;
	public static Button btnDeletehui;
	public static Button btnSelectAll;
	public static Button btnSelectCacel;
	private boolean isEditMode = false;
	/**
	 * Images currently in the map: set from the scan's count and lowered by one per deleted file.
	 */
	private static int listNum = 0;
	/**
	 * Images currently checked; showButton compares it with listNum to choose the button set.
	 */
	private static int checkNum = 0;
	/**
	 * Bumped by each initData call so a handler can tell whether its scan is still the latest one,
	 * even across activity instances.
	 */
	private static int scanGeneration = 0;
	private ProgressDialog mProDialog;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.findmain_image);
		mGroupMap = new TreeMap<Integer, List<ImageBeanInfo>>();
		// the counters are static, so start them over for the fresh map
		listNum = 0;
		checkNum = 0;
		list = new ArrayList<ImageBean>();
		initView();
		initData();
	}

	private void initView() {
		listview = (ListView) findViewById(R.id.lv_image);
		listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		layoutNoResult = (RelativeLayout) findViewById(R.id.findimage_none_result_layout);
		btnBack = (ImageView) findViewById(R.id.btn_facesharing_bigimg_back);
		btnModity = (ImageView) findViewById(R.id.btn_facesharing_bigimg_modity);
		btnDelete = (Button) findViewById(R.id.btn_image_delete);
		btnDeletehui = (Button) findViewById(R.id.btn_image_delete_hui);
		btnSelectAll = (Button) findViewById(R.id.btn_facesharing_bigimg_select);
		btnSelectCacel = (Button) findViewById(R.id.btn_facesharing_bigimg_cacel);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// In edit mode, Back leaves edit mode by hiding and unchecking every image instead
				// of closing the page.
				if (isEditMode) {
					int listSize = list.size();
					for (int i = 0; i < listSize; i++) {
						List<ImageBeanInfo> listUrl = mGroupMap
								.get(Integer.parseInt(list.get(i)
										.getFolderName()));
						int listUrlSize = listUrl.size();
						for (int j = 0; j < listUrlSize; j++) {
							ImageBeanInfo info = listUrl.get(j);
							info.setVisible(false);
							info.setCheck(false);
						}
						// The adapter is refreshed once per day group, inside the outer loop.
						findImageViewListAdapter.setChildAdapterData(mGroupMap);
						findImageViewListAdapter.notifyDataSetChanged();
					}
					checkNum = 0;
					btnSelectAll.setVisibility(View.GONE);
					btnSelectCacel.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnDeletehui.setVisibility(View.GONE);
					btnModity.setVisibility(View.VISIBLE);
					isEditMode = false;
				} else {
					finish();
				}
			}
		});

		btnModity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Every day in list is looked up in mGroupMap by parsing its folder name back to
				// the integer key that subGroupOfImage stored as a string.
				int listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					List<ImageBeanInfo> listUrl = mGroupMap.get(Integer
							.parseInt(list.get(i).getFolderName()));
					int listUrlSize = listUrl.size();
					for (int j = 0; j < listUrlSize; j++) {
						ImageBeanInfo info = listUrl.get(j);
						info.setVisible(true);
					}
					findImageViewListAdapter.setChildAdapterData(mGroupMap);
					findImageViewListAdapter.notifyDataSetChanged();
				}

				// showButton then picks the buttons; with nothing checked, that is Select All plus
				// the greyed delete button.
				btnModity.setVisibility(View.GONE);
				isEditMode = true;
				showButton();
			}
		});

		btnSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				int listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					List<ImageBeanInfo> listUrl = mGroupMap.get(Integer
							.parseInt(list.get(i).getFolderName()));
					for (int j = 0; j < listUrl.size(); j++) {
						listUrl.get(j).setCheck(true);
					}
					findImageViewListAdapter.setChildAdapterData(mGroupMap);
					findImageViewListAdapter.notifyDataSetChanged();
				}

				// Every image is now checked, so the counters match and showButton shows Cancel
				// and Delete.
				checkNum = listNum;
				showButton();
			}
		});

		btnSelectCacel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				int listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					List<ImageBeanInfo> listUrl = mGroupMap.get(Integer
							.parseInt(list.get(i).getFolderName()));
					int listUrlSize = listUrl.size();
					for (int j = 0; j < listUrlSize; j++) {
						ImageBeanInfo info = listUrl.get(j);
						info.setCheck(false);
					}
					findImageViewListAdapter.setChildAdapterData(mGroupMap);
					findImageViewListAdapter.notifyDataSetChanged();
				}

				checkNum = 0;
				showButton();
			}

		});

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(FindImagePage.this)
				.setMessage("确定删除吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Each group drops its checked images; groups that end up empty
								// stay in the map but subGroupOfImage skips them.
								int listSize = list.size();
								for (int i = 0; i < listSize; i++) {
									List<ImageBeanInfo> listUrl = mGroupMap.get(Integer
											.parseInt(list.get(i).getFolderName()));

									deleteCheckedImages(listUrl);
									showButton();
								}

								// The day list is rebuilt from the trimmed map, so days with no
								// images left disappear from the screen.
								list = subGroupOfImage(mGroupMap);
								if (list.size() == 0) {
									layoutNoResult.setVisibility(View.VISIBLE);
									btnSelectAll.setVisibility(View.GONE);
									btnSelectCacel.setVisibility(View.GONE);
									btnDeletehui.setVisibility(View.GONE);
									btnDelete.setVisibility(View.GONE);
								} 
								findImageViewListAdapter.setAdapterData(mGroupMap,
										list);
								findImageViewListAdapter.notifyDataSetChanged();
								Toast.makeText(FindImagePage.this, "删除成功", Toast.LENGTH_LONG)
								.show();
								dialog.dismiss();
							}
						}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});

	}

	/**
	 * Removes each checked image from the group and deletes its file, lowering both counters by
	 * one per image.
	 */
	private void deleteCheckedImages(List<ImageBeanInfo> infos) {

		for (int j = 0; j < infos.size(); j++) {
			ImageBeanInfo info = infos.get(j);
			if (info.isCheck()) {
				checkNum--;
				listNum--;

				SdcardUnFull.deleteImg(new File(info.getImagePath()));
				infos.remove(info);
				// After a removal the indices have shifted, so the scan restarts from index 0 on
				// the shortened list; recursion ends once a pass finds nothing checked.
				deleteCheckedImages(infos);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private void initData() {

		// The first call shows a cancelable progress dialog; a later call while that dialog is
		// still up returns, so only one scan runs at a time.
		if (mProDialog == null) {
			mProDialog = ProgressDialog.show(this, null, "正在刷新，请稍后...", true,
					true);
		} else if (mProDialog.isShowing()) {
			return;
		}

		// The handler is created on the UI thread, so handleMessage can touch views. The worker
		// thread only fills a new map and posts it.
		final int generation = ++scanGeneration;
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// A newer initData call has started another scan, so this older result is dropped.
				if (generation != scanGeneration) {
					return;
				}

				// If the user canceled the dialog it is no longer showing but not null, so the
				// result is ignored; otherwise it is dismissed and cleared before the data is
				// applied.
				if (mProDialog == null || mProDialog.isShowing()) {
					if (mProDialog != null) {
						mProDialog.dismiss();
						mProDialog = null;
					}

					if (msg.what == 1) {
						mGroupMap = (TreeMap<Integer, List<ImageBeanInfo>>) msg.obj;
						// arg1 carries the number of PNG files found, which becomes the total for
						// the select-all check.
						listNum = msg.arg1;

						list = subGroupOfImage(mGroupMap);

						// subGroupOfImage returns null for an empty map, which lands in the
						// no-result branch.
						if (list != null && list.size() != 0) {

							findImageViewListAdapter = new FindImageViewListAdapter(
									FindImagePage.this, list, mGroupMap);

							listview.setAdapter(findImageViewListAdapter);

							layoutNoResult.setVisibility(View.GONE);

						} else {

							layoutNoResult.setVisibility(View.VISIBLE);
							btnModity.setVisibility(View.GONE);

						}

					} else {
						Toast.makeText(FindImagePage.this, "读取图片错误...", Toast.LENGTH_SHORT)
						.show();
					}
				}
			}
		};

		new Thread() {

			public void run() {

				Message msg = new Message();
				TreeMap<Integer, List<ImageBeanInfo>> groupMap = new TreeMap<Integer, List<ImageBeanInfo>>();
				int count = 0;

				try {
					List<File> files = new ArrayList<File>();

					// Only the screenshot folder is scanned; a missing folder is skipped and
					// yields an empty map.
					files.add(new File(FileUtils.SCREENSHOT_SAVEPATH));

					for (File file : files) {

						if (!file.exists()) {
							continue;
						}

						if (file != null && file.exists()) {

							File[] children = file.listFiles();

							for (int i = 0; i < children.length; i++) {

								if (children[i].isFile()
										&& children[i].getPath().endsWith(".png")) {

									// "Wed Nov 27 15:53:10 GMT+08:00 2013"

									Long longDate = children[i].lastModified();
									Date d = new Date(longDate);

									String dateStr = d.toString();
									int len = dateStr.length();

									// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy",
									// so characters 4-7 are the month abbreviation, 8-10 the day
									// and the last four the year.
									String monStr = dateStr
											.substring(4, 7);
									String monthDigits = toNum(monStr);

									String newDateStr = dateStr.substring(
											len - 4, len).concat(monthDigits);
									newDateStr = newDateStr.concat(dateStr
											.substring(8, 10));
									// For "Wed Nov 27 15:53:10 GMT+08:00 2013": "2013" + "11" +
									// "27" gives the key 20131127. If toNum returns null, concat
									// throws a NullPointerException and the catch below reports an
									// error.
									int date = Integer.parseInt(newDateStr);

									String path = children[i].getAbsolutePath();

									count++;

									// The first image of a day creates that day's list; later ones
									// are appended in listFiles order.
									if (!groupMap.containsKey(date)) {

										List<ImageBeanInfo> chileList = new ArrayList<ImageBeanInfo>();
										chileList.add(new ImageBeanInfo(path,
												false, false));

										groupMap.put(date, chileList);

									} else {

										groupMap.get(date).add(
												new ImageBeanInfo(path, false,
														false));
									}

								}
							}
						}



					}

					// what 1 means success with the map in obj; what -1 below carries the
					// exception instead.
					msg.what = 1;
					msg.obj = groupMap;
					msg.arg1 = count;

				} catch (Exception e) {

					msg.what = -1;
					msg.obj = e;
				}

				// Posted to the UI-thread handler, which applies the result only if the generation
				// still matches.
				handler.sendMessage(msg);
			}

		}.start();

	}

	public void onResume() {
		super.onResume();
		// Reports page start and resume to the MobclickAgent analytics library; onPause reports
		// the matching end and pause.
		MobclickAgent.onPageStart("FindImagePage");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FindImagePage");
		MobclickAgent.onPause(this);
	}


	/**
	 * Maps a three-letter English month abbreviation to its two-digit number, for example "Nov" to
	 * "11", and returns null for anything else.
	 */
	private String toNum(String month) {

		return month.equals("Jan")?"01":month.equals("Feb")?"02":month.equals("Mar")?"03":month.equals("Apr")?"04":month.equals("May")?"05":
			month.equals("Jun")?"06":month.equals("Jul")?"07":month.equals("Aug")?"08":month.equals("Sep")?"09":month.equals("Oct")?"10":
				month.equals("Nov")?"11":month.equals("Dec")?"12":null;

		
	}
	
	protected List<ImageBean> subGroupOfImage(
			TreeMap<Integer, List<ImageBeanInfo>> gruopMap) {

		// An empty map gives null rather than an empty list; callers check for this.
		if (gruopMap.size() == 0) {
			return null;
		}

		List<ImageBean> list = new ArrayList<ImageBean>();

		Iterator<Map.Entry<Integer, List<ImageBeanInfo>>> it = gruopMap
				.entrySet().iterator();

		while (it.hasNext()) {

			Map.Entry<Integer, List<ImageBeanInfo>> entry = it.next();

			ImageBean mImageBean = new ImageBean();

			/** 获取key. */
			Integer key = entry.getKey();

			/** 获取value. */
			List<ImageBeanInfo> value = entry.getValue();

			// Days whose images were all deleted get no entry.
			if (value.size() == 0) {
				continue;
			}

			/** 设置文件夹名. */
			mImageBean.setFolderName("" + key);

			/** 设置图片数量. */
			mImageBean.setImageCount(value.size());

			/** 设置文件夹的路径. 默认取第一张*/
			mImageBean.setTopImagePath(value.get(0).getImagePath());

			list.add(mImageBean);
		}

		// The TreeMap iterates in ascending key order, so reversing puts the newest day first:
		// keys 20131126 and 20131127 give [20131127, 20131126].
		List<ImageBean> newestFirst = new ArrayList<ImageBean>();
		int listSize = list.size();

		for (int i = 0; i < listSize; i++) {

			newestFirst.add(list.get(list.size() - i - 1));
		}
		return newestFirst;
	}

	/**
	 * Sets the checked state of the image with the given path in the day whose key equals dateStr,
	 * adjusting checkNum by one for each match and refreshing the buttons.
	 */
	public static void setCheckboxData(String dateStr, String path,
			boolean isCheck) {

		if (mGroupMap.size() == 0) {
			return;
		}

		Iterator<Map.Entry<Integer, List<ImageBeanInfo>>> it = mGroupMap
				.entrySet().iterator();

		while (it.hasNext()) {

			Map.Entry<Integer, List<ImageBeanInfo>> entry = it.next();

			/** 获取key. */
			Integer key = entry.getKey();

			// key unboxes to int here, so this compares the numbers, not the references.
			if (dateStr == null || key != Integer.parseInt(dateStr)) {

				continue;
			}

			/** 获取value. */
			List<ImageBeanInfo> value = entry.getValue();

			for (ImageBeanInfo info : value) {

				if (info.getImagePath().equals(path)) {

					info.setCheck(isCheck);
					
					if(isCheck){
						checkNum++;
					}else{
						checkNum--;
					}
					showButton();
				}
			}
		}
	}

	/**
	 * Three states: all checked shows Cancel and Delete; none checked shows Select All and the
	 * greyed delete button; anything in between shows Select All and Delete.
	 */
	private static void showButton() {

		// The all-checked test comes first, so with no images at all (both counters 0) the Cancel
		// and Delete state is shown.
		if (checkNum == listNum) {
			btnSelectAll.setVisibility(View.GONE);
			btnSelectCacel.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.VISIBLE);
			btnDeletehui.setVisibility(View.GONE);

		} else if (checkNum == 0) {

			btnSelectAll.setVisibility(View.VISIBLE);
			btnSelectCacel.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			btnDeletehui.setVisibility(View.VISIBLE);

		} else {

			btnSelectAll.setVisibility(View.VISIBLE);
			btnSelectCacel.setVisibility(View.GONE);
			btnDelete.setVisibility(View.VISIBLE);
			btnDeletehui.setVisibility(View.GONE);
		}

	}

}
