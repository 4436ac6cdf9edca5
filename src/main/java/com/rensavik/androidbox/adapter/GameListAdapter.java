/*
 * Binds each game entry to a list row and drives that row's download, pause, resume, update,
 * install and launch buttons. getView fills in the name, size, type, rank badge and icon, and
 * attaches click listeners that start or stop download missions on worker threads. It then picks
 * the visible buttons from the item's cached state. It also starts a refresh thread that checks
 * the installed package, the downloaded record and the download mission, and posts one UI mission
 * that corrects both the item's state and the row. Every deferred UI change first finds or
 * rechecks the row through its "DownloadBox"+id tag, so a row recycled for another item is left
 * alone.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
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

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameListAdapter  extends ArrayAdapter<AppListItemData> {
	
	/**不需要显示榜单序号的单列游戏数据列表*/
	public static final int SEARCH_GAME_LIST_NUMBER = 1;
	/**需要显示榜单序号的多列游戏数据列表*/
	public static final int TAB_GAME_LIST_NUMBER = 0;
	/**
	 * Item most recently bound by getView. Each call overwrites it, so listeners and threads take
	 * their own reference through setInputData or setData rather than reading this field when they
	 * run later.
	 */
	AppListItemData appListItemData;
	private Context activity;
	/**
	 * List that owns these rows. Deferred handlers search it by tag to reach the row for an item
	 * id, because the row that was clicked may have been recycled by the time they run.
	 */
	private final ListView listView;
	private final RequestQueue mQueue;
	/**
	 * Only the value SEARCH_GAME_LIST_NUMBER hides the rank number. Every other value, including
	 * TAB_GAME_LIST_NUMBER, shows it.
	 */
	private final int currentPageType;
	/**
	 * Volley image loader that sends requests to the application's shared queue and uses
	 * BitmapCache as its memory cache. It is only used on API levels above HONEYCOMB_MR2.
	 */
	private final ImageLoader imageLoader;
	/**
	 * Static and created when the class is first loaded, so MainApplication.gApp must already be
	 * set before this class is touched. Its "install" string chooses between installSilent and
	 * ApkUtil.install when the install button is tapped.
	 */
	public static SharedPreferences sp = MainApplication.gApp.getSharedPreferences("phoneassist",Context.MODE_PRIVATE);
	/**
	 * Database access for downloaded records and download missions. The refresh thread reads both
	 * of them by item id.
	 */
	final DownFileDao downFileService;
	/**
	 * Bound to the main looper. Worker threads wrap UI changes in a HandlerMission, place it in
	 * Message.obj and send it here, so the changes are handled on the main looper's thread rather
	 * than on the worker.
	 */
	final MessageHandler messageHandler;
	
	/**
	 * Stores the list and the page type, takes the shared Volley queue and the DAO singleton, and
	 * registers the row click listener. Field initializers run right after super, so listener is
	 * already assigned when it is passed to the list here.
	 */
	public GameListAdapter(Activity activity, List<AppListItemData> objects,
			final ListView listView,int currentPageType) {
		super(activity,0, objects);
		this.activity = activity;
		this.listView = listView;
		this.currentPageType = currentPageType;
		this.mQueue = MainApplication.queue;
		downFileService = DownFileDao.getInstance(activity);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		imageLoader = new ImageLoader(mQueue,new BitmapCache());
		listView.setOnItemClickListener(listener);
		
	}

	/**
	 * Builds or reuses a row, fills its fixed fields, wires its buttons, and applies a first
	 * button layout from the item's cached state. It then starts a thread that reconciles that
	 * layout with the installed package and the stored download data, so corrections can arrive
	 * after this method has returned.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		appListItemData = getItem(position);
		final int appId = appListItemData.getId();
		// The constructor accepts an Activity, and this cast relies on it, since the inflater and
		// resources come from the Activity.
		final Activity activity = (Activity) getContext();
		final GameListViewCache viewCache;
		// A new row gets a GameListViewCache stored in its tag, and a recycled row reuses it. That
		// is why each state branch below sets the visibility of every button: a previous item may
		// have left any of them visible.
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.online_game_item,null);
			viewCache = new GameListViewCache(view);
			view.setTag(viewCache);
			viewCache.getDownloadBox();
			viewCache.getBtnDownLoad();
			viewCache.getBtnInstall();
			viewCache.getBtnPause();
			viewCache.getBtnStart();
			viewCache.getBtnUpdate();
			viewCache.getProgress();
			viewCache.getBtnInstalling();
			viewCache.getBtnWait();
			viewCache.getShowProgress();
			viewCache.getBtnZanting();
		} else {
			viewCache = (GameListViewCache) view.getTag();
		}
		
		//判断当前页面需显示出序号还是隐藏序号
		if(GameListAdapter.SEARCH_GAME_LIST_NUMBER != currentPageType){
			//多列游戏列表需要显示序号
			viewCache.getRankNumber().setText(""+(position+1));
			// Rank badge by position, shown as position plus one. Position 0 shows "1" on the
			// crown drawable, positions 1 and 2 each get their own style, and from position 3
			// (shown as "4") onward the shared style is used. Search pages hide the number
			// instead.
			if(position == 0){
				viewCache.getRankNumber().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.icon_crown));
			}else if(position == 1){
				viewCache.getRankNumber().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.style_rank_number_2));
			}else if(position == 2){
				viewCache.getRankNumber().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.style_rank_number_3));
			}else{
				viewCache.getRankNumber().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.style_rank_number_other));
			}
			viewCache.getRankNumber().setTextColor(activity.getResources().getColor(R.color.white));
		}else {
			//单列游戏列表不显示榜单序号
			viewCache.getRankNumber().setVisibility(View.GONE);
		}
		//icon
		String imageUrl = appListItemData.getImageUrl();
		// The icon view is tagged with the item id so the Volley callbacks below can tell whether
		// the row still shows the item whose image they carry.
		final ImageView imageView = viewCache.getImgGameItemIcon();
		imageView.setTag(appId);
		// API levels above HONEYCOMB_MR2 load icons through Volley, and older ones use a new
		// ShutterbugManager for each bind. A null URL shows the default image on either path.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			if(imageUrl!=null){
				// Stock Volley listener that shows default_image while loading or on error, and
				// the bitmap once it arrives. It is only reached through the id check in the
				// wrapper below.
				final ImageListener iconListener = ImageLoader.getImageListener(imageView,  
						R.drawable.default_image, R.drawable.default_image); 
				imageLoader.get(imageUrl, new ImageListener(){
					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						// Example: a row bound to id 5 and then rebound to id 9 before the image
						// arrives has icon tag 9. The id-5 response fails this check and never
						// replaces the id-9 icon.
						if(Integer.valueOf(appId).equals(imageView.getTag())){
							iconListener.onResponse(response, isImmediate);
						}
					}
					@Override
					public void onErrorResponse(VolleyError error) {
						if(Integer.valueOf(appId).equals(imageView.getTag())){
							iconListener.onErrorResponse(error);
						}
					}
				});
			}else{
				imageView.setImageResource(R.drawable.default_image);
			}
		}else{
			if(imageUrl!=null){
				ShutterbugManager shutter = new ShutterbugManager(activity);
				shutter.download(imageUrl, imageView);
			}else{
				imageView.setImageResource(R.drawable.default_image);
			}
		}
		
		//name
		viewCache.getGameName().setText(appListItemData.getName());
		
		//size
		viewCache.getGameSize().setText(appListItemData.getSize()+"M");
		
		//type
		viewCache.getGameType().setText(appListItemData.getTypename());
		
		//set DownLoadbox tag
		viewCache.getDownloadBox().setTag("DownloadBox" +appListItemData.getId());
		// These tags identify the row's download box and number progress by item id. Click
		// handlers and refresh missions find the views with findViewWithTag and skip the change
		// when the tag no longer matches. The bar is then reset to 1 before the state branches set
		// real progress.
		viewCache.getShowProgress().setTag("numprogress" +appListItemData.getId());
		viewCache.getnumProgress().setProgress(1);
		// Each listener captures the item through setInputData at bind time, because the shared
		// appListItemData field changes on every getView call.
		viewCache.getBtnDownLoad().setOnClickListener(new OnClickListener(){
			private AppListItemData appData;
			public OnClickListener setInputData(AppListItemData data){
				this.appData = data;
				return this;
			}
			
			@Override
			public void onClick(View v) {
				//download Button
				if(NetTool.isConnecting(activity)){
					// The connection is checked before the thread starts, and a missing connection
					// only shows a toast. On the worker, the statistics call with the item's id
					// and token runs after startNewDownloadMession returns.
					new Thread(){
						@Override
						public void run() {
							//运行下载任务计划表
							DownloadMessionManager.startNewDownloadMession(appData,getContext(),new StateListen() {
								
								public void state(final String option) {
									
									// The state callback may arrive off the UI thread, so the row
									// change is wrapped as a mission and sent to the main-looper
									// handler.
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
											
											// The row is looked up again when the mission runs. If
											// no view in the list carries this item's tag, for
											// example because it has scrolled away, nothing is
											// changed.
											View view = listView.findViewWithTag("DownloadBox"+appData.getId());
											if(view!=null){
												// The "等待中" (waiting) answer shows the wait button,
												// marks the item with state 99 and shows the
												// progress in the waiting color. Any other answer
												// shows the too-many-tasks toast and leaves only the
												// download button visible.
												if(option.equals("等待中")){
													view.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
													view.findViewById(R.id.online_game_download_btn).setVisibility(View.GONE);
													appData.setState(99);
													viewCache.getShowProgress().setVisibility(View.VISIBLE);
													viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B);
													viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
												}else{
													Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
													viewCache.getBtnDownLoad().setVisibility(View.VISIBLE);
													
													viewCache.getBtnInstall().setVisibility(View.GONE);
													viewCache.getProgress().setVisibility(View.GONE);
													viewCache.getBtnUpdate().setVisibility(View.GONE);
													viewCache.getBtnInstalling().setVisibility(View.GONE);
													viewCache.getBtnStart().setVisibility(View.GONE);
													viewCache.getBtnPause().setVisibility(View.GONE);
													viewCache.getBtnWait().setVisibility(View.GONE);
													viewCache.getShowProgress().setVisibility(View.GONE);
													viewCache.getBtnZanting().setVisibility(View.GONE);
												}
												
											}
										}
									};
									
									messageHandler.sendMessage(msg);
										
									
								}
							});
							
							GetApkInfoOnPhone.sendTongji(getContext(),""+appData.getId(),appData.getToken());
						}
					}.start();
					
					
				}else{
					Toast.makeText(getContext(), "网络连接已经断开", Toast.LENGTH_SHORT).show();
				}
				
			}
		}.setInputData(appListItemData));//end 下载
		
		// Hides the number progress and this button, shows the pause button, and then stops the
		// mission by item id on a worker thread, so the click returns at once.
		viewCache.getBtnZanting().setOnClickListener(new OnClickListener(){
			private AppListItemData appData;
			public OnClickListener setInputData(AppListItemData data){
				this.appData = data;
				return this;
			}
			
			@Override
			public void onClick(View v) {
				View view = listView.findViewWithTag("DownloadBox"+appData.getId());
				View progressView = listView.findViewWithTag("numprogress"+appData.getId());
				progressView.setVisibility(View.GONE);
				view.findViewById(R.id.download_btn_zanting).setVisibility(View.GONE);
				view.findViewById(R.id.online_game_pause_btn).setVisibility(View.VISIBLE);
				
				new Thread(){
					@Override
					public void run() {
						DownloadMessionManager.stopDownMisson(appData.getId());
					};
				}.start();
			}
		}.setInputData(appListItemData));//end 暂停
		
		// Tapping the progress view also stops the mission. The row switches to the pause button,
		// with the progress, wait and zanting views hidden, before stopDownMisson runs off the UI
		// thread.
		viewCache.getProgress().setOnClickListener(new OnClickListener(){
			private AppListItemData appData;
			public OnClickListener setInputData(AppListItemData data){
				this.appData = data;
				return this;
			}
			
			@Override
			public void onClick(View v){
				//custom progress
				initCustomProgress(viewCache, appData,activity);
				
				View view = listView.findViewWithTag("DownloadBox"+appData.getId());
				view.findViewById(R.id.online_game_pause_btn).setVisibility(View.VISIBLE);
				view.findViewById(R.id.downloading_progress).setVisibility(View.GONE);
				view.findViewById(R.id.download_btn_wait).setVisibility(View.GONE);
				view.findViewById(R.id.download_btn_zanting).setVisibility(View.GONE);
				View progressView = listView.findViewWithTag("numprogress"+appData.getId());
				progressView.setVisibility(View.GONE);
				
				new Thread(){
					@Override
					public void run() {
						DownloadMessionManager.stopDownMisson(appData.getId());
					};
				}.start();
				
			}
		}.setInputData(appListItemData));//end 暂停
		
		// Tapping the pause button resumes the download. It swaps to the wait button at once and
		// then starts a new mission in the same way as the download button. If the callback
		// reports anything other than waiting, the pause button comes back together with the
		// toast.
		viewCache.getBtnPause().setOnClickListener(new OnClickListener(){
			private AppListItemData appData;
			public OnClickListener setInputData(AppListItemData data){
				this.appData = data;
				return this;
			}
			
			@Override
			public void onClick(View v) {
				//pause
				View view = listView.findViewWithTag("DownloadBox"+appData.getId());
				view.findViewById(R.id.online_game_pause_btn).setVisibility(View.GONE);
				view.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
				// Unlike the download button, the layout swap above happens before the network
				// check, so without a connection the row keeps the wait button and only the toast
				// appears.
				if(NetTool.isConnecting(activity)){
					new Thread(){
						@Override
						public void run() {
							
							DownloadMessionManager.startNewDownloadMession(appData,getContext(),new StateListen() {
								public void state(final String option) {
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
											
											View view = listView.findViewWithTag("DownloadBox"+appData.getId());
											if(view!=null){
												if(option.equals("等待中")){
													view.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
													view.findViewById(R.id.online_game_download_btn).setVisibility(View.GONE);
													appData.setState(99);
													viewCache.getShowProgress().setVisibility(View.VISIBLE);
													viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B);
													viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
												}else{
													Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
													viewCache.getBtnDownLoad().setVisibility(View.GONE);
													
													viewCache.getBtnInstall().setVisibility(View.GONE);
													viewCache.getProgress().setVisibility(View.GONE);
													viewCache.getBtnUpdate().setVisibility(View.GONE);
													viewCache.getBtnInstalling().setVisibility(View.GONE);
													viewCache.getBtnStart().setVisibility(View.GONE);
													viewCache.getBtnPause().setVisibility(View.VISIBLE);
													viewCache.getBtnWait().setVisibility(View.GONE);
													viewCache.getShowProgress().setVisibility(View.GONE);
													viewCache.getBtnZanting().setVisibility(View.GONE);
												}
												
											}
										}
									};
									
									messageHandler.sendMessage(msg);
								}
							});
							
							GetApkInfoOnPhone.sendTongji(getContext(),""+appData.getId(),appData.getToken());
						}
					}.start();
				}else{
					Toast.makeText(getContext(), "网络连接已经断开", Toast.LENGTH_SHORT).show();
				}
			}
		}.setInputData(appListItemData));//end 暂停
		
		// Hides the download_btn_gengxin view and starts a mission for the item. On a non-waiting
		// answer the update button is shown again with the toast, and on a waiting answer the row
		// takes the same waiting layout as a fresh download.
		viewCache.getBtnUpdate().setOnClickListener(new OnClickListener(){
			//更新
			private AppListItemData appData;
			public OnClickListener setInputData(AppListItemData data){
				this.appData = data;
				return this;
			}
			
			@Override
			public void onClick(View v) {
				View view = listView.findViewWithTag("DownloadBox"+appData.getId());
				view.findViewById(R.id.download_btn_gengxin).setVisibility(View.GONE);
				if(NetTool.isConnecting(activity)){
					new Thread(){
						@Override
						public void run() {
							DownloadMessionManager.startNewDownloadMession(appData,getContext(),new StateListen() {
								public void state(final String option) {
									
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
											View view = listView.findViewWithTag("DownloadBox"+appData.getId());
											if(view!=null){
												if(option.equals("等待中")){
													view.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
													view.findViewById(R.id.online_game_download_btn).setVisibility(View.GONE);
													appData.setState(99);
													viewCache.getShowProgress().setVisibility(View.VISIBLE);
													viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B);
													viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
												}else{
													Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
													viewCache.getBtnUpdate().setVisibility(View.VISIBLE);
													
													viewCache.getBtnDownLoad().setVisibility(View.GONE);
													viewCache.getBtnInstall().setVisibility(View.GONE);
													viewCache.getProgress().setVisibility(View.GONE);
													viewCache.getBtnUpdate().setVisibility(View.VISIBLE);
													viewCache.getBtnInstalling().setVisibility(View.GONE);
													viewCache.getBtnStart().setVisibility(View.GONE);
													viewCache.getBtnPause().setVisibility(View.GONE);
													viewCache.getBtnWait().setVisibility(View.GONE);
													viewCache.getShowProgress().setVisibility(View.GONE);
													viewCache.getBtnZanting().setVisibility(View.GONE);
												}
												
											}
										}
									};
									
									messageHandler.sendMessage(msg);
								}
							});
							
							GetApkInfoOnPhone.sendTongji(getContext(),""+appData.getId(),appData.getToken());
						}
					}.start();
				}else{
					Toast.makeText(getContext(), "网络连接已经断开", Toast.LENGTH_SHORT).show();
				}
				
			}
		}.setInputData(appListItemData));//end 更新
		
		// Launches the installed app by package name on a worker thread.
		viewCache.getBtnStart().setOnClickListener(new OnClickListener(){
			private AppListItemData appData;
			public OnClickListener setInputData(AppListItemData data){
				this.appData = data;
				return this;
			}
			
			@Override
			public void onClick(View v) {
				LogUtil.debug("Start Btn click");
				new Thread(){
					@Override
					public void run() {
						ApkUtil.runApp(appData.getPackageName());
					}
				}.start();
			}
		}.setInputData(appListItemData));//end 运行
		
		
		
		// First pass from the item's cached state. It is applied immediately so the row shows
		// buttons while the refresh thread is still reading the package manager and the database.
		String tag = (String) viewCache.getDownloadBox().getTag();
		if(tag.equals("DownloadBox" +appListItemData.getId())){
			// A null package name gives only the download button, because the installed package
			// cannot be looked up.
			if(appListItemData.getPackageName() != null){
				PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getContext(),appListItemData.getPackageName());
				// An installed package with state 0 shows the start button. Otherwise the cached
				// state decides: 7 shows installing, 6 shows update, 4 shows install, 2 shows
				// pause with red progress, 1 depends on the live downloader, 99 shows wait, and
				// anything else shows download. Example: an installed item with state 6 still
				// reaches the update branch.
				if(appPackInfo != null && appListItemData.getState() == 0){
					viewCache.getBtnInstall().setVisibility(View.GONE);
					viewCache.getBtnDownLoad().setVisibility(View.GONE);
					viewCache.getProgress().setVisibility(View.GONE);
					viewCache.getBtnUpdate().setVisibility(View.GONE);
					viewCache.getBtnStart().setVisibility(View.VISIBLE);
					viewCache.getBtnInstalling().setVisibility(View.GONE);
					viewCache.getBtnPause().setVisibility(View.GONE);
					viewCache.getBtnWait().setVisibility(View.GONE);
					viewCache.getBtnZanting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
					
				}else if(appListItemData.getState() == 7){
					//系统正在安装游戏 系统仅仅安装游戏是调用安装
					viewCache.getBtnInstall().setVisibility(View.GONE);
					viewCache.getBtnDownLoad().setVisibility(View.GONE);
					viewCache.getProgress().setVisibility(View.GONE);
					viewCache.getBtnUpdate().setVisibility(View.GONE);
					viewCache.getBtnStart().setVisibility(View.GONE);
					viewCache.getBtnInstalling().setVisibility(View.VISIBLE);
					viewCache.getBtnPause().setVisibility(View.GONE);
					viewCache.getBtnWait().setVisibility(View.GONE);
					viewCache.getBtnZanting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
					
				}else if(appListItemData.getState() == 6){
					//需要系统更新游戏
					viewCache.getBtnInstall().setVisibility(View.GONE);
					viewCache.getBtnDownLoad().setVisibility(View.GONE);
					viewCache.getProgress().setVisibility(View.GONE);
					viewCache.getBtnUpdate().setVisibility(View.VISIBLE);
					viewCache.getBtnStart().setVisibility(View.GONE);
					viewCache.getBtnInstalling().setVisibility(View.GONE);
					viewCache.getBtnPause().setVisibility(View.GONE);
					viewCache.getBtnWait().setVisibility(View.GONE);
					viewCache.getBtnZanting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
					
				}else if(appListItemData.getState() == 4){
					viewCache.getBtnInstall().setVisibility(View.VISIBLE);
					viewCache.getBtnDownLoad().setVisibility(View.GONE);
					viewCache.getProgress().setVisibility(View.GONE);
					viewCache.getBtnUpdate().setVisibility(View.GONE);
					viewCache.getBtnStart().setVisibility(View.GONE);
					viewCache.getBtnInstalling().setVisibility(View.GONE);
					viewCache.getBtnPause().setVisibility(View.GONE);
					viewCache.getBtnWait().setVisibility(View.GONE);
					viewCache.getBtnZanting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
				}else if(appListItemData.getState() == 2){ //下载暂停
					viewCache.getBtnWait().setVisibility(View.GONE);
					viewCache.getBtnInstall().setVisibility(View.GONE);
					viewCache.getBtnDownLoad().setVisibility(View.GONE);
					viewCache.getProgress().setVisibility(View.GONE);
					viewCache.getBtnUpdate().setVisibility(View.GONE);
					viewCache.getBtnStart().setVisibility(View.GONE);
					viewCache.getBtnInstalling().setVisibility(View.GONE);
					viewCache.getBtnPause().setVisibility(View.VISIBLE);
					viewCache.getBtnZanting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.VISIBLE);
					//右下角标红色
					viewCache.getnumProgress().setReachedBarColor(0xFFE74C3C);
					viewCache.getnumProgress().setProgressTextColor(0xFFE74C3C);
				}else if(appListItemData.getState() == 1){
					//自建状态 下载中
					viewCache.getBtnInstall().setVisibility(View.GONE);
					viewCache.getBtnDownLoad().setVisibility(View.GONE);
					viewCache.getnumProgress().setProgress((int)appListItemData.getProcess());
					viewCache.getBtnUpdate().setVisibility(View.GONE);
					viewCache.getBtnStart().setVisibility(View.GONE);
					viewCache.getBtnInstalling().setVisibility(View.GONE);
					viewCache.getBtnPause().setVisibility(View.GONE);
					viewCache.getnumProgress().setReachedBarColor(0xFF70A800);
					viewCache.getnumProgress().setProgressTextColor(0xFF70A800);
					// For state 1 the bar first takes the item's stored process value, and then
					// the live downloader decides the buttons. A downloader with a nonzero
					// downloadSize shows the zanting button and progress. A zero count, or no
					// downloader at all, shows the wait button with progress.
					Map<Integer, FileDownloader> fileDownloaderMap = DownloadMessionManager.fileDownloaderMap;
					if(fileDownloaderMap.get(appListItemData.getId()) != null){
						  if(fileDownloaderMap.get(appListItemData.getId()).downloadSize!=0){
							  	viewCache.getProgress().setVisibility(View.GONE);
							  	viewCache.getBtnZanting().setVisibility(View.VISIBLE);
							  	viewCache.getShowProgress().setVisibility(View.VISIBLE);
							  	viewCache.getBtnWait().setVisibility(View.GONE);
						  }else{
							  	viewCache.getProgress().setVisibility(View.GONE);
								viewCache.getBtnWait().setVisibility(View.VISIBLE);
								viewCache.getShowProgress().setVisibility(View.VISIBLE);
						  }
					}else{
						//暂停状态 下载管理器的容器为空 但是下载游戏自建状态为正在下载  但是并没有下载
						viewCache.getBtnZanting().setVisibility(View.GONE);
						viewCache.getProgress().setVisibility(View.GONE);
						viewCache.getBtnWait().setVisibility(View.VISIBLE);
						viewCache.getShowProgress().setVisibility(View.VISIBLE);
					}
					
				}else if(appListItemData.getState() == 99){
					// State 99 is the value the waiting callback sets. It shows only the wait
					// button, with the progress in the waiting color.
					viewCache.getBtnInstall().setVisibility(View.GONE);
					viewCache.getBtnDownLoad().setVisibility(View.GONE);
					viewCache.getProgress().setVisibility(View.GONE);
					viewCache.getBtnUpdate().setVisibility(View.GONE);
					viewCache.getBtnStart().setVisibility(View.GONE);
					viewCache.getBtnInstalling().setVisibility(View.GONE);
					viewCache.getBtnPause().setVisibility(View.GONE);
					viewCache.getBtnWait().setVisibility(View.VISIBLE);
					viewCache.getBtnZanting().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.VISIBLE);
					viewCache.getShowProgress().setVisibility(View.VISIBLE);
					viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B);
					viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
				
				}else{
					// Fallback for states not listed above, such as an item that is not installed
					// with state 0: only the download button.
					viewCache.getBtnInstall().setVisibility(View.GONE);
					viewCache.getBtnDownLoad().setVisibility(View.VISIBLE);
					viewCache.getProgress().setVisibility(View.GONE);
					viewCache.getBtnUpdate().setVisibility(View.GONE);
					viewCache.getBtnStart().setVisibility(View.GONE);
					viewCache.getBtnInstalling().setVisibility(View.GONE);
					viewCache.getBtnPause().setVisibility(View.GONE);
					viewCache.getBtnWait().setVisibility(View.GONE);
					viewCache.getShowProgress().setVisibility(View.GONE);
					viewCache.getBtnZanting().setVisibility(View.GONE);
				}
			}else{
				// Without a package name only download is offered, whatever the cached state.
				viewCache.getBtnInstall().setVisibility(View.GONE);
				viewCache.getBtnDownLoad().setVisibility(View.VISIBLE);
				viewCache.getProgress().setVisibility(View.GONE);
				viewCache.getBtnUpdate().setVisibility(View.GONE);
				viewCache.getBtnStart().setVisibility(View.GONE);
				viewCache.getBtnInstalling().setVisibility(View.GONE);
				viewCache.getBtnPause().setVisibility(View.GONE);
				viewCache.getBtnWait().setVisibility(View.GONE);
				viewCache.getShowProgress().setVisibility(View.GONE);
				viewCache.getBtnZanting().setVisibility(View.GONE);
			}
		}else{
			viewCache.getBtnInstall().setVisibility(View.GONE);
			viewCache.getBtnDownLoad().setVisibility(View.VISIBLE);
			viewCache.getProgress().setVisibility(View.GONE);
			viewCache.getBtnUpdate().setVisibility(View.GONE);
			viewCache.getBtnStart().setVisibility(View.GONE);
			viewCache.getBtnInstalling().setVisibility(View.GONE);
			viewCache.getBtnPause().setVisibility(View.GONE);
			viewCache.getBtnWait().setVisibility(View.GONE);
			viewCache.getShowProgress().setVisibility(View.GONE);
			viewCache.getBtnZanting().setVisibility(View.GONE);
		}
		// Refresh thread. It receives the item, view cache and adapter through setData, so later
		// rebinds of the shared field do not affect it. It reads package and database state off
		// the UI thread and posts one mission that updates the item's state and, if the row still
		// shows this item, its buttons.
		new Thread() {
			AppListItemData appData;
			GameListViewCache viewCache;
			ArrayAdapter<AppListItemData> adapter;
			public Thread setData(AppListItemData appData,
					GameListViewCache viewCache,
					ArrayAdapter<AppListItemData> adapter) {
				this.appData = appData;
				this.viewCache = viewCache;
				this.adapter = adapter;
				return this;
			}

			@Override
			public void run() {
				// Display priority, so these lookups keep pace with scrolling.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
				PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getContext(),appData.getPackageName());
				AppData donefile = downFileService.getDownloadedData(appData.getId());
				DownMissonData downMissonData = downFileService.getDownMissonData(appData.getId());
				// An installed version older than the item's version code takes the update path,
				// for example installed 10 against item 12. A downloaded record is checked before
				// a mission record. With neither, the item gets state 6 and the update button.
				if(appPackInfo != null && appPackInfo.versionCode < appData.getVerionCode()){
					//update
					if(donefile != null){
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if(tag.equals("DownloadBox" +appData.getId())){
									// A downloaded record with state 3 shows installing and sets
									// state 7. Any other record state shows install and sets state
									// 4.
									if(donefile.getState() == 3){
										//update后是安装状态
										appData.setState(7);
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getProgress().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
										viewCache.getBtnZanting().setVisibility(View.GONE);
										viewCache.getBtnInstalling().setVisibility(View.VISIBLE);
									}else{
										//update后是安装按钮
										appData.setState(4);
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getBtnInstall().setVisibility(View.VISIBLE);
										viewCache.getBtnInstalling().setVisibility(View.GONE);
										viewCache.getBtnZanting().setVisibility(View.GONE);
										viewCache.getProgress().setVisibility(View.GONE);
										viewCache.getBtnWait().setVisibility(View.GONE);
									}
								}
								
							}
						};
						
						messageHandler.sendMessage(msg);
						
					}else if(downMissonData != null){
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if(tag.equals("DownloadBox" +appData.getId())){
									//是下载中的游戏
									viewCache.getBtnDownLoad().setVisibility(View.GONE);
									// The item first takes the mission's state. The waiting and
									// active branches below may override it with 99 or 1.
									appData.setState(downMissonData.getState());
									viewCache.getBtnWait().setVisibility(View.VISIBLE);
									// Progress comes from DownLoadingAdapter.sizeMap when it holds
									// bytes for this app. Otherwise getSizeforInt reads the saved
									// progress on another thread and posts it later.
									if(DownLoadingAdapter.sizeMap.get(downMissonData.getAppId())!=null){//当下载速度慢的时候，集合没有size值，获得的是一个空值，例如一个任务刚添加进集合中，系统就开始回调，导致空指针
											long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
											//当前大小
											double downloadedMb = new BigDecimal(lastsize/1024.0/1024).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
											// downloadedMb is bytes divided by 1,048,576, rounded
											// half-up to two places. The percent divides it by the
											// mission size in the same unit and truncates.
											// Example: 5,242,880 bytes gives 5.00, and a 20 MB
											// mission then gives 25.
											int progressint = (int) (downloadedMb/downMissonData.getSize()*100);
											viewCache.getnumProgress().setTotalsize(downloadedMb);
											// A computed 0 is raised to 1, the same value getView
											// resets the bar to. Example: 0.40 MB of a 100 MB
											// mission truncates to 0 and displays as 1.
											if(progressint ==0){
												viewCache.getnumProgress().setProgress(1);
											}else{
												viewCache.getnumProgress().setProgress(progressint);
											}
									}else{
										getSizeforInt(downMissonData,viewCache,getContext());
									}
									// PAUSE shows the pause button with the red colors and hides
									// the progress. WAITING depends on whether a downloader is
									// registered. Any other mission state is treated as an active
									// download.
									if(downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE){
										//下载的游戏为暂停
										viewCache.getProgress().setVisibility(View.GONE);
										viewCache.getBtnPause().setVisibility(View.VISIBLE);
										viewCache.getBtnWait().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
										viewCache.getBtnZanting().setVisibility(View.GONE);
										//右下角标红色
										viewCache.getnumProgress().setReachedBarColor(0xFFE74C3C);
										viewCache.getnumProgress().setProgressTextColor(0xFFE74C3C);
									}else if(downMissonData.getState() == DataTypeMap.DownMissionState.WAITING){
										//等待下载
										if(DownloadMessionManager.fileDownloaderMap.get(appData.getId())!=null){
											viewCache.getBtnDownLoad().setVisibility(View.GONE);
											viewCache.getBtnInstall().setVisibility(View.GONE);
											viewCache.getBtnInstalling().setVisibility(View.GONE);
											viewCache.getBtnWait().setVisibility(View.VISIBLE);
											viewCache.getBtnZanting().setVisibility(View.GONE);
											appData.setState(99);
											viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B);
											viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
										}else{
											viewCache.getBtnDownLoad().setVisibility(View.GONE);
											viewCache.getBtnInstall().setVisibility(View.GONE);
											viewCache.getBtnInstalling().setVisibility(View.GONE);
											viewCache.getBtnWait().setVisibility(View.GONE);
											viewCache.getBtnPause().setVisibility(View.VISIBLE);
											viewCache.getBtnZanting().setVisibility(View.GONE);
										}
										
									}else{
										//正在下载
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getBtnPause().setVisibility(View.GONE);
										//右下角标绿色
										viewCache.getnumProgress().setReachedBarColor(0xFF70A800);
										viewCache.getnumProgress().setProgressTextColor(0xFF70A800);
										// Active mission: a registered downloader that has already
										// counted bytes shows the zanting button and progress. A
										// downloader with no bytes, or no downloader at all, shows
										// the wait button. Either way the item ends with state 1.
										if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId())!=null){
											//表示正在下载
												if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize > 0){
													viewCache.getProgress().setVisibility(View.GONE);
													viewCache.getBtnWait().setVisibility(View.GONE);
													viewCache.getBtnZanting().setVisibility(View.VISIBLE);
													viewCache.getShowProgress().setVisibility(View.VISIBLE);
												}else{
													viewCache.getBtnWait().setVisibility(View.VISIBLE);
													viewCache.getProgress().setVisibility(View.GONE);
													viewCache.getShowProgress().setVisibility(View.GONE);
													viewCache.getBtnZanting().setVisibility(View.GONE);
												}
										}else{
											//等待下载
											viewCache.getBtnWait().setVisibility(View.VISIBLE);
											viewCache.getProgress().setVisibility(View.GONE);
											viewCache.getShowProgress().setVisibility(View.GONE);
											viewCache.getBtnZanting().setVisibility(View.GONE);
										}
										initCustomProgress(viewCache, appData, activity);
										appData.setState(1);
									}
								}
								
							}
						};
						messageHandler.sendMessage(msg);
					}else{
						//需要更新 没下载 显示更新按钮
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if(tag.equals("DownloadBox" +appData.getId())){
									appData.setState(6);
									viewCache.getBtnDownLoad().setVisibility(View.GONE);
									viewCache.getBtnUpdate().setVisibility(View.VISIBLE);
									viewCache.getBtnPause().setVisibility(View.GONE);
									viewCache.getBtnWait().setVisibility(View.GONE);
								}
							}
						};
						messageHandler.sendMessage(msg);
												
					}//end update
				}else if(appPackInfo != null && appPackInfo.versionCode >= appData.getVerionCode()){
					//start
					Message msg = new Message();
					msg.obj = new MessageHandler.HandlerMission() {
						
						@Override
						public void exec() {
							// If a downloaded record still exists, it is updated by package name
							// through updateDownloadedState. This runs inside the mission, on the
							// handler's thread rather than on the refresh thread.
							if(donefile!=null){
								DownFileDao df = DownFileDao.getInstance(activity);
								df.updateDownloadedState(appData.getPackageName());
							}
							String tag = (String) viewCache.getDownloadBox().getTag();
							if(tag.equals("DownloadBox" +appData.getId())){
								viewCache.getBtnDownLoad().setVisibility(View.GONE);
								viewCache.getBtnStart().setVisibility(View.VISIBLE);
								viewCache.getBtnPause().setVisibility(View.GONE);
								viewCache.getBtnInstall().setVisibility(View.GONE);
								viewCache.getBtnInstalling().setVisibility(View.GONE);
								viewCache.getProgress().setVisibility(View.GONE);
								viewCache.getBtnUpdate().setVisibility(View.GONE);
								viewCache.getBtnWait().setVisibility(View.GONE);
								viewCache.getShowProgress().setVisibility(View.GONE);
								viewCache.getBtnZanting().setVisibility(View.GONE);
							}
						}
					};
					messageHandler.sendMessage(msg);
				}else if(appPackInfo == null){
					// Not installed: a downloaded record is kept only while its APK file still
					// exists on disk.
					if(donefile != null){
						File tmpFile = new File(donefile.getApkPath());
						// If the file is missing, the record is deleted, the state is reset to 0
						// and the download button is shown. The return also skips attaching the
						// install listener below.
						if(!tmpFile.exists()){
							//安装不存在 设置appData状态为未完成
							DownFileDao df = DownFileDao.getInstance(activity);
							df.deleteDownInstall(appData.getId());
							appData.setState(0);
							Message msg = new Message();
							msg.obj = new MessageHandler.HandlerMission() {
								
								@Override
								public void exec() {
									String tag = (String) viewCache.getDownloadBox().getTag();
									if(tag.equals("DownloadBox" +appData.getId())){
										viewCache.getBtnDownLoad().setVisibility(View.VISIBLE);
										viewCache.getBtnInstall().setVisibility(View.GONE);
										viewCache.getProgress().setVisibility(View.GONE);
										viewCache.getBtnUpdate().setVisibility(View.GONE);
										viewCache.getBtnStart().setVisibility(View.GONE);
										viewCache.getBtnPause().setVisibility(View.GONE);
										viewCache.getBtnInstalling().setVisibility(View.GONE);
										viewCache.getBtnWait().setVisibility(View.GONE);
										viewCache.getBtnZanting().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
									}
								}
							};
							messageHandler.sendMessage(msg);
							return;
						}
						
						//安装已完成 设置appData状态为installing
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							
							@Override
							public void exec() {
								// An existing file whose record has state 3 shows installing and
								// sets state 7. Any other record state shows install and sets
								// state 4, as on the update path.
								String tag = (String) viewCache.getDownloadBox().getTag();
								if(tag.equals("DownloadBox" +appData.getId())){
									if(donefile.getState() == 3){
										appData.setState(7);
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getBtnInstalling().setVisibility(View.VISIBLE);
										viewCache.getBtnInstall().setVisibility(View.GONE);
										viewCache.getBtnWait().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
									}else{

										appData.setState(4);
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getBtnInstall().setVisibility(View.VISIBLE);
										viewCache.getBtnInstalling().setVisibility(View.GONE);
										viewCache.getBtnWait().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.GONE);
									}
								}
								
							}
						};
						
						messageHandler.sendMessage(msg);
						
						// The install listener is attached from this worker thread, with the
						// record's APK path fixed through setData.
						viewCache.getBtnInstall().setOnClickListener(new OnClickListener(){
							String apkPath;
							public OnClickListener setData(String apkPath){
								LogUtil.debug("apkPath: "+apkPath);
								this.apkPath = apkPath;
								return this;
							}
							
							
							@Override
							public void onClick(View v) {
	
								// Ignores the click once the row shows a different item.
								if(!("DownloadBox" +appData.getId()).equals(viewCache.getDownloadBox().getTag())){
									return;
								}
								// The APK is checked again at click time, because it can be
								// removed after the refresh ran. A missing file gets the same
								// reset as in the refresh thread and no install is started.
								File tmpPath = new File(apkPath);
								if(!tmpPath.exists()){
									//安装不存在 设置appData状态为未完成
									DownFileDao df = DownFileDao.getInstance(activity);
									df.deleteDownInstall(appData.getId());
									appData.setState(0);
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
											String tag = (String) viewCache.getDownloadBox().getTag();
											if(tag.equals("DownloadBox" +appData.getId())){
												viewCache.getBtnDownLoad().setVisibility(View.VISIBLE);
												viewCache.getBtnInstall().setVisibility(View.GONE);
												viewCache.getProgress().setVisibility(View.GONE);
												viewCache.getBtnUpdate().setVisibility(View.GONE);
												viewCache.getBtnStart().setVisibility(View.GONE);
												viewCache.getBtnPause().setVisibility(View.GONE);
												viewCache.getBtnInstalling().setVisibility(View.GONE);
												viewCache.getBtnWait().setVisibility(View.GONE);
												viewCache.getBtnZanting().setVisibility(View.GONE);
												viewCache.getShowProgress().setVisibility(View.GONE);
											}
										}
									};
									messageHandler.sendMessage(msg);
									return;
									
								}
								// With external storage mounted and an empty "install" preference,
								// installSilent runs on a new thread and is given the record and
								// this adapter. A non-empty preference, or unmounted storage, uses
								// ApkUtil.install instead.
								if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
									if(sp.getString("install", "").equals("")){
										new Thread(new Runnable() {
											public void run() {
												PackageUtils.installSilent(MainApplication.gApp,apkPath,appData.getPackageName(),donefile,adapter,null);
											}
										}).start();
									}else{
										ApkUtil.install(apkPath);
									}
								}else{
									ApkUtil.install(apkPath);
								}
								

							}
						}.setData(donefile.getApkPath()));
						
					}else if(downMissonData != null){
						// Not installed but a mission exists: progress is handled as on the update
						// path, but WAITING shows the wait button with visible progress whether or
						// not a downloader is registered, and it keeps the mission's state.
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							
							@Override
							public void exec() {
								String tag = (String) viewCache.getDownloadBox().getTag();
								if(tag.equals("DownloadBox" +appData.getId())){
									//是下载中的游戏
									viewCache.getBtnDownLoad().setVisibility(View.GONE);
									appData.setState(downMissonData.getState());
									viewCache.getBtnWait().setVisibility(View.VISIBLE);
									if(DownLoadingAdapter.sizeMap.get(downMissonData.getAppId())!=null){//当下载速度慢的时候，集合没有size值，获得的是一个空值，例如一个任务刚添加进集合中，系统就开始回调，导致空指针
										long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
										//当前大小
										double downloadedMb = new BigDecimal(lastsize/1024.0/1024).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
										int progressint = (int) (downloadedMb/downMissonData.getSize()*100);
										viewCache.getnumProgress().setTotalsize(downloadedMb);
										if(progressint ==0){
											viewCache.getnumProgress().setProgress(1);
										}else{
											viewCache.getnumProgress().setProgress(progressint);
										}
									}else{
										getSizeforInt(downMissonData,viewCache,getContext());
									}
									if(downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE){
										//下载的游戏为暂停
										viewCache.getProgress().setVisibility(View.GONE);
										viewCache.getBtnWait().setVisibility(View.GONE);
										viewCache.getBtnPause().setVisibility(View.VISIBLE);
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getBtnZanting().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.VISIBLE);
										//右下角标红色
										viewCache.getnumProgress().setReachedBarColor(0xFFE74C3C);
										viewCache.getnumProgress().setProgressTextColor(0xFFE74C3C);
										
									}else if(downMissonData.getState() == DataTypeMap.DownMissionState.WAITING){
										//等待下载
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getBtnInstall().setVisibility(View.GONE);
										viewCache.getBtnInstalling().setVisibility(View.GONE);
										viewCache.getBtnWait().setVisibility(View.VISIBLE);
										viewCache.getShowProgress().setVisibility(View.VISIBLE);
										viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B);
										viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
									}else{
										//正在下载
										viewCache.getBtnDownLoad().setVisibility(View.GONE);
										viewCache.getBtnPause().setVisibility(View.GONE);
										//右下角标绿色
										viewCache.getnumProgress().setReachedBarColor(0xFF70A800);
										viewCache.getnumProgress().setProgressTextColor(0xFF70A800);
										if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId())!=null){
											//表示正在下载
												if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize > 0){
													viewCache.getProgress().setVisibility(View.GONE);
													viewCache.getBtnWait().setVisibility(View.GONE);
													viewCache.getShowProgress().setVisibility(View.VISIBLE);
													viewCache.getBtnZanting().setVisibility(View.VISIBLE);
												}else{
													viewCache.getBtnWait().setVisibility(View.VISIBLE);
													viewCache.getProgress().setVisibility(View.GONE);
													viewCache.getShowProgress().setVisibility(View.VISIBLE);
													viewCache.getBtnZanting().setVisibility(View.GONE);
												}
										}else{
											//等待下载
											viewCache.getBtnWait().setVisibility(View.VISIBLE);
											viewCache.getProgress().setVisibility(View.GONE);
											viewCache.getShowProgress().setVisibility(View.GONE);
											viewCache.getBtnZanting().setVisibility(View.GONE);
										}
										initCustomProgress(viewCache, appData, activity);
										appData.setState(1);
									}
								}
								
							}
						};
						messageHandler.sendMessage(msg);
					}else{
						// Nothing is installed, downloaded or queued. State 0 is set on the
						// captured item before the tag check, and the row, if it still shows this
						// item, gets only the download button.
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							
							@Override
							public void exec() {
								appData.setState(0);
								String tag = (String) viewCache.getDownloadBox().getTag();
								if(tag.equals("DownloadBox" +appData.getId())){
									viewCache.getBtnDownLoad().setVisibility(View.VISIBLE);
									viewCache.getBtnInstall().setVisibility(View.GONE);
									viewCache.getProgress().setVisibility(View.GONE);
									viewCache.getBtnUpdate().setVisibility(View.GONE);
									viewCache.getBtnStart().setVisibility(View.GONE);
									viewCache.getBtnPause().setVisibility(View.GONE);
									viewCache.getBtnInstalling().setVisibility(View.GONE);
									viewCache.getBtnWait().setVisibility(View.GONE);
									viewCache.getShowProgress().setVisibility(View.GONE);
									viewCache.getBtnZanting().setVisibility(View.GONE);
								}
							}
						};
						messageHandler.sendMessage(msg);
						
					}
				}//end install
				

				
				
			}//end run thread            
		}.setData(appListItemData,viewCache,this).start();
		// Registers the list and this adapter under the item id in GamelistDownloadObjMap.
		GamelistDownloadObjMap.putItem(appListItemData.getId(), listView, this);//add tag downloadObj data
		return view;
	}//end getView
	/**
	 * 下载游戏时实时计算大小
	 * downMissonData 实体类
	 * viewcache 视图缓存
	 * context 上文
	 * 
	 */
	final void getSizeforInt(final DownMissonData downMissonData,final GameListViewCache viewcache,final Context context){
		// Reads saved progress on a new thread. FileService returns per-thread byte counts for the
		// mission's download URL, which is built from its id and token, keyed from 1.
		new Thread(new Runnable() {
			long download;
			@Override
			public void run() {
				FileService fileService = new FileService(context);
				Map<Integer, Long> logdata = fileService.getData(DownloadUtil.getDowmloadUrl(downMissonData.getId(), downMissonData.getToken()));
				// The counts are copied into a ConcurrentHashMap, and the sum below reads only
				// this copy.
				Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
				if (logdata.size() > 0) {
					for (Map.Entry<Integer, Long> entry : logdata.entrySet()) {
						data.put(entry.getKey(), entry.getValue());
					}
				}
				// Only a map of exactly five entries (keys 1 to 5) or one entry (key 1) is summed.
				// Any other size leaves download at 0, which then shows as progress 1. Example:
				// five entries of 1,048,576 bytes sum to 5,242,880.
				if (data.size() == 5) {
					for (int i = 0; i < 5; i++) {
						download = download + data.get(i + 1);
					}
				} else if (data.size() == 1) {
					for (int i = 0; i < 1; i++) {
						download = download + data.get(i + 1);
					}
				}
				// The posted mission converts the sum to megabytes and a percent in the same way
				// as the sizeMap path, and raises 0 to 1.
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					
					@Override
					public void exec() {
						//已下载文件大小
						double downloadedMb = new BigDecimal(download/1024.0/1024).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
						int progressint = (int) (downloadedMb/downMissonData.getSize()*100);
						viewcache.getnumProgress().setTotalsize(downloadedMb);
						if(progressint ==0){
							viewcache.getnumProgress().setProgress(1);
						}else{
							viewcache.getnumProgress().setProgress(progressint);
						}
					}
				};
				messageHandler.sendMessage(message);
				
			}
		}).start();
	}

