/*
 * Binds update entries, each an installed PackageInfo paired with an offered AppListItemData, into
 * ListView rows that show icon, label, installed and offered versions, size, and one set of action
 * buttons chosen from the entry's state. getView first sets the buttons from the in-memory state.
 * It then starts a worker thread that reads the DAO's download-mission and downloaded-file records
 * and posts HandlerMission messages to messageHandler, a handler on the main looper, to correct
 * buttons and progress. Button listeners start or stop downloads through DownloadMessionManager on
 * worker threads and send their view changes back the same way. Because rows are recycled, most
 * posted missions compare the row's button-group tag with the entry id before touching views.
 * changeImageVisable keeps at most one row's menu expanded and records which one, so rebinding
 * restores it.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.FindPage;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.UpdateAppListItemData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.view.NumberProgressBar;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 更新界面适配器
 * 
 */
public class AppUpdateListAdapter extends BaseAdapter  {

	/**
	 * Entries shown by the adapter, held by reference. The ignore button and the installed-version
	 * check below remove entries from this same list.
	 */
	private final List<UpdateAppListItemData> dataList;
	final Activity activity;
	final ListView listView;
	private final DownFileDao downFileService;

	/**
	 * Built on the main looper, so every message sent from the worker threads below is handled on
	 * the main thread, where view changes belong.
	 */
	final MessageHandler messageHandler;

	/**
	 * Same DownFileDao singleton as downFileService; it serves the mission, downloaded-file and
	 * ignore lookups.
	 */
	final DownFileDao dao;

	/**
	 * 标记最后一个打开的位置
	 */
	private int mLastPosition = -1;

	/**
	 * Menu visibility that the row at mLastPosition had after its last toggle; getView reapplies
	 * it to whichever recycled view binds that position.
	 */
	private int mLastVisibility = View.VISIBLE;
	/**
	 * View toggled most recently; changeImageVisable collapses its menu when a different position
	 * is toggled next.
	 */
	private View mLastView;

	/**
	 * Overwritten with the position of every getView call, so it holds the last bound position,
	 * not a selected one.
	 */
	public static int index;
	/**
	 * Written at the start of each getView and returned at its end; it is shared across calls.
	 */
	private View rowView;

