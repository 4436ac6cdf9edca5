/*
 * Binds AppListItemData entries to list rows showing an icon, name, type name, size, remark, grade
 * and one action state among download, wait, pause, paused, update, install, installing and
 * installed. getView first sets the action views from the item's cached state number. A worker
 * thread then checks the installed package, the DownFileDao records and DownloadMessionManager's
 * downloader map, and posts HandlerMission objects to the main-looper messageHandler to correct
 * the row. Callbacks find rows by the tag "DownloadBox" plus the app id. Clicks start or stop
 * downloads on worker threads, and item clicks open MainAppDetail.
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
import android.widget.ListView;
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

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each item's state number is read while binding and rewritten by the worker and click callbacks,
 * so the next bind of that position shows whatever those callbacks last decided.
 */
public class CollectSubAdapter extends ArrayAdapter<AppListItemData>{
    /**
     * Static preferences taken from MainApplication.gApp when the class is initialised, so gApp
     * has to be set before this class is first touched; in this adapter only the "install" key is
     * read, inside the install click handler.
     */
    public static SharedPreferences sp = MainApplication.gApp.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
	/**
	 * The list this adapter fills; callbacks call findViewWithTag on it to reach whichever row is
	 * currently bound to an app id, and that lookup can find none.
	 */
	private final ListView listView;
    private final CollectSubAdapter collectSubAdapter;
    /**
     * Bound to the main looper; each view change worked out on a worker thread is wrapped in a
     * MessageHandler.HandlerMission, put in Message.obj and sent here, so it is queued on the UI
     * thread's message queue.
     */
    final MessageHandler messageHandler;
    /**
     * Volley loader over the application-wide queue with a BitmapCache, used for icons only on API
     * levels above HONEYCOMB_MR2.
     */
    private final ImageLoader imageLoader;
    /**
     * Receives every icon load on the newer-API path together with the row's ImageView and
     * placeholder listener.
     */
    private final PendingImages pendingImages = new PendingImages();
    /**
     * Shared instance from DownFileDao.getInstance; the binding worker reads downloaded-file and
     * mission records through it.
     */
    final DownFileDao downFileService;//数据库操作类
    private boolean isUpdate = true;
    private int start;
    private int end;
    /**
     * The application-wide Volley queue from MainApplication.queue, handed to the ImageLoader.
     */
    private final RequestQueue requestQueue;

    
    /**
     * The layout id passed to the superclass is 0 because getView inflates app_list_item_view
     * itself. The constructor also replaces the list view's item click listener, so the adapter
     * built last for a ListView handles its item clicks.
     */
    public CollectSubAdapter(Activity activity, List<AppListItemData> AppListItemDataList, ListView listView, CollectSubAdapter collectSubAdapter) {
        super(activity, 0, AppListItemDataList);
        this.listView = listView;
        this.collectSubAdapter = collectSubAdapter;
        downFileService = DownFileDao.getInstance(activity);//创建数据库操作类
    	messageHandler = new MessageHandler(Looper.getMainLooper());
        requestQueue = MainApplication.queue;
        imageLoader = new ImageLoader(requestQueue,new BitmapCache());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows whose id is -1 are ignored; otherwise the item at position minus one is
				// opened, so list position 1 maps to adapter item 0.
				if (id != -1) {
					AppListItemData appListItemData = getItem(position-1);
					Intent intent = new Intent(getContext(), MainAppDetail.class);
					// Every field is copied into the Bundle under fixed keys, spelled exactly as
					// written here, including "verionCode".
					Bundle bundle = new Bundle();
					bundle.putInt("id", appListItemData.getId());
					bundle.putString("name", appListItemData.getName());
					bundle.putInt("did", appListItemData.getDid());
					bundle.putString("zq", appListItemData.getZq());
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
					bundle.putString("typename", appListItemData.getTypename());
					intent.putExtras(bundle);
					((Activity) getContext()).startActivity(intent);

				}
			}
        	
        });
    }

    /**
     * Binds a row in two passes. The part before the worker runs synchronously from the item's
     * cached state; the worker started at the end re-reads the package manager and database and
     * posts corrections. Each click listener is reinstalled on each bind and captures the item
     * bound now, so a recycled row's buttons act on its latest item.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        LogUtil.debug("getview position:"+position);
        final AppListItemData appListItemData = getItem(position);
        final Activity activity = (Activity) getContext();
        View rowView = convertView;
        ViewCache viewCache;
        //如果缓存convertView为空，则需要创建View
        if(rowView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflating with a null parent means the root's layout_ attributes in
            // app_list_item_view are not applied against the list.
            rowView = inflater.inflate(R.layout.app_list_item_view, null);
            //根据自定义的Item布局加载布局
            viewCache = new ViewCache(rowView);
            // The ViewCache rides in the row's tag so that a recycled convertView reuses it
            // instead of looking its children up again.
            rowView.setTag(viewCache);
            //将ViewCache存储到View的Tag中去
            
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
        }else {
            // A recycled row keeps its previous item's texts, visibilities and tags until the
            // steps below overwrite them.
            viewCache = (ViewCache) rowView.getTag();
            //如果缓存不为空，则直接读取缓存中的ViewCache
        }
        //加载图标
        String imageUrl = appListItemData.getImageUrl();
        ImageView imageView = viewCache.getIcoImgView();
        // SDK_INT above HONEYCOMB_MR2 means API 14 or later, where the Volley loader is used with
        // default_image as both the placeholder and the error image; older versions build a new
        // ShutterbugManager on every bind.
        if(Build.VERSION.SDK_INT >Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            if(imageUrl != null){
            	final ImageLoader.ImageListener listener =  ImageLoader.getImageListener(imageView, R.drawable.default_image,
                        R.drawable.default_image);//图片加载前和加载失败时候的占位图片
            	pendingImages.load(imageLoader, imageUrl, imageView, listener);
            }else{
                imageView.setImageResource(R.drawable.default_image);
            }
        }else{
            //旧版本系统用ShutterbugManager加载
            if(imageUrl != null)
            {
                ShutterbugManager shutterbugManager = new ShutterbugManager(activity);
            	shutterbugManager.downloadCollect(imageUrl,imageView);
            }else{
                imageView.setImageResource(R.drawable.default_image);
            }
        }
        //礼包提示
        if(appListItemData.getKA()){
        	// The gift hint is set both ways on every bind because a recycled row may still show
        	// it for its previous item.
        	viewCache.getGiftHintView().setVisibility(View.VISIBLE);
        }else{
        	viewCache.getGiftHintView().setVisibility(View.GONE);        	
        }
        
        //加载应用信息
        viewCache.getNameTextView().setText(appListItemData.getName());
        // The size text view shows the type name, while the numeric size goes to tvSize with an M
        // suffix, so a size of 12.5 appears as 12.5M.
        viewCache.getSizeTextView().setText(appListItemData.getTypename());
        viewCache.getTvSize().setText(appListItemData.getSize()+"M");
        viewCache.getRemark().setText(appListItemData.getRemark());
        // The progress is reset to 1 rather than 0 on each bind; the progress code below also
        // shows a computed percentage of 0 as 1.
        viewCache.getnumProgress().setProgress(1);
        //remark 为空 remark不显示
        if(appListItemData.getRemark()==null||appListItemData.getRemark().equals("")){
        	viewCache.getRemark().setVisibility(View.GONE);
        }else {
        	viewCache.getRemark().setVisibility(View.VISIBLE);
        }
        //加载评级信息
        int grade = appListItemData.getGrade();
        // Grades 0 to 5 each pick their own image; any other value, for example 7 or -1, falls
        // back to the grade 0 image.
        int gradeIconId = grade==5 ? R.drawable.app_grade_5_9 :
                          grade==4 ? R.drawable.app_grade_4_9 :
                          grade==3 ? R.drawable.app_grade_3_9 :
                          grade==2 ? R.drawable.app_grade_2_9 :
                          grade==1 ? R.drawable.app_grade_1_9 :
                          grade==0 ? R.drawable.app_grade_0_9 : R.drawable.app_grade_0_9;

        viewCache.getGradeImgView().setImageResource(gradeIconId);

        // These tags are what findViewWithTag searches for in the click callbacks and what the
        // worker's missions compare before touching views; rewriting them on every bind stops a
        // recycled row from answering to its old app id.
        viewCache.getDownloadBox().setTag("DownloadBox"+appListItemData.getId());
        viewCache.getShowProgress().setTag("numprogress"+appListItemData.getId());//初始化用
        // Final copy for the anonymous callbacks; unlike the downloadBox they look up by tag, it
        // stays this row's cache even after the row is rebound to another item.
        final ViewCache cache = viewCache;
        //下载按钮
        viewCache.getDownloadBtn().setOnClickListener(new View.OnClickListener()
        {
        	private AppListItemData appData;
        	private ViewCache viewcache;
           // Stores the item and cache on the listener and returns the listener itself, so
           // setOnClickListener receives the filled instance in one expression.
           public View.OnClickListener setInputData(AppListItemData app,ViewCache vc){
            	appData = app;
            	viewcache = vc;
            	return this;
            }
        	
			@Override
			public void onClick(View v) {
				LogUtil.debug("DownloadBtn click");
				 // The state becomes 16 before the connectivity check, so even an offline click
				 // leaves it at 16; on the next bind 16 matches none of the handled states and the
				 // row falls through to the plain download button.
				 appData.setState(16);
				 // Without a connection only a short toast with a fixed escaped message is shown
				 // and no thread is started.
				 if(NetTool.isConnecting(activity)){ 
					LogUtil.debug("DownloadBtn click");
                        // startNewDownloadMession and then sendTongji run on one new thread, so
                        // sendTongji is only called after the start call has returned.
                        new Thread(){
                        	public void run() {
								
                            	DownloadMessionManager.startNewDownloadMession(appData,getContext(),new StateListen() {
								
								@Override
								public void state(final String option) {
									// The result may arrive on any thread, so the view changes are
									// packed into a mission and queued on the main looper instead
									// of being done here.
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
											// The row is searched for again because the result may
											// come after scrolling; null means no attached row
											// carries this id, and then nothing is changed, not
											// even the item state.
											View downloadBox = listView.findViewWithTag("DownloadBox" +appData.getId());
											if(downloadBox!=null){
												// The option string is compared with a fixed escaped
												// literal. A match shows the wait button, sets state
												// 99 and shows the progress bar with the colour
												// values bind also uses for 99. Any other value
												// shows a long toast and leaves only the download
												// button visible.
												if(option.equals("\u7b49\u5f85\u4e2d")){
													downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
													downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
													appData.setState(99);
													cache.getShowProgress().setVisibility(View.VISIBLE);
													cache.getnumProgress().setReachedBarColor(-14533);
													cache.getnumProgress().setProgressTextColor(-14533);
												}else{
													Toast.makeText(activity, "\u60a8\u5df2\u6709\u591a\u4e2a\u4e0b\u8f7d\u4efb\u52a1\uff0c\u8bf7\u7a0d\u540e\u4e0b\u8f7d", Toast.LENGTH_LONG).show();
													// This listener brings back the download button on
													// rejection; the update and paused listeners below
													// bring back the update button and the paused view
													// instead, which is the main difference between the
													// three.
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
								GetApkInfoOnPhone.sendTongji(getContext(), appData.getId()+"", appData.getToken());
                    		};
                        }.start();
                    }else{
						Toast.makeText(getContext(), "\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00", Toast.LENGTH_SHORT).show(); 
                    }
                 
                } 
        }.setInputData(appListItemData,viewCache));
        //下载中按钮
        viewCache.getDowningView().setOnClickListener(new View.OnClickListener()
        {
            private AppListItemData appData;
            public View.OnClickListener setInputData(AppListItemData app){
            	appData = app;
            	return this;
            }
        	
			@Override
			public void onClick(View v) {
				// The row switches to the paused view at once, before stopDownMisson runs on its
				// own thread, so the display does not wait for the stop to finish.
				View downloadBox = listView.findViewWithTag("DownloadBox"+appData.getId());
				downloadBox.findViewById(R.id.downloading_progress).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
				// The progress bar is found through the numprogress tag of the item captured at
				// bind time.
				listView.findViewWithTag("numprogress"+appListItemData.getId()).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.VISIBLE);
				 new Thread(){
					 public void run() {
                       			DownloadMessionManager.stopDownMisson(appData.getId());
							};
                 }.start(); 
			}
		}.setInputData(appListItemData));

        //下载中暂停按钮
        viewCache.getPause().setOnClickListener(new View.OnClickListener()
        {
            private AppListItemData appData;
            public View.OnClickListener setInputData(AppListItemData app){
            	appData = app;
            	return this;
            }
        	
			@Override
			public void onClick(View v) {
				// Same sequence as the downloading view: hide the progress bar and pause view,
				// show the paused view, then stop the mission off the main thread.
				View downloadBox = listView.findViewWithTag("DownloadBox"+appData.getId());
				listView.findViewWithTag("numprogress"+appListItemData.getId()).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
				downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.VISIBLE);
                       new Thread(){
                       		public void run() {
                       			DownloadMessionManager.stopDownMisson(appData.getId());
							};
                   }.start();
                 
                 }
        }.setInputData(appListItemData));
        //更新按钮onClick
        viewCache.getUpdateBtn().setOnClickListener(new View.OnClickListener()
        {
        	private AppListItemData appData;
            public View.OnClickListener setInputData(AppListItemData app){
            	appData = app;
            	return this;
            }
        	
			@Override
			public void onClick(View v) {
				LogUtil.debug("DownloadBtn click");
				
				// The update button is hidden immediately; if the start result is anything other
				// than the waiting literal, the callback shows the update button again with the
				// toast.
				View downloadBox = listView.findViewWithTag("DownloadBox"+appData.getId());
				downloadBox.findViewById(R.id.download_btn_gengxin).setVisibility(View.GONE);
				
						new Thread(){
                        	public void run() {
                        		DownloadMessionManager.startNewDownloadMession(appData,getContext(),new StateListen() {
									
									@Override
									public void state(final String option) {
										Message msg = new Message();
										msg.obj = new MessageHandler.HandlerMission() {
											
											@Override
											public void exec() {
												View downloadBox = listView.findViewWithTag("DownloadBox"+appData.getId());
												if(option.equals("\u7b49\u5f85\u4e2d")){
													downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
													downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
													appData.setState(99);
													cache.getShowProgress().setVisibility(View.VISIBLE);
													cache.getnumProgress().setReachedBarColor(-14533);
													cache.getnumProgress().setProgressTextColor(-14533);
												}else{
													Toast.makeText(activity, "\u60a8\u5df2\u6709\u591a\u4e2a\u4e0b\u8f7d\u4efb\u52a1\uff0c\u8bf7\u7a0d\u540e\u4e0b\u8f7d", Toast.LENGTH_LONG).show();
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
										};
										messageHandler.sendMessage(msg);
									}
								});
									// As for the download button, sendTongji follows
									// startNewDownloadMession on the same worker.
									GetApkInfoOnPhone.sendTongji(getContext(), appData.getId()+"", appData.getToken());
			                    		};
			                        }.start();


			                }
			        }.setInputData(appListItemData));
        
        //已暂停，点击继续下载
        viewCache.getzantingView().setOnClickListener(new View.OnClickListener()
        {
            private AppListItemData appData;
            public View.OnClickListener setInputData(AppListItemData app){
            	appData = app;
              	return this;
            }
        	
			@Override
			public void onClick(View v) {
				LogUtil.debug("DownloadBtn click");
				// Resuming shows the wait button before any request is made; a rejected start
				// brings the paused view back.
				final View downloadBox = listView.findViewWithTag("DownloadBox"+appData.getId());
                downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
						new Thread() {
							public void run() {
								
								DownloadMessionManager.startNewDownloadMession(appData,getContext(),new StateListen() {
									
									@Override
									public void state(final String option) {
										Message msg = new Message();
										msg.obj = new MessageHandler.HandlerMission() {
											
											@Override
											public void exec() {
												View downloadBox = listView.findViewWithTag("DownloadBox"+appData.getId());
												if(downloadBox!=null){
													if(option.equals("\u7b49\u5f85\u4e2d")){
														downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
														downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
														appData.setState(99);
														cache.getShowProgress().setVisibility(View.VISIBLE);
														cache.getnumProgress().setReachedBarColor(-14533);
														cache.getnumProgress().setProgressTextColor(-14533);
													}else{
														Toast.makeText(activity, "\u60a8\u5df2\u6709\u591a\u4e2a\u4e0b\u8f7d\u4efb\u52a1\uff0c\u8bf7\u7a0d\u540e\u4e0b\u8f7d", Toast.LENGTH_LONG).show();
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
										};
										messageHandler.sendMessage(msg);
									}
								});
								GetApkInfoOnPhone.sendTongji(getContext(), appData.getId()+"", appData.getToken());
							}
						}.start();

			}
        }.setInputData(appListItemData));

      //开始应用按钮onClick
        viewCache.getStartBtn().setOnClickListener(new View.OnClickListener()
        {
        	private AppListItemData appData;
        	
            public View.OnClickListener setInputData(AppListItemData app){
            	appData = app;
            	return this;
            }
        	
			@Override
			public void onClick(View v) {
				LogUtil.debug("Start Btn click");
				// runApp receives the item's package name on a new thread rather than on the UI
				// thread that handled the click.
				new Thread(){
                	public void run() {
                		ApkUtil.runApp(appData.getPackageName());
                	};
				}.start();
			}
        }.setInputData(appListItemData));

        
        //根据状态设置按钮显示
        final String tag= (String)viewCache.getDownloadBox().getTag();
        // Synchronous first guess, checked in order: installed with state 0, then states 7, 6, 4,
        // 2, 1 and 99, and any other value gives the download button. An installed app whose state
        // is not 0 is placed by its state number, not shown as installed.
        if(tag.equals("DownloadBox"+appListItemData.getId())){
          	// With no package name the installed check cannot run, and the row shows the download
          	// button.
          	if(appListItemData.getPackageName() != null){
            	if(PackageTool.getInstalledAppInfoByPackageName(getContext(), appListItemData.getPackageName())!=null
            			&&appListItemData.getState()==0){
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
            	}else if(appListItemData.getState()==7){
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
            	}else if(appListItemData.getState()==6){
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
            	}else if(appListItemData.getState()==4){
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
            	}else if(appListItemData.getState()==2){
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
					viewCache.getnumProgress().setReachedBarColor(-1618884);
					viewCache.getnumProgress().setProgressTextColor(-1618884);
            	}else if(appListItemData.getState()==1){
            		// For state 1 the live downloader map decides: an entry with downloadSize 0
            		// shows the wait view, a non-zero one the pause view, and no entry the wait
            		// view; in all three the progress bar stays visible.
            		Map<Integer, FileDownloader> fileDownloaderMap = DownloadMessionManager.fileDownloaderMap;//获取当前正下载任务列表
            		viewCache.getDowningView().setProgress((int)appListItemData.getProcess());
            		viewCache.getDownloadBtn().setVisibility(View.GONE);
            		viewCache.getDownloadInstallView().setVisibility(View.GONE);
            		viewCache.getUpdateBtn().setVisibility(View.GONE);
            		viewCache.getInstalledView().setVisibility(View.GONE);
            		viewCache.getzantingView().setVisibility(View.GONE);
            		viewCache.getAnzhuangzhong().setVisibility(View.GONE);
					viewCache.getnumProgress().setReachedBarColor(-9394176);
					viewCache.getnumProgress().setProgressTextColor(-9394176);
            		
            		if(fileDownloaderMap.get(appListItemData.getId()) != null){//当前任务列表是否存在
            			if(fileDownloaderMap.get(appListItemData.getId()).downloadSize == 0){//当前下载数据是否等于0
                    		viewCache.getDowningView().setVisibility(View.GONE);
                    		viewCache.getWaiting().setVisibility(View.VISIBLE);
                    		viewCache.getShowProgress().setVisibility(View.VISIBLE);
                    	}else{
                    		viewCache.getDowningView().setVisibility(View.GONE);
                    		viewCache.getPause().setVisibility(View.VISIBLE);
                    		viewCache.getShowProgress().setVisibility(View.VISIBLE);
                    		viewCache.getWaiting().setVisibility(View.GONE);
                    	}
            		}else{
                		viewCache.getPause().setVisibility(View.GONE);
                		viewCache.getDowningView().setVisibility(View.GONE);
                		viewCache.getWaiting().setVisibility(View.VISIBLE);
                		viewCache.getShowProgress().setVisibility(View.VISIBLE);
                	}
            	}else if(appListItemData.getState()==99){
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
		    		viewCache.getnumProgress().setReachedBarColor(-14533);
					viewCache.getnumProgress().setProgressTextColor(-14533);
                }
                  else{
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
            	
            }else{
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
        }else{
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
        //获取下载信息
        new Thread(){
        	private AppListItemData appData;
        	private ViewCache viewCache;
            private ArrayAdapter<AppListItemData> adapter;
        	public Thread setData(AppListItemData app,ViewCache vc,ArrayAdapter<AppListItemData> adapter){
        		appData = app;
        		viewCache = vc;
        		this.adapter = adapter;
        		return this;
        	}
            @Override
            public void run() {
        		// Raises only this worker to THREAD_PRIORITY_DISPLAY.
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);  
                // Package info, downloaded-file record and mission record are read once; every
                // branch below works from these three snapshots.
                PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getContext(), appData.getPackageName());
                final AppData donefile = downFileService.getDownloadedData(appData.getId());
                final DownMissonData downMissonData = downFileService.getDownMissonData(appData.getId());
                                                                              	
                // Branch order: installed and older than the item's verionCode; installed and
                // equal or newer; not installed with a downloaded record; a mission record;
                // nothing. A non-null appPackInfo always enters one of the first two, so the later
                // three run only when appPackInfo is null.
                if(appPackInfo!=null&&appPackInfo.versionCode<appData.getVerionCode()){//本地有软件，并且小于最新软件
                	// Update with a downloaded file: record state 3 gives item state 7 and the
                	// Anzhuangzhong view, any other record state gives 4 and the install view;
                	// here both the state and the views change only while the row still carries
                	// this id.
                	if(donefile!=null){
        				Message msg = new Message();
        				msg.obj = new MessageHandler.HandlerMission(){
        					@Override
        					public void exec() {
        						// The tag is checked when the mission runs, because the row may
        						// have been rebound to another item between the database read and
        						// the handling of the message.
        						String tag= (String)viewCache.getDownloadBox().getTag();
        			            if(tag.equals("DownloadBox"+appData.getId())){
        							if(donefile.getState()==3){
        								appData.setState(7);
        								viewCache.getDownloadBtn().setVisibility(View.GONE);
        								viewCache.getDowningView().setVisibility(View.GONE);
        								viewCache.getShowProgress().setVisibility(View.GONE);
        		                		viewCache.getPause().setVisibility(View.GONE);
        		                		viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);

        							}else{
        								appData.setState(4);
        								viewCache.getDownloadBtn().setVisibility(View.GONE);
        								viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
        								viewCache.getPause().setVisibility(View.GONE);
        								viewCache.getDowningView().setVisibility(View.GONE);
        							}
                    			}
        					}
        				};
        				messageHandler.sendMessage(msg);
                	}else if(downMissonData!=null){
        				Message msg = new Message();
        				msg.obj = new MessageHandler.HandlerMission(){
        					@Override
        					public void exec() {
                			
                			String tag= (String)viewCache.getDownloadBox().getTag();
                            			if(tag.equals("DownloadBox"+appData.getId())){
                            				viewCache.getDownloadBtn().setVisibility(View.GONE);
                                			appData.setState(downMissonData.getState());
                                			viewCache.getWaiting().setVisibility(View.VISIBLE);
                                    		if(DownLoadingAdapter.sizeMap.get(downMissonData.getAppId())!=null){
                                    			long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
                                				// Example: a sizeMap value of 3145728 bytes is 3.00
                                				// MB, and with a mission size of 12 the percentage
                                				// is (int)(3.00 / 12 * 100) = 25. Dividing by 1024.0
                                				// keeps the arithmetic in floating point, and
                                				// BigDecimal rounds half up to two decimals first.
                                				double downloadedMb = new BigDecimal(lastsize/1024.0/1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
									//转换double类型数据并保留两位小数
                                				int progressint = (int)((downloadedMb/downMissonData.getSize())*100);//计算下载百分比
                                				viewCache.getnumProgress().setTotalsize(downloadedMb);
        									// A percentage of 0 is shown as 1, as on bind.
        									if(progressint==0){
        										viewCache.getnumProgress().setProgress(1);
        									}else{
        										viewCache.getnumProgress().setProgress(progressint);
        									}
                                    		}else{
                                    			getSizeforInt(downMissonData,viewCache,getContext());
                                    		}
                            			// A PAUSE mission shows the paused view with the progress
                            			// bar, matching what state 2 shows on bind.
                            			if(downMissonData.getState()==DataTypeMap.DownMissionState.PAUSE){
                            				viewCache.getzantingView().setVisibility(View.VISIBLE);
                            				viewCache.getShowProgress().setVisibility(View.VISIBLE);
                            				viewCache.getPause().setVisibility(View.GONE);
                            				viewCache.getDowningView().setVisibility(View.GONE);
                            				viewCache.getWaiting().setVisibility(View.GONE);
											viewCache.getnumProgress().setReachedBarColor(-1618884);
											viewCache.getnumProgress().setProgressTextColor(-1618884);
                            			}else if(downMissonData.getState()==DataTypeMap.DownMissionState.WAITING){
                            				// A WAITING mission counts as queued only when the
                            				// downloader map already holds this app, which gives
                            				// state 99 and the wait view; otherwise the progress
                            				// bar and paused view are shown.
                            				if(DownloadMessionManager.fileDownloaderMap.get(appData.getId())!=null){
                                				viewCache.getDownloadBtn().setVisibility(View.GONE);
                                    			viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                    			viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                    			viewCache.getWaiting().setVisibility(View.VISIBLE);
                                    			viewCache.getPause().setVisibility(View.GONE);
                                        		appData.setState(99);
                                			viewCache.getnumProgress().setReachedBarColor(-14533);
													viewCache.getnumProgress().setProgressTextColor(-14533);
                                			}							
                                    		else{

                                    			viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                				viewCache.getDownloadBtn().setVisibility(View.GONE);
                                    			viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                    			viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                    			viewCache.getWaiting().setVisibility(View.GONE);
                                				viewCache.getzantingView().setVisibility(View.VISIBLE);
                                    			viewCache.getPause().setVisibility(View.GONE);
                                			}
                    			}else{
                    				// Any other mission state counts as active: a downloader with
                    				// downloadSize above 0 shows the pause view and progress,
                    				// while zero or no downloader shows the wait view with the
                    				// progress bar hidden. The item then ends at state 1, whatever
                    				// was copied from the mission.
                    				viewCache.getzantingView().setVisibility(View.GONE);
                    				viewCache.getnumProgress().setReachedBarColor(-9394176);
									viewCache.getnumProgress().setProgressTextColor(-9394176);
                    				if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId())!=null){
                                			if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize>0){
                                				viewCache.getDowningView().setVisibility(View.GONE);
                                				viewCache.getPause().setVisibility(View.VISIBLE);
                                				viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                    			viewCache.getWaiting().setVisibility(View.GONE);

                                			}else{
                                    			viewCache.getWaiting().setVisibility(View.VISIBLE);
                                				viewCache.getDowningView().setVisibility(View.GONE);
                                    			viewCache.getShowProgress().setVisibility(View.GONE);
                                				viewCache.getPause().setVisibility(View.GONE);
                                			}
                                		}else{
                                			viewCache.getWaiting().setVisibility(View.VISIBLE);
                                			viewCache.getDowningView().setVisibility(View.GONE);
                                			viewCache.getShowProgress().setVisibility(View.GONE);
                                			viewCache.getPause().setVisibility(View.GONE);
                                		}
                    				initCustomProgress(viewCache,appData,activity);
                    				appData.setState(1);
                                }
                            }
        				}};
                        messageHandler.sendMessage(msg);

                	}else{
        				// Update with neither a downloaded file nor a mission: state 6 and the
        				// update button.
        				Message msg = new Message();
        				msg.obj = new MessageHandler.HandlerMission(){
        					@Override
        					public void exec() {
        						String tag= (String)viewCache.getDownloadBox().getTag();
        			            if(tag.equals("DownloadBox"+appData.getId())){
        			            	appData.setState(6);
        			            	viewCache.getDownloadBtn().setVisibility(View.GONE);
        							viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
                        			viewCache.getzantingView().setVisibility(View.GONE);
                        			viewCache.getWaiting().setVisibility(View.GONE);
                    			}
        					}
        					};
                        messageHandler.sendMessage(msg);
                    	}
                }else if(appPackInfo!=null&&appPackInfo.versionCode>=appData.getVerionCode())
                {             
                            					Message msg = new Message();
					msg.obj = new MessageHandler.HandlerMission(){
        					@Override
        					public void exec() {
						// Installed at the item's verionCode or newer: a leftover downloaded
						// record has its downloaded state updated by package name. This write runs
						// in the mission on the main thread, and the tag check guards only the
						// views, so it happens even when the row was rebound.
						if(donefile!=null){
                                			DownFileDao df = DownFileDao.getInstance(activity);	
                                				df.updateDownloadedState(appData.getPackageName());
                                			}
        					String tag= (String)viewCache.getDownloadBox().getTag();
                					if(tag.equals("DownloadBox"+appData.getId())){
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
        					};
        				messageHandler.sendMessage(msg);
                	}else if(appPackInfo==null&&donefile!=null){
                		// Not installed but a downloaded record exists: the apk file is checked
                		// first, and a missing file deletes the record, resets the item to state 0
                		// and shows the download button.
                		final File tmpFile=new File(donefile.getApkPath());
                		if(!tmpFile.exists()){
                			DownFileDao df = DownFileDao.getInstance(activity);	
                			df.deleteDownInstall(appData.getId());
                			appData.setState(0);
                			Message msg = new Message();
                 			msg.obj = new MessageHandler.HandlerMission(){
                 			@Override
                 			public void exec() {
								String tag= (String)viewCache.getDownloadBox().getTag();
								if(tag.equals("DownloadBox"+appData.getId())){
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
                			};
                 			messageHandler.sendMessage(msg);
                 			// Returning here skips both the state mission and the install click
                 			// listener below.
                 			return;
                		}
                		Message msg = new Message();
                		msg.obj = new MessageHandler.HandlerMission(){
        					@Override
        					public void exec() {
									String tag= (String)viewCache.getDownloadBox().getTag();
                                    if(tag.equals("DownloadBox"+appData.getId())){
                                        if(donefile.getState()==3){
                                            appData.setState(7);
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                            viewCache.getShowProgress().setVisibility(View.GONE);
                                        }else {
                                        	appData.setState(4);
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                            viewCache.getShowProgress().setVisibility(View.GONE);
                                        }
								}
        					}};
                				messageHandler.sendMessage(msg);
                				// A second mission, queued on the same looper behind the state
                				// mission, gives the install view a click listener holding the apk
                				// path read from the record now.
                				Message click = new Message();
                				click.obj = new MessageHandler.HandlerMission(){
        					@Override
        					public void exec() {
        							viewCache.getDownloadInstallView().setOnClickListener(new View.OnClickListener()
        							{
        								String apkPath ;
        								public View.OnClickListener setData(String path){
        									LogUtil.debug("apkPath: "+path);
        									apkPath = path;
        									return this;
        								}
				                    	
										@Override
										public void onClick(View v) {
											// The file is checked again at click time because it
											// can disappear between binding and the click; a
											// missing file triggers the same reset as above.
											File tmpPath=new File(apkPath);
									            if(!tmpPath.exists()){
									            	DownFileDao df = DownFileDao.getInstance(activity);	
									    			df.deleteDownInstall(appData.getId());
									    			appData.setState(0);
									    			Message msg = new Message();
									    			msg.obj = new MessageHandler.HandlerMission(){
									    			@Override
									    			public void exec() {
															String tag= (String)viewCache.getDownloadBox().getTag();
                                                            if(tag.equals("DownloadBox"+appData.getId())){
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
									    			};
									    			messageHandler.sendMessage(msg);
									    			return;
									            }
											// With external storage mounted and the install
											// preference unset or empty, installSilent runs on a
											// new thread; with any other preference value, or with
											// storage not mounted, ApkUtil.install is called with
											// the path on the UI thread.
											if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
											{
										        if (sp.getString("install", "").equals("")) {
													new Thread(new Runnable() {
														@Override
														public void run() {
															PackageUtils.installSilent(MainApplication.gApp, apkPath,
																	appListItemData.getPackageName(), donefile,
																	adapter,null);
														}
													}).start();
												} else {
													ApkUtil.install(apkPath);  //请求安装
												}
		                                		
											}else
											{
												ApkUtil.install(apkPath);  //请求安装
											}
					                    	
										}
        							}.setData(donefile.getApkPath()));
        						}
        					};
                			messageHandler.sendMessage(click);
                	} else if(downMissonData!=null){
				// Not installed, no downloaded record, but a mission exists: progress is filled
				// the same way as in the update-with-mission branch.
				Message msg = new Message();
        			msg.obj = new MessageHandler.HandlerMission(){
        				@Override
        				public void exec() {
                		
                    		String tag= (String)viewCache.getDownloadBox().getTag();
                            	if(tag.equals("DownloadBox"+appData.getId())){
                    				
	            					appData.setState(downMissonData.getState());
                        			viewCache.getWaiting().setVisibility(View.VISIBLE);
                        			if(DownLoadingAdapter.sizeMap.get(downMissonData.getAppId())!=null){
										long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
										double downloadedMb = new BigDecimal(lastsize/1024.0/1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
										//转换double类型数据并保留两位小数
										int progressint = (int)((downloadedMb/downMissonData.getSize())*100);//计算下载百分比
										viewCache.getnumProgress().setTotalsize(downloadedMb);
        									if(progressint==0){
        									viewCache.getnumProgress().setProgress(1);
        								}else{
        									viewCache.getnumProgress().setProgress(progressint);
        								}
                        			}else{
                        				getSizeforInt(downMissonData,viewCache,getContext());
                        			}
	                    			if(downMissonData.getState()==DataTypeMap.DownMissionState.PAUSE){
	        							viewCache.getDownloadBtn().setVisibility(View.GONE);
	                        			viewCache.getzantingView().setVisibility(View.VISIBLE);
										viewCache.getPause().setVisibility(View.GONE);
										viewCache.getDowningView().setVisibility(View.GONE);
										viewCache.getShowProgress().setVisibility(View.VISIBLE);
										viewCache.getWaiting().setVisibility(View.GONE);
										viewCache.getnumProgress().setReachedBarColor(-1618884);
										viewCache.getnumProgress().setProgressTextColor(-1618884);
	                    			}else if(downMissonData.getState()==DataTypeMap.DownMissionState.WAITING){
	        							viewCache.getDownloadBtn().setVisibility(View.GONE);
	                        			viewCache.getDownloadInstallView().setVisibility(View.GONE);
	                        			viewCache.getAnzhuangzhong().setVisibility(View.GONE);
										viewCache.getWaiting().setVisibility(View.VISIBLE);
										viewCache.getShowProgress().setVisibility(View.VISIBLE);
										viewCache.getnumProgress().setReachedBarColor(-14533);
										viewCache.getnumProgress().setProgressTextColor(-14533);
	                			}else{
	                				// The active case matches the update branch except that the
	                				// wait view shown for a zero downloadSize keeps the progress
	                				// bar visible; the item again ends at state 1.
	                				viewCache.getzantingView().setVisibility(View.GONE);
	                				viewCache.getnumProgress().setReachedBarColor(-9394176);
	        						viewCache.getnumProgress().setProgressTextColor(-9394176);
	        						if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId())!=null){
	                                		if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize>0){
	                                			viewCache.getDowningView().setVisibility(View.GONE);
	                            				viewCache.getShowProgress().setVisibility(View.VISIBLE);
	                                			viewCache.getPause().setVisibility(View.VISIBLE);
	                                			viewCache.getWaiting().setVisibility(View.GONE);
	                                		}else{
	                                			viewCache.getWaiting().setVisibility(View.VISIBLE);
	                                			viewCache.getDowningView().setVisibility(View.GONE);
	                                			viewCache.getShowProgress().setVisibility(View.VISIBLE);
	                                			viewCache.getPause().setVisibility(View.GONE);
	                                		}
	                                	}else{
	                                		viewCache.getWaiting().setVisibility(View.VISIBLE);
	                                		viewCache.getDowningView().setVisibility(View.GONE);
	                                		viewCache.getShowProgress().setVisibility(View.GONE);
	                                		viewCache.getPause().setVisibility(View.GONE);
	                                	}
	                				initCustomProgress(viewCache,appData,activity);
	                				appData.setState(1);	
	                    		}
                			}		
            			}};
                		messageHandler.sendMessage(msg);
	   				}else{
                        Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission(){
        					@Override
        					public void exec() {
					    		// State 0 is set before the tag check, so the item is reset even
					    		// when the row now shows another app; only the view changes wait
					    		// for a matching tag.
					    		appData.setState(0);
								String tag= (String)viewCache.getDownloadBox().getTag();
            						if(tag.equals("DownloadBox"+appData.getId())){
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
        					}};
                        messageHandler.sendMessage(msg);	 
                    }
        		}
            }.setData(appListItemData,viewCache,this).start();
            // The list view and this adapter are recorded in DownloadObjMap under the app id, and
            // the row is returned before the worker has posted anything.
            DownloadObjMap.putItem(appListItemData.getId(), listView, this);
            return rowView;
        }
        public void SetUpdateStateFalse(){
        	isUpdate = false;
        }
        public void SetUpdateStatetrue(){
        	isUpdate = true;
        }

    final void initCustomProgress(ViewCache view, AppListItemData appData,Context context){
    }
    /**
     * 记录起止位置
     * @param start
     * @param end
     */
    public void ShowNowImageView(int start,int end)
    {
    	this.start = start;
    	this.end = end;
    }
