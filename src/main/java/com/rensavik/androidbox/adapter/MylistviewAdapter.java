/*
 * Binds the rows of an app list in a MyListview. Each row shows an icon, name, type, size, grade
 * and remark, plus a set of action views (download, update, pause, zanting, install, installed,
 * waiting, progress) chosen from the item's numeric state. getView first lays out the row from the
 * state held in memory. It then starts a background thread that checks the installed package and
 * the DownFileDao records, and sends HandlerMission objects to a main-looper MessageHandler that
 * correct the row and the item's state. Rows are recycled, so most deferred updates first compare
 * the DownloadBox tag with "DownloadBox" plus the item id. Click handlers start or stop download
 * missions through DownloadMessionManager on new threads and send their outcome back through the
 * same handler.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.MyListview;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ArrayAdapter whose rows hold a ViewCache in the convertView tag. The download state of each
 * item lives in its AppListItemData and is rewritten by both the click handlers and the background
 * check.
 */
public class MylistviewAdapter extends ArrayAdapter<AppListItemData> {

	public static final String TAG = "AppListAdapter";
	/**
	 * A DAO instance obtained once per adapter. The background check reads downloaded-file records
	 * and download mission records through it by app id.
	 */
	final DownFileDao downFileService;
	/**
	 * Static, so it is built once when the class loads, and MainApplication.gApp must already be
	 * set by then. The install click reads its "install" key, and an empty or absent value selects
	 * the silent install path.
	 */
	public static SharedPreferences sp = MainApplication.gApp.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
	/**
	 * Bound to the main looper. Worker threads wrap every view change in a HandlerMission and send
	 * it here, so visibility and progress changes run on the UI thread.
	 */
	final MessageHandler messageHandler;
	/**
	 * Used with findViewWithTag to locate the row that currently shows a given app id. The lookup
	 * gives null when no attached row carries the tag.
	 */
	private final MyListview listView;
	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;
	/**
	 * Every Volley icon load from getView goes through this object's load method, together with
	 * the image view and its listener.
	 */
	private final PendingImages pendingImages = new PendingImages();