	/**
	 * Keeps the caller's list rather than a copy, so removals made here are visible to the caller.
	 */
	public AppUpdateListAdapter(Activity activity,
			List<UpdateAppListItemData> dataList, ListView listView) {
		this.activity = activity;
		this.dataList = dataList;
		this.downFileService = DownFileDao.getInstance(activity);
		this.listView = listView;
		this.messageHandler = new MessageHandler(Looper.getMainLooper());
		this.dao = DownFileDao.getInstance(activity);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// On a null or empty list this returns Integer 0, not an entry; on a non-empty list an
		// out-of-range position still throws from List.get.
		return dataList == null || dataList.size() == 0 ? Integer.valueOf(0)
				: dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when entries are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled views arrive in convertView; a view with no tag was not built here and is
		// inflated again.
		this.rowView = convertView;
		index = position;

		final PackageInfo appPackageInfo = dataList.get(position).getPackageInfo();

		final AppListItemData rowData = dataList.get(position).getData();

		RowViewCache rowViewCache;
		if (rowView == null || rowView.getTag() == null) {
			// Inflates a new row and attaches its RowViewCache as the tag, so later recycles of
			// this view skip inflation.
			rowView = View.inflate(activity, R.layout.update_app_list_item_view, null);
			rowViewCache = new RowViewCache(rowView);
			// relMenu is filled eagerly because getView and changeImageVisable read the field
			// directly, not through a getter.
			rowViewCache.relMenu = (RelativeLayout) rowView.findViewById(R.id.menu);
			rowView.setTag(rowViewCache);
		} else {
			rowViewCache = (RowViewCache) rowView.getTag();
		}

		// Tags the button group with the entry id as an Integer. The download-state callback finds
		// the row with listView.findViewWithTag(id), and the posted missions compare this tag with
		// their id. Example: a row bound for id 12 is rebound for id 30 before its worker posts;
		// the tag now reads 30, so the mission for 12 leaves the row alone.
		rowViewCache.getButtonGroup().setTag(Integer.valueOf(rowData.getId()));
		// Progress box tag is "number" plus the id, e.g. "number12".
		rowViewCache.getShowBox().setTag("number" + rowData.getId());

		// Only the remembered position gets its recorded menu state; every other row binds
		// collapsed, so a recycled view never carries another row's open menu.
		if (mLastPosition == position) {
			rowViewCache.relMenu.setVisibility(mLastVisibility);
			if (mLastVisibility == View.VISIBLE) {
				((ImageView) rowView.findViewById(R.id.imageflag)).setBackgroundResource(R.drawable.shouqi);
			} else {
				((ImageView) rowView.findViewById(R.id.imageflag)).setBackgroundResource(R.drawable.zhankai);
			}
		} else {
			rowViewCache.relMenu.setVisibility(View.GONE);
			((ImageView) rowView.findViewById(R.id.imageflag)).setBackgroundResource(R.drawable.zhankai);
		}

		// isShown also depends on the view's ancestors, so this only adds anything when the row is
		// already attached and its menu visible.
		if (rowViewCache.relMenu.isShown()) {
			((ImageView) rowView.findViewById(R.id.imageflag)).setBackgroundResource(R.drawable.shouqi);
		}

		if (activity.getPackageManager() != null) {
			rowViewCache.getIcoImgView().setImageDrawable(appPackageInfo.applicationInfo.loadIcon(activity.getPackageManager()));
		} else {
			rowViewCache.getIcoImgView().setImageResource(R.drawable.default_image);
		}

		rowViewCache.getNameTextView().setText(appPackageInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
		// When the offered version name equals the installed one, the offered versionCode is
		// appended to tell them apart. Example: both "2.1" with offered code 35 gives "V2.1-35";
		// otherwise just "V2.2".
		if (rowData.getVersion().equals(appPackageInfo.versionName)) {
			rowViewCache.getNewVersion().setText("V" + rowData.getVersion() + "-" + rowData.getVersionCode());
		} else {
			rowViewCache.getNewVersion().setText("V" + rowData.getVersion());
		}

		rowViewCache.getVerTextView().setText("版本：\tV " + appPackageInfo.versionName + "-");
		// Size is printed as stored, e.g. 12.5 gives "大小:12.5M".
		rowViewCache.getAppSize().setText("大小:" + rowData.getSize() + "M");

		// 为app详情按钮添加事件
		rowViewCache.getDetail().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MainAppDetail.class);
				Bundle bundle = new Bundle();
				bundle.putInt("did", rowData.getDid());
				bundle.putInt("id", rowData.getId());
				bundle.putString("name", rowData.getName());
				bundle.putString("imageUrl", rowData.getImageUrl());
				bundle.putFloat("size", rowData.getSize());
				bundle.putString("token", rowData.getToken());
				bundle.putInt("grade", rowData.getGrade());
				bundle.putString("version", rowData.getVersion());
				bundle.putString("zq", rowData.getZq());
				bundle.putInt("classId", rowData.getClassId());
				bundle.putString("packageName", rowData.getPackageName());
				bundle.putInt("verionCode", rowData.getVerionCode());
				bundle.putInt("state", rowData.getState());
				bundle.putBoolean("zt", rowData.getZT());
				bundle.putBoolean("ka", rowData.getKA());
				bundle.putString("typename", rowData.getTypename());
				intent.putExtras(bundle);
				activity.startActivity(intent);

			}
		});

		// 为app删除按钮添加事件
		rowViewCache.getDelete().setOnClickListener(new OnClickListener() {

			// The position is captured through the chained getData call when the listener is
			// built.
			private int position;

			public OnClickListener getData(int position) {
				this.position = position;
				return this;
			}

			@Override
			public void onClick(View v) {
				// 弹出框确认是否删除
				final DownMissonData appdate;
				// The mission record is read at click time, before the dialog, so the file deleted
				// on confirm is the one recorded then.
				DownFileDao dao = DownFileDao.getInstance(activity.getApplicationContext());
				appdate = dao.getDownMissonData(rowData.getId());
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("确定删除?");
				builder.setMessage(rowData.getName());
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// 删除信息，并删除本地文件
						// 然后通知适配器进行更改
						if (MainAppDetail.downloadSize > 0) {
							// 当前正在下载文件
							MainAppDetail.downloadSize = -1;
							// When the static MainAppDetail.downloadSize is positive it is reset
							// to -1 and this broadcast action is sent, so receivers can react to
							// the deletion.
							activity.sendBroadcast(new Intent().setAction("mainapp_download_notice"));
						}

						// With no mission record only FileService.deleteApp runs and no file is
						// removed.
						if (appdate != null) {
							File file = new File(appdate.getApkUrl());
							if (file.exists()) {
								file.delete();
							}
						}
						FileService fileService = new FileService(activity);
						fileService.deleteApp(rowData.getId());
						// State -1 matches none of the specific branches on rebind, so the row
						// returns to the update and ignore buttons.
						rowData.setState(-1);
						notifyDataSetChanged();
						arg0.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				builder.create().show();
			}
		}.getData(position));

		// An item whose installed versionCode already reaches the offered one is dropped from the
		// list and the adapter refreshed, after this bind.
		PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(activity, rowData.getPackageName());
		if (appPackInfo != null) {
			// Example: installed versionCode 40 against offered 40 removes the entry; 39 keeps it.
			if (appPackInfo.versionCode >= rowData.getVerionCode()) {
				// The entry is captured as an object, not an index, so the later remove still
				// finds it if earlier removals have shifted positions.
				final UpdateAppListItemData done = dataList.get(position);
				listView.post(new Runnable() {
					public void run() {
						dataList.remove(done);
						notifyDataSetChanged();
					}
				});
			}

		}

		// 根据状态改变相应的按钮
		if (rowData.getState() == 4) {
			// State 4 is also handled fully by the id branch below, which overrides these
			// settings.
			rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
			rowViewCache.getDelete().setVisibility(View.VISIBLE);
			rowViewCache.getWaiting().setVisibility(View.GONE);
			rowViewCache.getPause().setVisibility(View.GONE);
		}

		// Chooses one button set from the in-memory state: 1 shows progress with pause or waiting,
		// 2 shows upzanting, 7 shows upanzhuangzhong, 4 shows delete and upanzhuang, 99 shows
		// waiting with progress, and any other value shows update and ignore.
		if (rowData.getId() == (Integer) rowViewCache.getButtonGroup().getTag()) {
			if (rowData.getState() == 1) {
				rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
				rowViewCache.getDelete().setVisibility(View.GONE);
				rowViewCache.getUpdateBtn().setVisibility(View.GONE);
				rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
				rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
				rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
				rowViewCache.getShowBox().setVisibility(View.VISIBLE);

				rowViewCache.getNumber().setReachedBarColor(0xff70a800);
				rowViewCache.getNumber().setProgressTextColor(0xff70a800);

				initCustomProgress(rowViewCache, rowData);

				// A registered downloader that has received bytes shows pause; a missing
				// downloader or zero bytes shows waiting.
				if (DownloadMessionManager.fileDownloaderMap.get(rowData.getId()) != null) {
					long downloadSize = DownloadMessionManager.fileDownloaderMap.get(rowData.getId()).downloadSize;
					if (downloadSize != 0) {
						rowViewCache.getPause().setVisibility(View.VISIBLE);
						rowViewCache.getWaiting().setVisibility(View.GONE);
					} else {
						rowViewCache.getPause().setVisibility(View.GONE);
						rowViewCache.getWaiting().setVisibility(View.VISIBLE);
					}
				} else {
					rowViewCache.getPause().setVisibility(View.GONE);
					rowViewCache.getWaiting().setVisibility(View.VISIBLE);
				}

			} else if (rowData.getState() == 2) {
				rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
				rowViewCache.getDelete().setVisibility(View.GONE);
				rowViewCache.getUpdateBtn().setVisibility(View.GONE);
				rowViewCache.getPause().setVisibility(View.GONE);
				rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
				rowViewCache.getUpzantingBtn().setVisibility(View.VISIBLE);
				rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
				rowViewCache.getWaiting().setVisibility(View.GONE);
				rowViewCache.getShowBox().setVisibility(View.VISIBLE);
				// Each state sets its own progress-bar color on the shared NumberProgressBar, so a
				// recycled row never keeps the previous entry's color.
				rowViewCache.getNumber().setReachedBarColor(0xffe74c3c);
				rowViewCache.getNumber().setProgressTextColor(0xffe74c3c);
			} else if (rowData.getState() == 7) {
				rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
				rowViewCache.getDelete().setVisibility(View.GONE);
				rowViewCache.getUpdateBtn().setVisibility(View.GONE);
				rowViewCache.getPause().setVisibility(View.GONE);
				rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
				rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
				rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.VISIBLE);
				rowViewCache.getWaiting().setVisibility(View.GONE);
				rowViewCache.getShowBox().setVisibility(View.GONE);

			} else if (rowData.getState() == 4) {
				rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
				rowViewCache.getDelete().setVisibility(View.VISIBLE);
				rowViewCache.getUpdateBtn().setVisibility(View.GONE);
				rowViewCache.getPause().setVisibility(View.GONE);
				rowViewCache.getUpanzhuangBtn().setVisibility(View.VISIBLE);
				rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
				rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
				rowViewCache.getWaiting().setVisibility(View.GONE);
				rowViewCache.getShowBox().setVisibility(View.GONE);

			} else if (rowData.getState() == 99) {
				// 等待中状态未按钮赋值
				rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
				rowViewCache.getDelete().setVisibility(View.GONE);
				rowViewCache.getUpdateBtn().setVisibility(View.GONE);
				rowViewCache.getPause().setVisibility(View.GONE);
				rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
				rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
				rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
				rowViewCache.getWaiting().setVisibility(View.VISIBLE);
				rowViewCache.getShowBox().setVisibility(View.VISIBLE);
				rowViewCache.getNumber().setReachedBarColor(0xffffc73b);
				rowViewCache.getNumber().setProgressTextColor(0xffffc73b);

			} else {
				// 表明app正常或者被忽略
				rowViewCache.getUpdateBtn().setVisibility(View.VISIBLE);
				rowViewCache.getIgnoreBtn().setVisibility(View.VISIBLE);
				rowViewCache.getPause().setVisibility(View.GONE);
				rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
				rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
				rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
				rowViewCache.getWaiting().setVisibility(View.GONE);
				rowViewCache.getShowBox().setVisibility(View.GONE);
				rowViewCache.getDelete().setVisibility(View.GONE);

			}
		} else {
			rowViewCache.getIgnoreBtn().setVisibility(View.VISIBLE);
			rowViewCache.getUpdateBtn().setVisibility(View.VISIBLE);
			rowViewCache.getPause().setVisibility(View.GONE);
			rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
			rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
			rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
			rowViewCache.getWaiting().setVisibility(View.GONE);
			rowViewCache.getShowBox().setVisibility(View.GONE);
			rowViewCache.getDelete().setVisibility(View.GONE);
		}

		// Update click switches the row to waiting immediately, then registers the download on a
		// worker thread. The StateListen callback wraps its view changes in a HandlerMission and
		// sends it to messageHandler, so the change runs on the main thread.
		rowViewCache.getUpdateBtn().setOnClickListener(
				new OnClickListener() {
					RowViewCache rowViewCache;

					public OnClickListener setViewData(RowViewCache rowViewCache) {

						this.rowViewCache = rowViewCache;
						return this;
					}

					@Override
					public void onClick(View v) {
						// The tag check keeps the immediate button switch off a row already
						// rebound to a different entry.
						if (rowData.getId() == (Integer) rowViewCache.getButtonGroup().getTag()) {
							rowViewCache.getPause().setVisibility(View.GONE);
							rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
							rowViewCache.getUpdateBtn().setVisibility(View.GONE);
							rowViewCache.getWaiting().setVisibility(View.VISIBLE);
						}
						new Thread() {
							public void run() {
								DownloadMessionManager.startNewDownloadMession(rowData, activity, new StateListen() {

									public void state(final String option) {
										// 更新界面
										Message msg = new Message();
										msg.obj = new HandlerMission() {

											@Override
											public void exec() {
												// Looks the row up by id tag at the moment the
												// message runs; if the entry has scrolled away and
												// its row was rebound, the lookup returns null and
												// nothing changes.
												View downloadBox = listView.findViewWithTag(Integer.valueOf(rowData.getId()));
												if (downloadBox != null) {
													// The option "等待中" puts the row into waiting with
													// progress and sets state 99, so the next getView
													// picks the waiting branch. Any other option shows
													// the toast and restores the update button.
													if (option.equals("等待中")) {
														downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
														downloadBox.findViewById(R.id.update_app_btn).setVisibility(View.GONE);

														rowViewCache.getShowBox().setVisibility(View.VISIBLE);
														rowViewCache.getNumber().setReachedBarColor(0xffffc73b);
														rowViewCache.getNumber().setProgressTextColor(0xffffc73b);
														rowData.setState(99);
													} else {
														Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
														rowViewCache.getUpdateBtn().setVisibility(View.VISIBLE);
														rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
														rowViewCache.getPause().setVisibility(View.GONE);
														rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
														rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
														rowViewCache.getWaiting().setVisibility(View.GONE);
													}

												}
											}
										};
										messageHandler.sendMessage(msg);
									}
								});

								// 更新界面
								Message progressMsg = Message.obtain();
								progressMsg.obj = new HandlerMission() {

									@Override
									public void exec() {
										initCustomProgress(rowViewCache, rowData);
									}
								};
								messageHandler.sendMessage(progressMsg);

								// Statistics are sent only from this update path, with the id as a
								// string and the entry token; the upzanting resume path below does
								// not send them.
								GetApkInfoOnPhone.sendTongji(activity, rowData.getId() + "", rowData.getToken());
							}
						}.start();

					}
				}.setViewData(rowViewCache));

		//为暂停设置中监听
		rowViewCache.getPause().setOnClickListener(
				new OnClickListener()
				{
					private RowViewCache rowViewCache;

					public OnClickListener setViewData(RowViewCache rowViewCache)
					{

						this.rowViewCache = rowViewCache;
						return this;
					}

					@Override
					public void onClick(View v)
					{
						rowViewCache.getUpdateBtn().setVisibility(View.GONE);
						rowViewCache.getPause().setVisibility(View.GONE);
						rowViewCache.getWaiting().setVisibility(View.GONE);
						rowViewCache.getUpzantingBtn().setVisibility(View.VISIBLE);

						new Thread()
						{
							public void run()
							{

								DownloadMessionManager.stopDownMisson(rowData.getId());

							}
						}.start();

					}
				}.setViewData(rowViewCache));

		// Pause click shows upzanting at once and stops the mission on a worker thread, without
		// waiting for the stop to finish.
		rowViewCache.getPause().setOnClickListener(
				new OnClickListener() {
					private RowViewCache rowViewCache;

					public OnClickListener setViewData(RowViewCache rowViewCache) {

						this.rowViewCache = rowViewCache;
						return this;
					}

					@Override
					public void onClick(View v) {
						rowViewCache.getUpdateBtn().setVisibility(View.GONE);
						rowViewCache.getPause().setVisibility(View.GONE);
						rowViewCache.getWaiting().setVisibility(View.GONE);
						rowViewCache.getUpzantingBtn().setVisibility(View.VISIBLE);

						new Thread() {
							public void run() {

								DownloadMessionManager.stopDownMisson(rowData.getId());

							}
						}.start();

					}
				}.setViewData(rowViewCache));

		// Upzanting click resumes the download. It follows the same sequence as the update button:
		// immediate waiting state, worker-thread start, callback routed through messageHandler,
		// then progress initialisation.
		rowViewCache.getUpzantingBtn().setOnClickListener(
				new OnClickListener() {
					RowViewCache rowViewCache;

					public OnClickListener setViewData(RowViewCache rowViewCache) {

						this.rowViewCache = rowViewCache;
						return this;
					}

					@Override
					public void onClick(View v) {
						if (rowData.getId() == (Integer) rowViewCache.getButtonGroup().getTag()) {
							rowViewCache.getUpdateBtn().setVisibility(View.GONE);
							rowViewCache.getPause().setVisibility(View.GONE);
							rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
							rowViewCache.getWaiting().setVisibility(View.VISIBLE);
						}
						new Thread() {
							public void run() {
								DownloadMessionManager.startNewDownloadMession(rowData, activity, new StateListen() {

									public void state(final String option) {
										// 更新界面
										Message msg = new Message();
										msg.obj = new HandlerMission() {

											@Override
											public void exec() {
												View downloadBox = listView.findViewWithTag(Integer.valueOf(rowData.getId()));
												if (downloadBox != null) {
													if (option.equals("等待中")) {
														downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
														downloadBox.findViewById(R.id.update_app_btn).setVisibility(View.GONE);

														rowViewCache.getShowBox().setVisibility(View.VISIBLE);
														rowViewCache.getNumber().setReachedBarColor(0xffffc73b);
														rowViewCache.getNumber().setProgressTextColor(0xffffc73b);
														rowData.setState(99);
													} else {
														Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
														rowViewCache.getUpdateBtn().setVisibility(View.VISIBLE);
														rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
														rowViewCache.getPause().setVisibility(View.GONE);
														rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
														rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
														rowViewCache.getWaiting().setVisibility(View.GONE);
													}

												}
											}
										};
										messageHandler.sendMessage(msg);
									}
								});

								// 更新界面
								Message progressMsg = Message.obtain();
								progressMsg.obj = new HandlerMission() {

									@Override
									public void exec() {
										initCustomProgress(rowViewCache, rowData);
									}
								};
								messageHandler.sendMessage(progressMsg);
							}
						}.start();
					}
				}.setViewData(rowViewCache));

		// The captured position is read at click time, after any list changes made since this
		// bind.
		rowViewCache.getIgnoreBtn().setOnClickListener(new OnClickListener() {

			private int position;

			public OnClickListener getData(int position) {
				this.position = position;
				return this;
			}

			@Override
			public void onClick(View v) {
				// 将数据放入忽略列表
				FindPage.ignoreDataList.add(dataList.get(position));
				dataList.remove(getItem(position));
				notifyDataSetChanged();
				new Thread() {
					public void run() {
						dao.saveIgnoreUpdateData(appPackageInfo.packageName);
					};
				}.start();
			}
		}.getData(position));

		// After each bind, corrects the row from stored records on a worker thread. An existing
		// mission takes priority and drives state and progress. Otherwise a downloaded-file record
		// with state 3 maps to 7 and upanzhuangzhong, and any other downloaded record maps to
		// state 4. With neither record, the row is reset to update and ignore.
		new Thread() {
			AppListItemData appData;
			RowViewCache rowViewCache;

			// Passes the entry and its row cache into the thread's fields; appData is the same
			// object as rowData.
			public Thread setData(AppListItemData appData,
					RowViewCache rowViewCache) {
				this.appData = appData;
				this.rowViewCache = rowViewCache;
				return this;
			}

			public void run() {
				final AppData donefile = dao.getDownloadedData(appData.getId());
				final DownMissonData downMissonData = dao.getDownMissonData(appData.getId());
				// 开句更新界面状态
				if (downMissonData != null) {
					Message msg = new Message();
					msg.obj = new HandlerMission() {

						@Override
						public void exec() {
							if (rowData.getId() == (Integer) rowViewCache.getButtonGroup().getTag()) {
								// Copies the stored mission state into the entry, so later binds
								// start from it.
								appData.setState(downMissonData.getState());
								if (DownLoadingAdapter.sizeMap.get(downMissonData.getAppId()) != null) {
									long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
									// Cached byte count from DownLoadingAdapter.sizeMap becomes
									// megabytes rounded half-up to two places, then a percentage
									// of getSize(). Example: 5242880 bytes gives 5.00, and a size
									// of 20 gives (5.00/20)*100 = 25.
									double downloadedMb = new BigDecimal(lastsize / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
									int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);
									rowViewCache.getNumber().setTotalsize(downloadedMb);
									// A zero percentage, such as 3000 bytes rounding to 0.00 MB,
									// is shown as 1 so that a mission that exists has a visible
									// bar.
									if (progressint == 0) {
										rowViewCache.getNumber().setProgress(1);
									} else {
										rowViewCache.getNumber().setProgress(progressint);
									}
								} else {
									// Without a cached byte count, getSizeforInt recomputes the
									// count from the download log on another thread and posts the
									// progress later.
									getSizeforInt(downMissonData, rowViewCache, activity);
								}

								if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
									rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
									rowViewCache.getUpdateBtn().setVisibility(View.GONE);
									rowViewCache.getPause().setVisibility(View.GONE);
									rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
									rowViewCache.getUpzantingBtn().setVisibility(View.VISIBLE);
									rowViewCache.getWaiting().setVisibility(View.GONE);
									rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
									rowViewCache.getShowBox().setVisibility(View.VISIBLE);
									rowViewCache.getNumber().setReachedBarColor(0xffe74c3c);
									rowViewCache.getNumber().setProgressTextColor(0xffe74c3c);
								} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
									// 更新状态为正在等待文字
									rowViewCache.getShowBox().setVisibility(View.VISIBLE);

									rowViewCache.getNumber().setReachedBarColor(0xffffc73b);
									rowViewCache.getNumber().setProgressTextColor(0xffffc73b);

									// Both branches show waiting; only the no-downloader branch
									// also hides upzanting.
									if (DownloadMessionManager.fileDownloaderMap.get(appData.getId()) != null) {

										rowViewCache.getUpdateBtn().setVisibility(View.GONE);
										rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
										rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
										rowViewCache.getWaiting().setVisibility(View.VISIBLE);
									} else {
										rowViewCache.getUpdateBtn().setVisibility(View.GONE);
										rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
										rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
										rowViewCache.getWaiting().setVisibility(View.VISIBLE);
										rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
									}

								} else {

									rowViewCache.getUpdateBtn().setVisibility(View.GONE);
									rowViewCache.getUpzantingBtn().setVisibility(View.GONE);

									// A mission that is neither paused nor waiting shows pause
									// once its downloader has received bytes, and waiting
									// otherwise.
									if (DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()) != null) {
										long downloadSize = DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize;
										if (downloadSize > 0) {
											rowViewCache.getPause().setVisibility(View.VISIBLE);
											rowViewCache.getWaiting().setVisibility(View.GONE);
										} else {
											rowViewCache.getWaiting().setVisibility(View.VISIBLE);
											rowViewCache.getPause().setVisibility(View.GONE);
										}
									} else {
										rowViewCache.getWaiting().setVisibility(View.VISIBLE);
										rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
										rowViewCache.getPause().setVisibility(View.GONE);
									}
									rowViewCache.getShowBox().setVisibility(View.VISIBLE);

									rowViewCache.getNumber().setReachedBarColor(0xff70a800);
									rowViewCache.getNumber().setProgressTextColor(0xff70a800);

									// 更新进度条进度
									initCustomProgress(rowViewCache, rowData);
								}
							}
						}
					};
					messageHandler.sendMessage(msg);
				} else if (donefile != null) {
					// A downloaded record with state 3 maps the entry to 7 and shows the
					// upanzhuangzhong button.
					if (donefile.getState() == 3) {
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								if (rowData.getId() == (Integer) rowViewCache.getButtonGroup().getTag()) {
									appData.setState(7);
									rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
									rowViewCache.getUpdateBtn().setVisibility(View.GONE);
									rowViewCache.getPause().setVisibility(View.GONE);
									rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
									rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
									rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.VISIBLE);
									rowViewCache.getWaiting().setVisibility(View.GONE);
								}
							}
						};
						messageHandler.sendMessage(msg);

					} else {
						// The state is set to 4 here without a tag check. The upanzhuang listener
						// and its button update are installed only when the downloaded versionCode
						// equals the offered one; otherwise nothing is posted and the first bind's
						// buttons remain.
						appData.setState(4);
						if (donefile.getVerionCode() == appData.getVerionCode()) {
							rowViewCache.getUpanzhuangBtn().setOnClickListener(
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											Message msg = new Message();
											msg.obj = new HandlerMission() {

												@Override
												public void exec() {
													// Before installing, the stored APK path is checked.
													// If the file is gone, the install record is deleted
													// and the update button returns; otherwise
													// installSilent runs on a new thread with the
													// record's path and package name.
													File tmpPath = new File(donefile.getApkPath());

													if (!tmpPath.exists()) {
														DownFileDao df = DownFileDao.getInstance(activity);
														df.deleteDownInstall(appData.getId());
														rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
														rowViewCache.getUpdateBtn().setVisibility(View.VISIBLE);
														rowViewCache.getPause().setVisibility(View.GONE);
														rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
														rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
														rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
														rowViewCache.getWaiting().setVisibility(View.GONE);
														return;
													}
													new Thread(new Runnable() {

														public void run() {
															PackageUtils.installSilent(activity,
																	donefile.getApkPath(),
																	donefile.getPackageName(),
																	donefile,
																	null, null);
														}

													}).start();
												}
											};
											messageHandler.sendMessage(msg);
										}
									});
							Message msg = new Message();
							msg.obj = new HandlerMission() {

								@Override
								public void exec() {
									if (rowData.getId() == (Integer) rowViewCache.getButtonGroup().getTag()) {
										rowViewCache.getIgnoreBtn().setVisibility(View.GONE);
										rowViewCache.getUpdateBtn().setVisibility(View.GONE);
										rowViewCache.getPause().setVisibility(View.GONE);
										rowViewCache.getUpanzhuangBtn().setVisibility(View.VISIBLE);
										rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
										rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
										rowViewCache.getWaiting().setVisibility(View.GONE);
									}
								}
							};
							messageHandler.sendMessage(msg);

						}

					}
				} else {
					// With no mission and no downloaded record, the row is reset to update and
					// ignore. This mission runs without the tag check used by the others.
					Message msg = new Message();
					msg.obj = new HandlerMission() {

						@Override
						public void exec() {
							rowViewCache.getWaiting().setVisibility(View.GONE);
							rowViewCache.getIgnoreBtn().setVisibility(View.VISIBLE);
							rowViewCache.getUpdateBtn().setVisibility(View.VISIBLE);
							rowViewCache.getPause().setVisibility(View.GONE);
							rowViewCache.getUpanzhuangBtn().setVisibility(View.GONE);
							rowViewCache.getUpzantingBtn().setVisibility(View.GONE);
							rowViewCache.getUpdateanzhuangzhongBtn().setVisibility(View.GONE);
							rowViewCache.getWaiting().setVisibility(View.GONE);
							rowViewCache.getShowBox().setVisibility(View.GONE);
							rowViewCache.getDelete().setVisibility(View.GONE);
						}
					};
					messageHandler.sendMessage(msg);

				}
			}
		}.setData(rowData, rowViewCache).start();

		return rowView;
	}

	final void initCustomProgress(RowViewCache viewCache,
			AppListItemData appListItemData) {
	}

	/**
	 * View holder stored as each row's tag. Some getters find their child once and cache it.
	 * getIconFlag, getZhunbeizhong, getWaiting, getUpdateBtn, getUpdateanzhuangzhongBtn,
	 * getIgnoreBtn, getUpxiazaizhongBtn, getUpzantingBtn and getUpanzhuangBtn call findViewById
	 * again on every call.
	 */
	public class RowViewCache {
		private final View rowView;
		private ImageView icoImgView;
		private TextView nameTextView;
		private TextView verTextView;
		private TextView newVersion;
		private RelativeLayout ignoreBtn;
		private Button upzhunbeizhongBtn;
		private CustomProgress upxiazaizhongBtn;
		private Button updateBtn;
		private Button upWaiting;
		private Button upzantingBtn;
		private Button upanzhuangBtn;
		private Button upanzhuangzhongBtn;
		RelativeLayout relDelete;
		RelativeLayout relDetail;
		/**
		 * Package-visible and assigned by getView, not by a getter; changeImageVisable reads it
		 * directly.
		 */
		RelativeLayout relMenu;
		private ImageView imgFlag;
		RelativeLayout ButtonGroup;
		private TextView appSizeTextView;
		private View showBox;
		NumberProgressBar progress;

		Button pauseButton;

		public Button getPause() {
			if (pauseButton == null)
				pauseButton = (Button) rowView.findViewById(R.id.update_app_pausebtn);
			return pauseButton;
		}

		public View getShowBox() {
			if (showBox == null)
				showBox = rowView.findViewById(R.id.show_progress_box);
			return showBox;
		}

		public NumberProgressBar getNumber() {
			if (progress == null)
				progress = (NumberProgressBar) rowView.findViewById(R.id.numberbar1);
			return progress;
		}

		public RelativeLayout getButtonGroup() {
			if (ButtonGroup == null)
				ButtonGroup = (RelativeLayout) rowView.findViewById(R.id.app_update_button);
			return ButtonGroup;
		}

		public ImageView getIconFlag() {

			imgFlag = (ImageView) rowView.findViewById(R.id.imageflag);
			return imgFlag;
		}

		public RelativeLayout getDelete() {
			if (relDelete == null)
				relDelete = (RelativeLayout) rowView.findViewById(R.id.rel_delete);
			return relDelete;
		}

		public RelativeLayout getDetail() {
			if (relDetail == null)
				relDetail = (RelativeLayout) rowView.findViewById(R.id.rel_detail);
			return relDetail;
		}

		public TextView getAppSize() {
			if (appSizeTextView == null)
				appSizeTextView = (TextView) rowView.findViewById(R.id.appsize);
			return appSizeTextView;
		}

		/**
		 * Holds the inflated row that every getter searches; children are found on first use.
		 */
		public RowViewCache(View rowView) {

			this.rowView = rowView;
		}

		public ImageView getIcoImgView() {
			if (icoImgView == null)
				icoImgView = (ImageView) rowView.findViewById(R.id.app_ico_img);
			return icoImgView;
		}

		public TextView getNameTextView() {
			if (nameTextView == null)
				nameTextView = (TextView) rowView.findViewById(R.id.app_name_text);
			return nameTextView;
		}

		public TextView getVerTextView() {
			if (verTextView == null)
				verTextView = (TextView) rowView.findViewById(R.id.app_version_text);
			return verTextView;
		}

		public TextView getNewVersion() {
			if (newVersion == null)
				newVersion = (TextView) rowView.findViewById(R.id.app_new_version);
			return newVersion;
		}

		public Button getZhunbeizhong() {
			upzhunbeizhongBtn = (Button) rowView.findViewById(R.id.update_app_zhunbeizhong);
			return upzhunbeizhongBtn;
		}

		public Button getWaiting() {
			upWaiting = (Button) rowView.findViewById(R.id.download_btn_wait);
			return upWaiting;
		}

		public Button getUpdateBtn() {
			updateBtn = (Button) rowView.findViewById(R.id.update_app_btn);
			return updateBtn;
		}

		public Button getUpdateanzhuangzhongBtn() {
			upanzhuangzhongBtn = (Button) rowView.findViewById(R.id.update_app_anzhuangzhong_btn);
			return upanzhuangzhongBtn;
		}

		public RelativeLayout getIgnoreBtn() {
			ignoreBtn = (RelativeLayout) rowView.findViewById(R.id.rel_hulue);
			return ignoreBtn;
		}

		public CustomProgress getUpxiazaizhongBtn() {
			upxiazaizhongBtn = (CustomProgress) rowView.findViewById(R.id.update_app_xiazaizhong_btn);
			return upxiazaizhongBtn;
		}

		public Button getUpzantingBtn() {
			upzantingBtn = (Button) rowView.findViewById(R.id.update_app_zanting_btn);
			return upzantingBtn;
		}

		public Button getUpanzhuangBtn() {
			upanzhuangBtn = (Button) rowView.findViewById(R.id.update_app_anzhuang_btn);
			return upanzhuangBtn;
		}

	}

	/**
	 * Keeps at most one expanded menu. If a different position was toggled before and its menu is
	 * visible, that menu is collapsed first; then this row's menu flips between VISIBLE and GONE
	 * and the result is recorded. notifyDataSetChanged makes getView reapply the recorded state.
	 * Example: open row 3, then tap row 5: row 3 closes and row 5 opens with mLastPosition 5. Any
	 * exception, such as a view without a RowViewCache tag, is printed and swallowed.
	 */
	public void changeImageVisable(View view, int position) {
		try {
			if (mLastView != null) {
				if (mLastPosition != position) {
					RowViewCache holder = (RowViewCache) mLastView.getTag();
					// Only a visible previous menu is collapsed; a previous menu that is GONE
					// leaves mLastVisibility unchanged until the toggle below sets it.
					switch (holder.relMenu.getVisibility()) {
					case View.VISIBLE:
						((ImageView) mLastView.findViewById(R.id.imageflag)).setBackgroundResource(R.drawable.zhankai);
						holder.relMenu.setVisibility(View.GONE);
						mLastVisibility = View.GONE;
						break;

					default:
						break;
					}
				}
			}
			mLastPosition = position;
			mLastView = view;
			RowViewCache holder = (RowViewCache) view.getTag();
			// 切换当前行菜单的展开状态
			switch (holder.relMenu.getVisibility()) {
			case View.VISIBLE:
				holder.relMenu.setVisibility(View.GONE);
				mLastVisibility = View.GONE;
				break;

			case View.GONE:
				holder.relMenu.setVisibility(View.VISIBLE);
				mLastVisibility = View.VISIBLE;
				break;

			default:
				break;
			}
			// Rebinding rows makes getView apply mLastVisibility to the new position and collapse
			// every other position.
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds progress from FileService's download log, keyed by the URL made from the mission id
	 * and token. It copies the log into a map and sums the byte counts under keys 1 to 5 when
	 * there are exactly five entries, or key 1 when there is exactly one. Any other count leaves
	 * 0, which displays as progress 1. The result is posted through messageHandler.
	 */
	final void getSizeforInt(final DownMissonData downMissonData, final RowViewCache viewcache, final Context context) {
		new Thread(new Runnable() {
			// Accumulated on the worker thread and read by the posted mission after run has
			// finished adding.
			long download = 0;

			public void run() {

				FileService fileService = new FileService(context);
				Map<Integer, Long> logdata = fileService.getData(DownloadUtil.getDowmloadUrl(downMissonData.getId(), downMissonData.getToken()));// 获得下载记录
				Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
				if (logdata.size() > 0) {
					for (Map.Entry<Integer, Long> entry : logdata.entrySet()) {
						data.put(entry.getKey(), entry.getValue());
					}
				}
				// 累加各条记录的已下载字节数
				if (data.size() == 5)
				{
					for (int i = 0; i < 5; i++) {
						// Example: five entries of 1048576 bytes each sum to 5242880, shown as
						// 5.00 MB, and 50 percent for a size of 10.
						download += data.get(i + 1);
					}
				} else if (data.size() == 1) {
					for (int i = 0; i < 1; i++) {
						download += data.get(i + 1);
					}
				}

				Message message = Message.obtain();
				message.obj = new HandlerMission() {

					@Override
					public void exec() {
						double downloadedMb = new BigDecimal(download / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

						// The same megabyte and percentage arithmetic as the sizeMap path,
						// including showing a zero result as 1.
						int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);

						viewcache.getNumber().setTotalsize(downloadedMb);
						if (progressint == 0) {
							viewcache.getNumber().setProgress(1);
						} else {
							viewcache.getNumber().setProgress(progressint);
						}

					}
				};
				messageHandler.sendMessage(message);
			}
		}).start();

	}
}