/**
 * 获取已下载的大小
 * @param downMissonData
 * @param viewcache
 * @param context
 */
    final  void getSizeforInt(final DownMissonData downMissonData,final ViewCache viewcache,final Context context){
    	// Reads the saved byte counts of a mission on a new thread, then posts a mission that
    	// shows the total as megabytes and a percentage on numProgress; getView calls this when
    	// DownLoadingAdapter.sizeMap has no entry for the app.
    	new Thread(new Runnable() {
			
			// Running total in bytes, added to on the worker before the message is sent and read
			// in exec afterwards.
			private long download = 0;//已下载数据
			@Override
			public void run() {
				FileService fileService = new FileService(context);
				// Records are looked up by the download URL built from the mission's id and token.
				Map<Integer, Long> logdata = fileService.getData(DownloadUtil.getDowmloadUrl(downMissonData.getId(), downMissonData.getToken()));
				Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
				
				// Records are copied into a new map; with no records the map stays empty and the
				// total stays 0.
				if(logdata.size()>0){//有下载记录
					for(Map.Entry<Integer, Long> entry: logdata.entrySet()){
						data.put(entry.getKey(), entry.getValue());
					}
				}
				
				// Only sets of exactly five or exactly one record are summed, reading keys 1 to 5
				// or key 1; any other count, including none, leaves the total at 0, which the
				// display turns into progress 1.
				if(data.size()==5){//5个线程的下载记录
					for(int i = 0;i<5;i++){
						download+=data.get(i+1);
					}
				}else if(data.size()==1){
					for(int i = 0;i<1;i++){
						download += data.get(i+1);
					}
				}
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					
					@Override
					public void exec() {
						// Example: five records of 1048576 bytes each total 5242880 bytes, which
						// is 5.00 MB, and with a mission size of 20 the bar shows 25; a total of 0
						// gives 0, shown as 1.
						double downloadedMb = new BigDecimal(download/1024.0/1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						//转换double类型数据并保留两位小数
						int progressint = (int)((downloadedMb/downMissonData.getSize())*100);//计算下载百分比
						viewcache.getnumProgress().setTotalsize(downloadedMb);
							if(progressint==0){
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
}