	/**
	 * Besides storing its collaborators, the constructor installs the list's item click listener.
	 * Building an adapter therefore replaces any item click listener that was set on listView
	 * before.
	 */
	public MylistviewAdapter(Activity activityContext, List<AppListItemData> AppListItemDataList, MyListview listView) {
		super(activityContext, 0, AppListItemDataList);
		this.listView = listView;
		downFileService = DownFileDao.getInstance(activityContext);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		this.requestQueue = MainApplication.queue;
		// The image loader shares the application-wide request queue and uses a BitmapCache for
		// decoded icons.
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row whose id is -1 opens nothing. Any other row opens MainAppDetail for the
				// item at that position.
				if(id!=-1){
					AppListItemData appListItemData=getItem(position);
					Intent intent=new Intent(getContext(),MainAppDetail.class);
					// MainAppDetail must read the same keys, including the spelling verionCode.
					// size is put as a float, and the values from getZT and getKA are put as
					// booleans.
					Bundle extras = new Bundle();
					extras.putInt("id", appListItemData.getId());
					extras.putInt("did", appListItemData.getDid());
					extras.putString("zq", appListItemData.getZq());
					extras.putString("name", appListItemData.getName());
					extras.putString("imageUrl", appListItemData.getImageUrl());
					extras.putFloat("size", appListItemData.getSize());
					extras.putString("token", appListItemData.getToken());
					extras.putInt("grade", appListItemData.getGrade());
					extras.putString("version", appListItemData.getVersion());
					extras.putInt("classId", appListItemData.getClassId());
					extras.putString("packageName", appListItemData.getPackageName());
					extras.putInt("verionCode", appListItemData.getVerionCode());
					extras.putInt("state", appListItemData.getState());
					extras.putBoolean("zt", appListItemData.getZT());
					extras.putBoolean("ka", appListItemData.getKA());
					extras.putString("typename", appListItemData.getTypename());
					intent.putExtras(extras);
					((Activity)getContext()).startActivity(intent);
				}
			}

		});
	}
	private AppListItemData appListItemData;
	private ImageView imageView;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LogUtil.debug("getview position:"+position);
		final AppListItemData appListItemData = this.getItem(position);
		// The adapter's context must be an Activity, because the inflater here and startActivity
		// in the item click handler both cast it.
		final Activity activity = (Activity) this.getContext();
		ViewCache viewCache;
		// New rows are inflated and get a ViewCache stored as their tag. Recycled rows reuse the
		// holder from the tag, so every visibility and text below is set again on each bind, or
		// the previous item's values would stay.
		if (convertView == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			// With a null parent the layout params of the XML root are ignored.
			convertView = inflator.inflate(R.layout.app_list_item_view, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
			// The results of these getters are discarded, so only whatever each one does when
			// first called applies. The size text set here is set again further down for every
			// bind.
			viewCache.getNameTextView();
			viewCache.getSizeTextView();
			viewCache.getTvSize().setText(appListItemData.getSize()+"M");
			viewCache.getRemark();
			viewCache.getDownloadInstallView();
			viewCache.getDownloadBtn();
			viewCache.getDowningView();
			viewCache.getUpdateBtn();
			viewCache.getInstalledView();
			viewCache.getAnzhuangzhong();
			viewCache.getDownloadInstallView();
			viewCache.getIcoImgView();
			viewCache.getGiftHintView();
			viewCache.getWaiting();
			viewCache.getPause();
			viewCache.getShowProgress();
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		String url = appListItemData.getImageUrl();
		ImageView imgView = viewCache.getIcoImgView();
		// Above HONEYCOMB_MR2 the icon loads through Volley with the default image as placeholder
		// and error image. On older releases it loads through ShutterbugManager.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			if(url!=null){
			ImageLoader.ImageListener listener = ImageLoader.getImageListener( imgView, R.drawable.default_image,  
					  R.drawable.default_image);
					pendingImages.load(imageLoader, url, imgView, listener);
			}else{
				// A null URL sets the default image directly, so a recycled row does not keep the
				// previous item's icon.
				imgView.setImageResource(R.drawable.default_image);
			}
		} else {
			if(url!=null){
			// This path builds a new ShutterbugManager on every bind.
			new ShutterbugManager(activity).downloadCollect(url, imgView);
			}else{
			imgView.setImageResource(R.drawable.default_image);
			}
		}
		// The gift hint follows getKA and is set either way, because the row may be showing a
		// different item before this bind.
		if (appListItemData.getKA()) {
			viewCache.getGiftHintView().setVisibility(View.VISIBLE);
		} else {
			viewCache.getGiftHintView().setVisibility(View.GONE);
		}
		viewCache.getNameTextView().setText(appListItemData.getName());
		viewCache.getSizeTextView().setText(appListItemData.getTypename());
		// The size float is printed followed by M, so 12.5 shows as 12.5M.
		viewCache.getTvSize().setText(appListItemData.getSize()+"M");
		viewCache.getRemark().setText(appListItemData.getRemark());
		// Progress is set to 1 on every bind. The background check may later replace it with the
		// real percentage.
		viewCache.getnumProgress().setProgress(1);
		// A null or empty remark hides the remark view, and any other text shows it.
		if(appListItemData.getRemark()!=null&&!appListItemData.getRemark().equals("")){
			viewCache.getRemark().setVisibility(View.VISIBLE);
		}else{
			viewCache.getRemark().setVisibility(View.GONE);
		}
		final int grade = appListItemData.getGrade();
		// Grades 0 to 5 pick their own drawable. Any other value, such as 7 or -1, falls through
		// to the grade 0 drawable.
		viewCache.getGradeImgView().setImageResource(grade == 5 ? R.drawable.app_grade_5_9 : grade == 4 ? R.drawable.app_grade_4_9 : grade == 3 ? R.drawable.app_grade_3_9 : grade == 2 ? R.drawable.app_grade_2_9 : grade == 1 ? R.drawable.app_grade_1_9 : grade == 0 ? R.drawable.app_grade_0_9 : R.drawable.app_grade_0_9);
		

		// Refers to the same holder as viewCache. The download, update and zanting callbacks below
		// change visibility and progress colors through it.
		ViewCache cache = viewCache;
		// These tags tie the recycled views to the current item id. findViewWithTag finds the row
		// by them, and the background missions compare them to skip a row that now shows another
		// item.
		viewCache.getDownloadBox().setTag("DownloadBox" + appListItemData.getId());
		viewCache.getShowProgress().setTag("numprogress" + appListItemData.getId());
		// Each listener is an anonymous class whose setInputData stores the item (and here the
		// holder) and returns the listener itself. The click therefore acts on the item from this
		// bind.
		viewCache.getDownloadBtn().setOnClickListener((new View.OnClickListener() {
			private AppListItemData appData;
			private ViewCache viewcache;

			public View.OnClickListener setInputData(AppListItemData data, ViewCache viewcache) {
				this.appData = data;
				this.viewcache = viewcache;
				return this;
			}

			@Override
			public void onClick(View v) {
				LogUtil.debug("DownloadBtn click");
				// State 16 is set before the connectivity check. A bind in state 16 falls into the
				// final else of the state chain below.
				appData.setState(16);
				// When there is no network, the click only shows a toast and no thread starts.
				if (NetTool.isConnecting(activity)) {
					LogUtil.debug("DownloadBtn click");
					// The mission is started off the UI thread. Its StateListen may call back on
					// any thread, so each outcome is wrapped in a HandlerMission and sent to the
					// main-looper handler.
					new Thread() {
						public void run() {
							DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen() {
								@Override
								public void state(final String option) {
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										@Override
										public void exec() {
											// The row is looked up by tag when the callback runs.
											// If the row has scrolled away, no view carries the
											// tag and nothing on screen changes.
											View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
											if (downloadBox != null) {
												// The option 等待中 shows the wait button, sets state
												// 99 and colors the progress bar 0xffffc73b. Any
												// other option shows the toast and puts the row back
												// to the download button alone.
												if (option.equals("等待中")) {
													downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
													downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
													appData.setState(99);
													cache.getShowProgress().setVisibility(View.VISIBLE);
													cache.getnumProgress().setReachedBarColor(0xffffc73b);
													cache.getnumProgress().setProgressTextColor(0xffffc73b);
												} else {
													Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
													cache.getDownloadBtn().setVisibility(View.VISIBLE);
													cache.getDownloadInstallView().setVisibility(View.GONE);
													cache.getDowningView().setVisibility(View.GONE);
													cache.getUpdateBtn().setVisibility(View.GONE);
													cache.getAnzhuangzhong().setVisibility(View.GONE);
													cache.getInstalledView().setVisibility(View.GONE);
													cache.getzantingView().setVisibility(View.GONE);
													cache.getWaiting().setVisibility(View.GONE);
													cache.getPause().setVisibility(View.GONE);
													cache.getShowProgress().setVisibility(View.GONE);
												}
											}
										}
									};
									messageHandler.sendMessage(msg);
								}
							});
							// Runs on the same worker right after startNewDownloadMession returns,
							// with the id as a string and the item token.
							GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());
						}
					}.start();
				} else {
					Toast.makeText(getContext(), "网络连接已经断开", Toast.LENGTH_SHORT).show();
				}

			}
		}).setInputData(appListItemData, viewCache));
		// Hides the progress and pause views and shows zanting at once, then stops the mission for
		// this app id on a new thread.
		viewCache.getDowningView().setOnClickListener((new View.OnClickListener() {
			private AppListItemData appData;

			public View.OnClickListener setInputData(AppListItemData data) {
				this.appData = data;
				return this;
			}

			@Override
			public void onClick(View v) {
				View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
				downloadBox.findViewById(R.id.downloading_progress).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
				View tagNumProgress = listView.findViewWithTag("numprogress" + appListItemData.getId());
				tagNumProgress.setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.VISIBLE);
				new Thread() {

					@Override
					public void run() {
						DownloadMessionManager.stopDownMisson(appData.getId());
					}
				}.start();

			}
		}).setInputData(appListItemData));
		// Hides the progress and pause views and shows zanting on the UI thread before the mission
		// for this app id is stopped on a worker.
		viewCache.getPause().setOnClickListener((new View.OnClickListener() {
			private AppListItemData appData;

			public View.OnClickListener setInputData(AppListItemData data) {
				this.appData = data;
				return this;
			}

			@Override
			public void onClick(View v) {
				View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
				View tagNumProgress = listView.findViewWithTag("numprogress" + appListItemData.getId());
				tagNumProgress.setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						DownloadMessionManager.stopDownMisson(appData.getId());
					}
				}.start();
			}
		}).setInputData(appListItemData));
		// Hides the gengxin button at once and starts a mission for the item. The outcome handling
		// matches the download button, except that a rejection brings back the update button.
		viewCache.getUpdateBtn().setOnClickListener((new View.OnClickListener() {
			private AppListItemData appData;

			public View.OnClickListener setInputData(AppListItemData data) {
				this.appData = data;
				return this;
			}

			@Override
			public void onClick(View v) {
				LogUtil.debug("DownloadBtn click");
				View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
				downloadBox.findViewById(R.id.download_btn_gengxin).setVisibility(View.GONE);
				new Thread() {
					public void run() {
						DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen() {
							@Override
							public void state(final String option) {
								Message msg = new Message();
								msg.obj = (new MessageHandler.HandlerMission() {
									@Override
									public void exec() {
										View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
										if (option.equals("等待中")) {
											// If the row has left the screen, downloadBox is null
											// here and only the cached views are updated.
											if (downloadBox != null) {
												downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
												downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
											}
											appData.setState(99);
											cache.getShowProgress().setVisibility(View.VISIBLE);
											cache.getnumProgress().setReachedBarColor(0xffffc73b);
											cache.getnumProgress().setProgressTextColor(0xffffc73b);
										} else {
											Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
											cache.getDownloadBtn().setVisibility(View.GONE);
											cache.getDownloadInstallView().setVisibility(View.GONE);
											cache.getDowningView().setVisibility(View.GONE);
											cache.getUpdateBtn().setVisibility(View.VISIBLE);
											cache.getAnzhuangzhong().setVisibility(View.GONE);
											cache.getInstalledView().setVisibility(View.GONE);
											cache.getzantingView().setVisibility(View.GONE);
											cache.getWaiting().setVisibility(View.GONE);
											cache.getPause().setVisibility(View.GONE);
											cache.getShowProgress().setVisibility(View.GONE);
										}
									}

								});
								messageHandler.sendMessage(msg);
							}

						});
						GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());
					}

				}.start();
			}
		}).setInputData(appListItemData));
		// Resumes by starting a new mission for the same item, and shows the wait button at once.
		// If the mission is rejected, zanting is shown again. If it is accepted, the row gets
		// state 99 with the 0xffffc73b color.
		viewCache.getzantingView().setOnClickListener((new View.OnClickListener() {
			private AppListItemData appData;

			public View.OnClickListener setInputData(AppListItemData data) {
				this.appData = data;
				return this;
			}

			@Override
			public void onClick(View v) {
				LogUtil.debug("DownloadBtn click");
				View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
				downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen() {
							@Override
							public void state(final String option) {
								Message msg = new Message();
								msg.obj = (new MessageHandler.HandlerMission() {
									@Override
									public void exec() {
										View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
										if (downloadBox != null) {
											if (option.equals("等待中")) {
												downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
												downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
												appData.setState(99);
												cache.getShowProgress().setVisibility(View.VISIBLE);
												cache.getnumProgress().setReachedBarColor(0xffffc73b);
												cache.getnumProgress().setProgressTextColor(0xffffc73b);
											} else {
												Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
												cache.getDownloadBtn().setVisibility(View.GONE);
												cache.getDownloadInstallView().setVisibility(View.GONE);
												cache.getDowningView().setVisibility(View.GONE);
												cache.getUpdateBtn().setVisibility(View.GONE);
												cache.getAnzhuangzhong().setVisibility(View.GONE);
												cache.getInstalledView().setVisibility(View.GONE);
												cache.getzantingView().setVisibility(View.VISIBLE);
												cache.getWaiting().setVisibility(View.GONE);
												cache.getPause().setVisibility(View.GONE);
												cache.getShowProgress().setVisibility(View.GONE);
											}
										}
									}

								});
								messageHandler.sendMessage(msg);
							}

						});
						GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());
					}

				}.start();
			}
		}).setInputData(appListItemData));
		// Launches the installed app by package name on a new thread.
		viewCache.getStartBtn().setOnClickListener((new View.OnClickListener() {
			private AppListItemData appData;

			public View.OnClickListener setInputData(AppListItemData data) {
				this.appData = data;
				return this;
			}

			@Override
			public void onClick(View v) {
				LogUtil.debug("Start Btn click");
				new Thread() {
					public void run() {
						ApkUtil.runApp(appData.getPackageName());
					}
				}.start();

			}
		}).setInputData(appListItemData));
		// The tag was set from this item's id earlier in this call. The chain below therefore lays
		// out the row from the state in memory before any background result arrives.
		String tag = (String) viewCache.getDownloadBox().getTag();
		if (tag.equals("DownloadBox" + appListItemData.getId())) {
			if (appListItemData.getPackageName() != null) {
				// An installed package with state 0 shows only the installed view. This package
				// lookup runs on the UI thread, and the worker below repeats it.
				if (PackageTool.getInstalledAppInfoByPackageName(getContext(), appListItemData.getPackageName()) != null && appListItemData.getState() == 0) {
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getDownloadBtn().setVisibility(View.GONE);
					viewCache.getDowningView().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.GONE);
					viewCache.getInstalledView().setVisibility(View.VISIBLE);
					viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getzantingView().setVisibility(View.GONE);
					viewCache.getWaiting().setVisibility(View.GONE);
					viewCache.getPause().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
				} else if (appListItemData.getState() == 7) { // 正在安装状态
					viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
					viewCache.getDownloadBtn().setVisibility(View.GONE);
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getDowningView().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.GONE);
					viewCache.getzantingView().setVisibility(View.GONE);
					viewCache.getInstalledView().setVisibility(View.GONE);
					viewCache.getWaiting().setVisibility(View.GONE);
					viewCache.getPause().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
				} else if (appListItemData.getState() == 6) { // 有升级包 可操作状态
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getDownloadBtn().setVisibility(View.GONE);
					viewCache.getDowningView().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
					viewCache.getInstalledView().setVisibility(View.GONE);
					viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getzantingView().setVisibility(View.GONE);
					viewCache.getWaiting().setVisibility(View.GONE);
					viewCache.getPause().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
				} else if (appListItemData.getState() == 4) { // 已下载未安装 可操作状态
					viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
					viewCache.getPause().setVisibility(View.GONE);
					viewCache.getDownloadBtn().setVisibility(View.GONE);
					viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getDowningView().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.GONE);
					viewCache.getzantingView().setVisibility(View.GONE);
					viewCache.getInstalledView().setVisibility(View.GONE);
					viewCache.getWaiting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
				} else if (appListItemData.getState() == 2) { // 暂停中 可操作状态
					viewCache.getzantingView().setVisibility(View.VISIBLE);
					viewCache.getPause().setVisibility(View.GONE);
					viewCache.getDownloadBtn().setVisibility(View.GONE);
					viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getDowningView().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.GONE);
					viewCache.getInstalledView().setVisibility(View.GONE);
					viewCache.getWaiting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.VISIBLE);
					viewCache.getnumProgress().setReachedBarColor(0xffe74c3c);
					viewCache.getnumProgress().setProgressTextColor(0xffe74c3c);
				} else if (appListItemData.getState() == 1) {
					Map<Integer, FileDownloader> fileDownloaderMap = DownloadMessionManager.fileDownloaderMap;
					// getProcess is cast to int, so 42.9 becomes 42.
					viewCache.getDowningView().setProgress((int) appListItemData.getProcess()); // 进度条
					viewCache.getDownloadBtn().setVisibility(View.GONE);
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.GONE);
					viewCache.getInstalledView().setVisibility(View.GONE);
					viewCache.getzantingView().setVisibility(View.GONE);
					viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getnumProgress().setReachedBarColor(0xff70a800);
					viewCache.getnumProgress().setProgressTextColor(0xff70a800);
					if (fileDownloaderMap.get(appListItemData.getId()) != null) {
						if (fileDownloaderMap.get(appListItemData.getId()).downloadSize != 0) {
							viewCache.getDowningView().setVisibility(View.GONE);
							viewCache.getPause().setVisibility(View.VISIBLE);
							viewCache.getShowProgress().setVisibility(View.VISIBLE);
							viewCache.getWaiting().setVisibility(View.GONE);
						} else {
							viewCache.getDowningView().setVisibility(View.GONE);
							viewCache.getWaiting().setVisibility(View.VISIBLE);
							viewCache.getShowProgress().setVisibility(View.VISIBLE);
						}
					} else {
						viewCache.getPause().setVisibility(View.GONE);
						viewCache.getDowningView().setVisibility(View.GONE);
						viewCache.getWaiting().setVisibility(View.VISIBLE);
						viewCache.getShowProgress().setVisibility(View.VISIBLE);
					}

				} else if (appListItemData.getState() == 99) {
					viewCache.getDownloadBtn().setVisibility(View.GONE);
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getDowningView().setVisibility(View.GONE);
					viewCache.getPause().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.GONE);
					viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getInstalledView().setVisibility(View.GONE);
					viewCache.getzantingView().setVisibility(View.GONE);
					viewCache.getWaiting().setVisibility(View.VISIBLE);
					viewCache.getShowProgress().setVisibility(View.VISIBLE);
					viewCache.getShowProgress().setVisibility(View.VISIBLE);
					viewCache.getnumProgress().setReachedBarColor(0xffffc73b);
					viewCache.getnumProgress().setProgressTextColor(0xffffc73b);
				} else {
					viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
					viewCache.getPause().setVisibility(View.GONE);
					viewCache.getDownloadInstallView().setVisibility(View.GONE);
					viewCache.getDowningView().setVisibility(View.GONE);
					viewCache.getUpdateBtn().setVisibility(View.GONE);
					viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getInstalledView().setVisibility(View.GONE);
					viewCache.getzantingView().setVisibility(View.GONE);
					viewCache.getWaiting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
				}
			} else {
				viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
				viewCache.getPause().setVisibility(View.GONE);
				viewCache.getDownloadInstallView().setVisibility(View.GONE);
				viewCache.getDowningView().setVisibility(View.GONE);
				viewCache.getUpdateBtn().setVisibility(View.GONE);
				viewCache.getAnzhuangzhong().setVisibility(View.GONE);
				viewCache.getInstalledView().setVisibility(View.GONE);
				viewCache.getzantingView().setVisibility(View.GONE);
				viewCache.getWaiting().setVisibility(View.GONE);
				viewCache.getShowProgress().setVisibility(View.GONE);
			}
		} else {
			// Reached only when the tag differs from the value set from the same id earlier in
			// this call.
			viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
			viewCache.getPause().setVisibility(View.GONE);
			viewCache.getDownloadInstallView().setVisibility(View.GONE);
			viewCache.getDowningView().setVisibility(View.GONE);
			viewCache.getUpdateBtn().setVisibility(View.GONE);
			viewCache.getAnzhuangzhong().setVisibility(View.GONE);
			viewCache.getInstalledView().setVisibility(View.GONE);
			viewCache.getzantingView().setVisibility(View.GONE);
			viewCache.getWaiting().setVisibility(View.GONE);
			viewCache.getShowProgress().setVisibility(View.GONE);
		}

		// 后台查询安装与下载记录，再回到主线程刷新按钮状态
		new Thread() {
			AppListItemData appData;
			ViewCache viewCache;
			ArrayAdapter<AppListItemData> adapter;

			public Thread setData(AppListItemData appData, final ViewCache viewCache, ArrayAdapter<AppListItemData> adapter) {
				this.appData = appData;
				this.viewCache = viewCache;
				this.adapter = adapter;
				return this;
			}

			@Override
			public void run() {
				// Raises this worker to THREAD_PRIORITY_DISPLAY, above the default priority.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
				// Three lookups run on this worker: the installed package, the downloaded-file
				// record and the download mission record for the item id. Any of them may be null,
				// and the branches below cover each combination.
				final PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getContext(), appData.getPackageName());
				final AppData donefile = downFileService.getDownloadedData(appData.getId());
				final DownMissonData downMissonData = downFileService.getDownMissonData(appData.getId());

				// An installed package older than the item takes the update path. For example,
				// installed versionCode 10 with item verionCode 12 lands here.
				if (appPackInfo != null && appPackInfo.versionCode < appData.getVerionCode()) {
					// A downloaded record is checked before a mission record, so it wins when both
					// exist.
					if (donefile != null) {
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {

							@Override
							public void exec() {
								// The tag is read again when the mission runs, because the row may
								// have been rebound to another item while the worker ran.
								String tag = (String) viewCache.getDownloadBox().getTag();
								if (tag.equals("DownloadBox" + appData.getId())) {
									// Record state 3 moves the item to state 7 and shows
									// anzhuangzhong. Any other record state moves it to 4 and
									// shows the install view.
									if (donefile.getState() == 3) { // 正在安装中的状态
										appData.setState(7); // 正在安装状态
										viewCache.getDownloadBtn().setVisibility(View.GONE);
										viewCache.getDowningView().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
										viewCache.getPause().setVisibility(View.GONE);
										viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
									} else {
										appData.setState(4); // 已下载未安装
										viewCache.getDownloadBtn().setVisibility(View.GONE);
										viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
										viewCache.getPause().setVisibility(View.GONE);
										viewCache.getDowningView().setVisibility(View.GONE);
										// 修改操作按钮为安装
									}
								}
							}

						};
						messageHandler.sendMessage(msg);
					} else if (downMissonData != null) {
						Message msg = new Message();
						msg.obj = (new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if (tag.equals("DownloadBox" + appData.getId())) {
									viewCache.getDownloadBtn().setVisibility(View.GONE);
									appData.setState(downMissonData.getState());
									viewCache.getWaiting().setVisibility(View.VISIBLE);
									// The byte count comes from DownLoadingAdapter.sizeMap when
									// present. Otherwise getSizeforInt rebuilds it from the
									// download log on another thread and applies it later.
									if (DownLoadingAdapter.sizeMap.get(downMissonData.getAppId()) != null) {
										long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
										// The byte count is divided as a double and rounded to two
										// decimals. For example, 5,767,168 bytes gives 5.50.
										double downloadedMb = new BigDecimal(lastsize / 1024.0 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
										// The percentage is megabytes divided by getSize times
										// 100, truncated: 5.50 of 22 gives 25. A zero result shows
										// as 1. A getSize of 0 makes the double division infinite
										// or NaN, which the int cast turns into Integer.MAX_VALUE
										// or 0.
										int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);
										viewCache.getnumProgress().setTotalsize(downloadedMb);
										if (progressint == 0) {
											viewCache.getnumProgress().setProgress(1);
										} else {
											viewCache.getnumProgress().setProgress(progressint); // 更改进度
										}

									} else {
										getSizeforInt(downMissonData, viewCache, getContext());
									}
									// A paused mission shows zanting and the progress bar in
									// 0xffe74c3c.
									if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
										viewCache.getzantingView().setVisibility(View.VISIBLE);
										viewCache.getShowProgress().setVisibility(View.VISIBLE);
										viewCache.getPause().setVisibility(View.GONE);
										viewCache.getDowningView().setVisibility(View.GONE);
										viewCache.getWaiting().setVisibility(View.GONE);
										viewCache.getnumProgress().setReachedBarColor(0xffe74c3c);
										viewCache.getnumProgress().setProgressTextColor(0xffe74c3c);
									} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
										if (DownloadMessionManager.fileDownloaderMap.get(appData.getId()) != null) {
											viewCache.getDownloadBtn().setVisibility(View.GONE);
											viewCache.getDownloadInstallView().setVisibility(View.GONE);
											viewCache.getAnzhuangzhong().setVisibility(View.GONE);
											viewCache.getWaiting().setVisibility(View.VISIBLE);
											viewCache.getPause().setVisibility(View.GONE);
											appData.setState(99);
											viewCache.getnumProgress().setReachedBarColor(0xffffc73b);
											viewCache.getnumProgress().setProgressTextColor(0xffffc73b);
										} else {
											viewCache.getDownloadBtn().setVisibility(View.GONE);
											viewCache.getDownloadInstallView().setVisibility(View.GONE);
											viewCache.getAnzhuangzhong().setVisibility(View.GONE);
											viewCache.getWaiting().setVisibility(View.GONE);
											viewCache.getzantingView().setVisibility(View.VISIBLE);
											viewCache.getPause().setVisibility(View.GONE);
										}
									} else {
										// Any other mission state is treated as running: the color
										// is 0xff70a800, the pause view shows once bytes have
										// arrived, and the item ends in state 1.
										viewCache.getzantingView().setVisibility(View.GONE);
										viewCache.getnumProgress().setReachedBarColor(0xff70a800);
										viewCache.getnumProgress().setProgressTextColor(0xff70a800);
										if (DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()) != null) {
											if (DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize > 0) {
												viewCache.getDowningView().setVisibility(View.GONE);
												viewCache.getPause().setVisibility(View.VISIBLE);
												viewCache.getShowProgress().setVisibility(View.VISIBLE);
												viewCache.getWaiting().setVisibility(View.GONE);
											} else {
												viewCache.getWaiting().setVisibility(View.VISIBLE);
												viewCache.getDowningView().setVisibility(View.GONE);
												viewCache.getShowProgress().setVisibility(View.GONE);
												viewCache.getPause().setVisibility(View.GONE);
											}
										} else {
											viewCache.getWaiting().setVisibility(View.VISIBLE);
											viewCache.getDowningView().setVisibility(View.GONE);
											viewCache.getShowProgress().setVisibility(View.GONE);
											viewCache.getPause().setVisibility(View.GONE);
										}
										initCustomProgress(viewCache, appData, activity);
										appData.setState(1);
									}
								}
							}

						});
						messageHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.obj = (new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if (tag.equals("DownloadBox" + appData.getId())) {
									// Installed, older than the item, and with no record at all:
									// the item gets state 6 and the update button.
									appData.setState(6);
									viewCache.getDownloadBtn().setVisibility(View.GONE);
									viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
									viewCache.getzantingView().setVisibility(View.GONE);
									viewCache.getWaiting().setVisibility(View.GONE);
								}
							}

						});
						messageHandler.sendMessage(msg);
					}
				} else if (appPackInfo != null && appPackInfo.versionCode >= appData.getVerionCode()) {
					// The installed package is at the item's verionCode or newer.
					Message msg = new Message();
					msg.obj = (new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							// An existing downloaded record is updated by package name on the UI
							// thread, before the tag check and whether or not the tag still
							// matches.
							if (donefile != null) {
								DownFileDao df = DownFileDao.getInstance(activity);
								df.updateDownloadedState(appData.getPackageName());
							}
							String tag = (String) viewCache.getDownloadBox().getTag();
							if (tag.equals("DownloadBox" + appData.getId())) {
								viewCache.getDownloadBtn().setVisibility(View.GONE);
								viewCache.getInstalledView().setVisibility(View.VISIBLE);
								viewCache.getzantingView().setVisibility(View.GONE);
								viewCache.getAnzhuangzhong().setVisibility(View.GONE);
								viewCache.getDownloadInstallView().setVisibility(View.GONE);
								viewCache.getShowProgress().setVisibility(View.GONE);
								viewCache.getDowningView().setVisibility(View.GONE);
								viewCache.getPause().setVisibility(View.GONE);
								viewCache.getUpdateBtn().setVisibility(View.GONE);
								viewCache.getzantingView().setVisibility(View.GONE);
							}
						}

					});
					messageHandler.sendMessage(msg);
				} else if (appPackInfo == null) {
					// The package is not installed and a downloaded record exists.
					if (donefile != null) {
						// The recorded APK path is checked on the worker. A missing file deletes
						// the record, sets state 0, resets the row to download and returns, so no
						// install listener is attached.
						final File tmpFile = new File(donefile.getApkPath());
						if (!tmpFile.exists()) {
							DownFileDao df = DownFileDao.getInstance(activity);
							df.deleteDownInstall(appData.getId());
							appData.setState(0); // 数据库清除和状态改变
							Message msg = new Message();
							msg.obj = (new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									String tag = (String) viewCache.getDownloadBox().getTag();
									if (tag.equals("DownloadBox" + appData.getId())) {
										viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
										viewCache.getDownloadInstallView().setVisibility(View.GONE);
										viewCache.getDowningView().setVisibility(View.GONE);
										viewCache.getUpdateBtn().setVisibility(View.GONE);
										viewCache.getPause().setVisibility(View.GONE);
										viewCache.getInstalledView().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
										viewCache.getzantingView().setVisibility(View.GONE);
										viewCache.getAnzhuangzhong().setVisibility(View.GONE);
										viewCache.getWaiting().setVisibility(View.GONE);
									}
								}

							});
							messageHandler.sendMessage(msg);
							return;
						}
						// This mission is sent only when the APK file still exists.
						Message msg = new Message();
						msg.obj = (new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if (tag.equals("DownloadBox" + appData.getId())) {
									// Uses the same mapping as the update path: record state 3
									// gives state 7, and anything else gives state 4.
									if (donefile.getState() == 3) {
										appData.setState(7);
										viewCache.getDownloadBtn().setVisibility(View.GONE);
										viewCache.getDownloadInstallView().setVisibility(View.GONE);
										viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
										viewCache.getWaiting().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
									} else {
										appData.setState(4);
										viewCache.getDownloadBtn().setVisibility(View.GONE);
										viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
										viewCache.getWaiting().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
									}
								}
							}

						});
						messageHandler.sendMessage(msg);
						// Sent after the state mission, this mission attaches the install click
						// listener to the holder's install view.
						Message installClickMsg = new Message();
						installClickMsg.obj = new MessageHandler.HandlerMission() {

							@Override
							public void exec() {
								// setData fixes the APK path when the listener is attached. The
								// click uses that path, not the record's current one.
								viewCache.getDownloadInstallView().setOnClickListener(new View.OnClickListener() {
									String apkPath;

									public View.OnClickListener setData(String apkPath) {
										LogUtil.debug("apkPath: " + apkPath);
										this.apkPath = apkPath;
										return this;
									}

									@Override
									public void onClick(View v) {
										// The file is checked again at click time, because it may
										// have been removed after the bind. In that case the click
										// resets the record and the row as the worker does.
										File tmpPath = new File(apkPath);
										if (!tmpPath.exists()) {
											DownFileDao df = DownFileDao.getInstance(activity);
											df.deleteDownInstall(appData.getId());
											appData.setState(0); // 数据库清除和状态改变
											Message msg = new Message();
											msg.obj = (new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													String tag = (String) viewCache.getDownloadBox().getTag();
													if (tag.equals("DownloadBox" + appData.getId())) {
														viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
														viewCache.getDownloadInstallView().setVisibility(View.GONE);
														viewCache.getDowningView().setVisibility(View.GONE);
														viewCache.getPause().setVisibility(View.GONE);
														viewCache.getUpdateBtn().setVisibility(View.GONE);
														viewCache.getInstalledView().setVisibility(View.GONE);
														viewCache.getzantingView().setVisibility(View.GONE);
														viewCache.getAnzhuangzhong().setVisibility(View.GONE);
														viewCache.getWaiting().setVisibility(View.GONE);
														viewCache.getShowProgress().setVisibility(View.GONE);
													}
												}

											});
											messageHandler.sendMessage(msg);
											return;
										}

										// With external storage mounted and an empty install
										// preference, installSilent runs on a new thread with the
										// path, package name, record and adapter. Otherwise,
										// including when storage is not mounted, ApkUtil.install
										// is called directly.
										if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
											if (sp.getString("install", "").equals("")) {
												new Thread(new Runnable() {

													@Override
													public void run() {
														PackageUtils.installSilent(MainApplication.gApp, apkPath,appListItemData.getPackageName(),donefile,adapter,null);
													}
												}).start();
											} else {
												ApkUtil.install(apkPath);
											}
										} else {
											ApkUtil.install(apkPath);
										}

									}
								}.setData(donefile.getApkPath()));
							}
						};
						messageHandler.sendMessage(installClickMsg);


					} else if (downMissonData != null) {
						// Not installed, with a mission record: handled as in the update path,
						// except that a WAITING mission always shows the waiting view and the
						// 0xffffc73b progress bar, whether or not a FileDownloader exists.
						Message msg = new Message();
						msg.obj = (new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if (tag.equals("DownloadBox" + appData.getId())) {
									appData.setState(downMissonData.getState());
									viewCache.getWaiting().setVisibility(View.VISIBLE);
									if (DownLoadingAdapter.sizeMap.get(downMissonData.getAppId()) != null) {
										long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
										// This uses the same megabyte conversion as the
										// update path: 5,767,168 bytes becomes 5.50.
										double downloadedMb = new BigDecimal(lastsize / 1024.0 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
										int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);
										viewCache.getnumProgress().setTotalsize(downloadedMb);
										if (progressint == 0) {
											viewCache.getnumProgress().setProgress(1);
										} else {
											viewCache.getnumProgress().setProgress(progressint); // 更改进度
										}

									} else {
										getSizeforInt(downMissonData, viewCache, getContext());
									}
									if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
										viewCache.getDownloadBtn().setVisibility(View.GONE);
										viewCache.getzantingView().setVisibility(View.VISIBLE);
										viewCache.getPause().setVisibility(View.GONE);
										viewCache.getDowningView().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.VISIBLE);
										viewCache.getWaiting().setVisibility(View.GONE);
										viewCache.getnumProgress().setReachedBarColor(0xffe74c3c);
										viewCache.getnumProgress().setProgressTextColor(0xffe74c3c);
									} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
										viewCache.getDownloadBtn().setVisibility(View.GONE);
										viewCache.getDownloadInstallView().setVisibility(View.GONE);
										viewCache.getAnzhuangzhong().setVisibility(View.GONE);
										viewCache.getWaiting().setVisibility(View.VISIBLE);
										viewCache.getShowProgress().setVisibility(View.VISIBLE);
										viewCache.getnumProgress().setReachedBarColor(0xffffc73b);
										viewCache.getnumProgress().setProgressTextColor(0xffffc73b);
									} else {
										viewCache.getzantingView().setVisibility(View.GONE);
										viewCache.getnumProgress().setReachedBarColor(0xff70a800);
										viewCache.getnumProgress().setProgressTextColor(0xff70a800);
										if (DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()) != null) {
											if (DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize > 0) {
												viewCache.getDowningView().setVisibility(View.GONE);
												viewCache.getShowProgress().setVisibility(View.VISIBLE);
												viewCache.getPause().setVisibility(View.VISIBLE);
												viewCache.getWaiting().setVisibility(View.GONE);
											} else {
												viewCache.getWaiting().setVisibility(View.VISIBLE);
												viewCache.getDowningView().setVisibility(View.GONE);
												viewCache.getShowProgress().setVisibility(View.VISIBLE);
												viewCache.getPause().setVisibility(View.GONE);
											}
										} else {
											viewCache.getWaiting().setVisibility(View.VISIBLE);
											viewCache.getDowningView().setVisibility(View.GONE);
											viewCache.getShowProgress().setVisibility(View.GONE);
											viewCache.getPause().setVisibility(View.GONE);
										}
										initCustomProgress(viewCache, appData, activity);
										appData.setState(1);
									}

								}
							}

						});
						messageHandler.sendMessage(msg);
					} else {
						// Not installed and with no record: state 0 is set when the mission runs,
						// even if the tag no longer matches, and the row offers only the download
						// button.
						Message msg = new Message();
						msg.obj = (new MessageHandler.HandlerMission() {

							@Override
							public void exec() {
								appData.setState(0);
								String tag = (String) viewCache.getDownloadBox().getTag();
								if (tag.equals("DownloadBox" + appData.getId())) {
									viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
									viewCache.getDownloadInstallView().setVisibility(View.GONE);
									viewCache.getDowningView().setVisibility(View.GONE);
									viewCache.getPause().setVisibility(View.GONE);
									viewCache.getUpdateBtn().setVisibility(View.GONE);
									viewCache.getInstalledView().setVisibility(View.GONE);
									viewCache.getzantingView().setVisibility(View.GONE);
									viewCache.getAnzhuangzhong().setVisibility(View.GONE);
									viewCache.getWaiting().setVisibility(View.GONE);
									viewCache.getShowProgress().setVisibility(View.GONE);
								}
							}

						});
						messageHandler.sendMessage(msg);
					}
				}
			}

		}.setData(appListItemData, viewCache, this).start();
		// Registers the item id with the list view and this adapter on every bind, after the
		// worker has started.
		DownloadObjMap.putItem(appListItemData.getId(), listView, this);
		return convertView;
	}

	final void initCustomProgress(ViewCache viewCache, final AppListItemData appListItemData, final Context context) {
	}

	/**
	 * Rebuilds a mission's progress from the logged per-thread byte counts and applies it to the
	 * given row on the main looper, if the row still carries the tag it had at the call.
	 */
	final void getSizeforInt(final DownMissonData downMissonData, final ViewCache viewcache, final Context context) {
		// Read on the calling thread before the worker starts. A row rebound in between fails the
		// equality check inside exec.
		final Object rowTag = viewcache.getDownloadBox().getTag();
		new Thread(new Runnable() {
			// Accumulated on the worker and read later by the posted mission. It stays 0 when the
			// log has no usable entries.
			long download = 0;

			@Override
			public void run() {
				FileService fileService = new FileService(context);
				// The log is looked up by the download URL built from the mission id and token.
				// Its entries are read under integer keys that start at 1.
				Map<Integer, Long> logdata = fileService.getData(DownloadUtil.getDowmloadUrl(downMissonData.getId(), downMissonData.getToken()));
				// Entries are copied into a ConcurrentHashMap, and an empty log leaves it empty.
				Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
				if (logdata.size() > 0) {
					for (Map.Entry<Integer, Long> entry : logdata.entrySet()) {
						data.put(entry.getKey(), entry.getValue());
					}
				}
				// Only a log of exactly 5 entries (keys 1 to 5) or exactly 1 entry (key 1) is
				// summed. For example, 2,097,152 in each of 5 entries gives 10,485,760. Any other
				// count leaves download at 0, which shows as progress 1.
				if (data.size() == 5) {
					for (int i = 0; i < 5; i++) {
						download += data.get(i + 1);
					}
				} else if (data.size() == 1) {
					for (int i = 0; i < 1; i++) {
						download += data.get(i + 1);
					}
				}
				// Message.obtain takes a message from the platform pool instead of allocating a
				// new one as the other senders do.
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {

					@Override
					public void exec() {
						if (!rowTag.equals(viewcache.getDownloadBox().getTag())) return;
						// Megabytes to two decimals: 10,485,760 bytes gives 10.00. For a
						// size of 40 that is 25.
						double downloadedMb = new BigDecimal(download / 1024.0 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);
						viewcache.getnumProgress().setTotalsize(downloadedMb);
						if (progressint == 0) {
							viewcache.getnumProgress().setProgress(1);
						} else {
							viewcache.getnumProgress().setProgress(progressint); // 更改进度
						}
					}

				};
				// The mission runs on the main looper, where the tag comparison and the progress
				// update happen together.
				messageHandler.sendMessage(message);
			}
		}).start();
	}
}