final void initCustomProgress(GameListViewCache viewCache,
		AppListItemData appListItemData, Context context) {
	
	
	
}

/**
 * A row tap opens MainAppDetail with the item's fields copied into a Bundle. The detail screen can
 * read them only under these exact keys, including "verionCode" and "did".
 */
private final OnItemClickListener listener = new OnItemClickListener(){

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows with id -1 are skipped. ArrayAdapter reports the position as the id, so a -1 can
		// only come from a row that is not one of this adapter's items.
		if(-1 != id){

			// The clicked position is used directly as the index into this adapter's items.
			AppListItemData appListItemData = getItem(position);
			Intent intent = new Intent(getContext(),MainAppDetail.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", appListItemData.getId());
			bundle.putInt("did", appListItemData.getDid());
			bundle.putString("name", appListItemData.getName());
			bundle.putString("imageUrl", appListItemData.getImageUrl());
			bundle.putFloat("size", appListItemData.getSize());
			bundle.putString("token", appListItemData.getToken());
			bundle.putInt("grade", appListItemData.getGrade());
			bundle.putString("version", appListItemData.getVersion());
			bundle.putInt("classId", appListItemData.getClassId());
			bundle.putString("packageName", appListItemData.getPackageName());
			bundle.putInt("verionCode", appListItemData.getVerionCode());
			bundle.putInt("state", appListItemData.getState());
			bundle.putBoolean("zt", appListItemData.getZT());
			bundle.putBoolean("ka", appListItemData.getKA());
			bundle.putString("zq", appListItemData.getZq());
			bundle.putString("typename", appListItemData.getTypename());
			intent.putExtras(bundle);
			((Activity)getContext()).startActivity(intent);
			}
		}
	
};
}
