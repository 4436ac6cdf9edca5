/*
 * Shows one strategy article, chosen by the "aid" int extra of the launching Intent, and drives
 * the download, update, install and open controls for the app that the article is about. onCreate
 * reads the extras, builds a main-looper handler, binds views and listeners, and ends with
 * getNetInfo. getNetInfo fetches the article through Volley on API 14 and later, or through
 * DataGeterImpl on a worker thread on older releases. On success it stores appNewsDetail, loads
 * the article page into the WebView, calls onResume to pick the button layout from the installed
 * version and the DownFileDao records, and fills the related list through getOtherList. The UI
 * thread and worker threads share appNewsDetail, downMissonData, progress and the isFresh polling
 * flag, and every action returns early until appNewsDetail is set.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning raised by the setJavaScriptEnabled(true) call in findView.
 */
@SuppressLint("SetJavaScriptEnabled") 
public class AppNewsDetailPage extends Activity {
	private TextView titleView;
	private TextView pubdateView;
	private WebView bodyView;
	private ImageView backBtn;//返回按钮
	/**
	 * Bottom-bar buttons. The layout blocks in this class show at most one of dwbButton, upButton
	 * and insButton, and they show the favourite and share buttons only in the not-installed
	 * layouts and after a cancel.
	 */
	private Button shoucangButton,shareButton,dwbButton,upButton,insButton;//下载按钮
	private RelativeLayout dwingRelativeLayout;//下载进程view
	private RelativeLayout paseRelativeLayout;//已暂停view
	private LinearLayout insRelativeLayout;//已安装view
	private ImageButton pause;//下载进程view 暂停按钮
	private ImageButton star;//已暂停view 下载
	private ImageButton cancelpa;//已暂停view 取消
	private ImageButton canceldw;//下载进程view 取消
	private View loadingTishi;//加载提示
	private Button openButton;//已安装view 打开按钮
	private TextView headTitle;
	/**
	 * Header text taken from the "name" extra in onCreate.
	 */
	private String headString;
	private ImageView searchBtn;
	private ImageView btnShare;
	
	private RequestQueue queue;
	
	private Bundle bundle;
	/**
	 * Id of the article being shown, from the "aid" extra. It is replaced when a related article
	 * is tapped. It differs from appNewsDetail.getAppID(), which identifies the app the article
	 * describes and keys every download and install record.
	 */
	private int appId;
	private DownFileDao downFileDao;
	/**
	 * Stays null until the first article fetch succeeds. It is written from network callbacks, and
	 * each download-area action and share button does nothing while it is null.
	 */
	private AppNewsListData appNewsDetail;//数据结构
	/**
	 * Holds the related-article rows. Its first child is kept, and removeViews(1, ...) clears only
	 * the rows appended by getOtherList.
	 */
	private LinearLayout linAdd;
	private ScrollView scroll;
	private List<AppNewsListData> appNewsList;
	/**
	 * Built on the main looper in onCreate, so messages sent from Volley listeners or worker
	 * threads are handled on the UI thread.
	 */
	private Handler messageHandler;
	private String arcurl;
	/**
	 * Loop condition of the progress poller started in downloading(). It is set true there and
	 * cleared by swPause and onPause.
	 */
	private boolean isFresh = false;
	
	private AppListItemData appDownDetailData;//下载详情
	/**
	 * Last mission record read from DownFileDao by onResume, swStart or the poller. swPause uses
	 * it to fill the paused progress bar.
	 */
	private DownMissonData downMissonData = null;
	/**
	 * Points at whichever progress bar was last chosen: the downloading bar in downloading() or
	 * the paused bar in swPause.
	 */
	private ProgressBar progress = null;
	/**
	 * Routes clicks from the download-area buttons to the sw* actions by view id. Both cancel
	 * buttons go to swCancel, whether the download is running or paused.
	 */
	private	final View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sw_dw_free://下载按钮
				downloadSw();
				break;
			case R.id.sw_dw_update://更新按钮
				swUpdate();
				break;
			case R.id.sw_dw_install://安装按钮
				swInstall();
				break;
			case R.id.sw_pause://暂停按钮
				swPause();
				break;
			case R.id.sw_cancel_dw://取消下载按钮下载中
				swCancel();
				break;
			case R.id.sw_start://继续下载按钮
				swStart();
				break;	
			case R.id.sw_cancel_pa://取消下载按钮暂停
				swCancel();
				break;	
			case R.id.sw_open://打开App
				swOpen();
				break;
			case R.id.sw_uninstall://卸载App
				swUninstall();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_news_detail_page);
		queue = MainApplication.queue;
		bundle = getIntent().getExtras();
		appId = bundle.getInt("aid");
		headString = bundle.getString("name");
		messageHandler = new MessageHandler(Looper.getMainLooper());
		findView();
		intView();
	}
	/**
	 * 初始化view
	 */
	private void findView(){
		// The DAO is obtained here so that onResume, the poller and the install actions can read
		// download records once appNewsDetail exists.
		downFileDao = DownFileDao.getInstance(this);
		loadingTishi = findViewById(R.id.loading_tishi);
		headTitle = (TextView) findViewById(R.id.news_title_headtext);
		headTitle.setText(headString);
		titleView = (TextView)findViewById(R.id.news_title_text);
		pubdateView = (TextView)findViewById(R.id.news_pubdate_text);
		scroll = (ScrollView) findViewById(R.id.scroll);
		bodyView = (WebView)findViewById(R.id.news_webView);
		searchBtn = (ImageView) findViewById(R.id.menu_search);
		btnShare = (ImageView) findViewById(R.id.top_share);
		backBtn = (ImageView) findViewById(R.id.back_btn);
		shoucangButton = (Button) findViewById(R.id.menu_shoucang);
		shareButton = (Button) findViewById(R.id.menu_share);
		dwbButton = (Button) findViewById(R.id.sw_dw_free);
		// The download button starts hidden, so no action is offered until onResume has chosen a
		// layout from the fetched data.
		dwbButton.setVisibility(View.GONE);
		upButton = (Button) findViewById(R.id.sw_dw_update);
		insButton = (Button) findViewById(R.id.sw_dw_install);
		dwingRelativeLayout = (RelativeLayout) findViewById(R.id.sw_dwing_status);
		paseRelativeLayout = (RelativeLayout) findViewById(R.id.sw_dw_pause_status);
		insRelativeLayout = (LinearLayout) findViewById(R.id.sw_dw_installed_status);
		star = (ImageButton) findViewById(R.id.sw_start);
		pause = (ImageButton) findViewById(R.id.sw_pause);
		cancelpa = (ImageButton) findViewById(R.id.sw_cancel_pa);
		canceldw = (ImageButton) findViewById(R.id.sw_cancel_dw);
		linAdd =(LinearLayout) findViewById(R.id.addlin);
		openButton = (Button) findViewById(R.id.sw_open);
		// The article page is loaded from the server with JavaScript, plugins and script-opened
		// windows allowed, while local file access is turned off.
		bodyView.getSettings().setJavaScriptEnabled(true);
		bodyView.getSettings().setPluginState(WebSettings.PluginState.ON);
		bodyView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		bodyView.getSettings().setAllowFileAccess(false);
		bodyView.getSettings().setDefaultTextEncodingName("UTF-8");//设置默认为utf-8   
		//自适应屏幕 
		bodyView.getSettings().setLoadWithOverviewMode(true); 
		bodyView.getSettings().setUseWideViewPort(true);
		bodyView.setWebChromeClient(new WebChromeClient());
	}
	/**
	 * 初始化
	 */
	private void intView(){
		// Top-bar share. It only acts once appNewsDetail is loaded and builds a plain-text chooser
		// whose link is keyed by appId, the article id.
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (appNewsDetail!=null) {
					Intent shareI = new Intent(Intent.ACTION_SEND);
					shareI.setType("text/plain");
					shareI.putExtra(Intent.EXTRA_SUBJECT, "分享");
					shareI.putExtra(Intent.EXTRA_TEXT, "我在应用市场（appstore.example）发现了" 
					+ appNewsDetail.getTitle() 
					+ "，觉得很好，推荐一下！http://api.appstore.example/index.php?m=Article&a=show&aid="+appId); 
					// NEW_TASK is set on the inner Intent only, and createChooser wraps that
					// Intent.
					shareI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(Intent.createChooser(shareI, getTitle())); 
				}
				
				
			}
		});
		
		
		// Opens the search screen with pageType GONGLUE_PAGE, so it searches articles of the same
		// kind as this one.
		searchBtn.setOnClickListener(new View.OnClickListener() {//搜索按钮
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppNewsDetailPage.this,SearchHelperActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("pageType", DataTypeMap.PageType.GONGLUE_PAGE);
				intent.putExtras(bundle);
				startActivity(intent);			
				}
		});
		
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		shoucangButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Bottom-bar share. Unlike the top share, its link is keyed by appNewsDetail.getAppID(),
		// the app's id, not by the article id.
		shareButton.setOnClickListener(new View.OnClickListener() {//分享按钮
			
			@Override
			public void onClick(View v) {
				if (appNewsDetail!=null) {
					Intent shareI = new Intent(Intent.ACTION_SEND);
					shareI.setType("text/plain");
					shareI.putExtra(Intent.EXTRA_SUBJECT, "分享");
					shareI.putExtra(Intent.EXTRA_TEXT, "我在应用市场（appstore.example）发现了" + appNewsDetail.getTitle() + "，觉得很好，推荐一下！" + "http://www.appstore.example/index.php/android/view/aid/" + String.valueOf(appNewsDetail.getAppID())); 
					shareI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(Intent.createChooser(shareI, getTitle())); 
				}
				
			}
		});
		
		// All eight download-area controls share one listener, so a new control needs both a case
		// in listener and a line here.
		dwbButton.setOnClickListener(listener);
		upButton.setOnClickListener(listener);
		insButton.setOnClickListener(listener);
		star.setOnClickListener(listener);
		pause.setOnClickListener(listener);
		cancelpa.setOnClickListener(listener);
		canceldw.setOnClickListener(listener);
		openButton.setOnClickListener(listener);
		// Loading starts only after every listener is attached, so a fast response finds the views
		// wired.
		getNetInfo(appId);
	}
	
	
	/**
	 * 获取网络信息
	 */
	private void getNetInfo(final int id){
		// HONEYCOMB_MR2 is API 13, so API 14 and later use the shared Volley queue, and older
		// releases fall back to DataGeterImpl on a plain thread.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = NetAddress.getGongl(new String[][]{{"aid",id + ""}});
			JsonObjectRequest detailRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// The parsed article is stored before the view work is queued, and the queued
					// work reads the field again when it runs.
					appNewsDetail = NetAddress.getGonglDe(response);

					Message message = Message.obtain();
			        message.obj = new HandlerMission(){

						@Override
						public void exec() {
							titleView.setText(appNewsDetail.getTitle());
							pubdateView.setText(appNewsDetail.getPubdate());
							// Width fills the parent and height wraps the content, so the outer
							// ScrollView does the scrolling instead of the WebView.
							bodyView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							// The body comes from loading the server's article page for this id,
							// not from text in the JSON response.
							bodyView.loadUrl("http://api.appstore.example/index.php?m=Article&a=show&aid=" + id);
							((LinearLayout)findViewById(R.id.news_body_layout)).setVisibility(View.VISIBLE);
							loadingTishi.setVisibility(View.GONE);
							// Calling onResume directly re-runs the button-state decision now that
							// appNewsDetail is set. It also repeats super.onResume,
							// bodyView.onResume and the analytics page-start calls.
							onResume();
							// Related articles are looked up by the app's id, not by the article
							// id.
							getOtherList(appNewsDetail.getAppID());
						}
					};
			        AppNewsDetailPage.this.messageHandler.sendMessage(message);
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the loading hint is hidden and a toast appears, but the article
					// layout stays hidden.
					loadingTishi.setVisibility(View.GONE);
					Toast.makeText(AppNewsDetailPage.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
			}){
				// Each attempt times out after 2000 ms, and a backoff multiplier of 0 keeps every
				// retry at 2000 ms. With 10 retries there are up to 11 attempts, about 22 s,
				// before the error listener runs.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2*1000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			};
			queue.add(detailRequest);
		}else{//低版本使用
			// Older-release path: the fetch runs on a new thread, and both outcomes reach the
			// views only through messageHandler.
			new Thread(){
				@Override
				public void run() {
					new DataGeterImpl().getNewsDetailData(new String[][]{{"aid",id + ""}}, new GetDataBackcall() {
						
						@Override
						public void errorBackcall(Object option) {
							Message message = Message.obtain();
							message.obj = new HandlerMission(){

								@Override
								public void exec() {
									loadingTishi.setVisibility(View.GONE);
									Toast.makeText(AppNewsDetailPage.this, "加载失败", Toast.LENGTH_SHORT).show();
								}
							};
							AppNewsDetailPage.this.messageHandler.sendMessage(message);
						}
						
						@Override
						public void backcall(Object option) {
							// The result arrives as an Object[] whose first element is the
							// article.
							appNewsDetail = (AppNewsListData)((Object[])option)[0];
							Message message = Message.obtain();
					        message.obj = new HandlerMission(){

								@Override
								public void exec() {
									titleView.setText(appNewsDetail.getTitle());
									pubdateView.setText(appNewsDetail.getPubdate());
									// Unlike the Volley path, this path keeps the WebView's layout
									// params from the layout file.
									bodyView.loadUrl("http://api.appstore.example/index.php?m=Article&a=show&aid=" + id);
									((LinearLayout)findViewById(R.id.news_body_layout)).setVisibility(View.VISIBLE);
									loadingTishi.setVisibility(View.GONE);
									onResume();
									getOtherList(appNewsDetail.getAppID());
								}
							};
					        AppNewsDetailPage.this.messageHandler.sendMessage(message);
						}
					}, AppNewsDetailPage.this);
				}
			}.start();
		}
	}
	/**
	 * 获取攻略列表
	 */
	private void getOtherList(final int aid){
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = NetAddress.getAppStr(new String[][]{{"aid",aid+""},{"type","gonglue"}});
			StringRequest strR = new StringRequest(url,new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// The raw string is captured for the queued work, and parsing happens inside
					// exec on the main looper.
					final String shuju = new String(response);
					Message message = Message.obtain();
			        message.obj = new HandlerMission(){

						@Override
						public void exec() {
							String json = new String(shuju);
							JSONObject rs;
							try {
								rs = new JSONObject(json);
								// If the JSON does not parse, the exception is printed and no rows
								// are added.
								appNewsList = NetAddress.getAppStrData(rs);
								try {
									for(final AppNewsListData appNewsListData:appNewsList){
						        		View viewItem=View.inflate(AppNewsDetailPage.this.getApplicationContext(), R.layout.rel_item_view, null);
										RelativeLayout relAdd = (RelativeLayout) viewItem.findViewById(R.id.otherview);
										TextView txtAdd = (TextView) viewItem.findViewById(R.id.othertitle);
										txtAdd.setText(appNewsListData.getTitle());
										//单击事件，重新加载界面等信息
										relAdd.setOnClickListener(new View.OnClickListener() {	
											@Override
											public void onClick(View v) {
												// Keeps child 0 and removes the rest. For example,
												// with 6 children it removes the 5 rows at indices 1
												// to 5.
												linAdd.removeViews(1, linAdd.getChildCount() -1);
												//更新id
												appId=appNewsListData.getId();
												getNetInfo(appId);
												//置顶
												scroll.scrollTo(0, 0);
												}
										});
										//将以上所有的relAdd加入linAdd
										linAdd.addView(relAdd);
						        	}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					};
			        AppNewsDetailPage.this.messageHandler.sendMessage(message);
					
				}
			},new Response.ErrorListener() {

				// Errors are ignored, so the related list simply stays empty.
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			queue.add(strR);
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					new DataGeterImpl().getNewsListData(new String[][]{{"aid",aid+""},{"type","gonglue"}}, new GetDataBackcall() {
						
						@Override
						public void errorBackcall(Object option) {
						}
						
						@Override
						public void backcall(final Object option) {
							Message msgo = Message.obtain();
							msgo.obj = new HandlerMission() {
								
								@Override
								public void exec() {
									// Unchecked cast: the first element of the Object[] result is
									// taken as the list of related articles.
									appNewsList = (List<AppNewsListData>) ((Object[]) option)[0];
									try {
										for (final AppNewsListData appNewsListData : appNewsList) {
											View viewItem=View.inflate(AppNewsDetailPage.this.getApplicationContext(), R.layout.rel_item_view, null);
											RelativeLayout relAdd = (RelativeLayout) viewItem.findViewById(R.id.otherview);
											TextView txtAdd = (TextView) viewItem.findViewById(R.id.othertitle);
											txtAdd.setText(appNewsListData.getTitle());
											//单击事件，重新加载界面等信息
											relAdd.setOnClickListener(new View.OnClickListener() {	
												@Override
												public void onClick(View v) {
													linAdd.removeViews(1, linAdd.getChildCount() -1);
													//更新id
													appId=appNewsListData.getId();
													getNetInfo(appId);
													//置顶
													scroll.scrollTo(0, 0);
													}
											});
											//将以上所有的relAdd加入linAdd
											linAdd.addView(relAdd);
						        		}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							};
							messageHandler.sendMessage(msgo);
						}
					}, AppNewsDetailPage.this);
				}
			}).start();
		}
	}
	/**
	 * 下载按钮状态下载动作
	 */
	private void downloadSw(){
		downloading();
		Message msg = new Message();
		msg.obj = new HandlerMission(){

			@Override
			public void exec() {
				shoucangButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
				dwbButton.setVisibility(View.GONE);
				upButton.setVisibility(View.GONE);
				insButton.setVisibility(View.GONE);
				dwingRelativeLayout.setVisibility(View.VISIBLE);
				paseRelativeLayout.setVisibility(View.GONE);
				insRelativeLayout.setVisibility(View.GONE);
			}
			
		};
		messageHandler.sendMessage(msg);
		if (appNewsDetail != null) {
			new Thread(){
				public void run() {
					new DataGeterImpl().getAppDownDetailData(
							new String[][]{{"aid",String.valueOf(appNewsDetail.getAppID())}},
							new GetDataBackcall() {

						// If the detail fetch fails, errorBackcall does nothing, and the
						// downloading layout stays on screen with no mission started.
						@Override
						public void backcall(Object option) {
							appDownDetailData = (AppListItemData) option;
							DownloadMessionManager.startNewDownloadMession(appDownDetailData, AppNewsDetailPage.this, new StateListen() {

								@Override
								public void state(String state) {}
							});
						}
						@Override
						public void errorBackcall(Object option) {
						}
					}, AppNewsDetailPage.this);
				};
			}.start();
		}
	}
	/**
	 * 安装按钮，安装动作
	 */
	private void swInstall(){
		if (appNewsDetail != null) {
		AppData installAppData = downFileDao.getDownloadedData(appNewsDetail.getAppID());
		File tmpPath = new File(installAppData.getApkPath());
		if (!tmpPath.exists()) {
			DownFileDao df = DownFileDao.getInstance(this);
			df.deleteDownInstall(appNewsDetail.getAppID());
			// The file is gone, so the page offers the download again instead of installing.
			insButton.setVisibility(View.GONE);
			dwbButton.setVisibility(View.VISIBLE);
			return;
		}
		ApkUtil.install(installAppData.getApkPath());
		}
	}
	/**
	 * 为更新按钮，下载新版本的游戏
	 */
	private void swUpdate(){
		downloadSw();
	}
	/**
	 * 继续下载，改变按钮状态为下载进程
	 */
	private void swStart(){
		if (appNewsDetail != null) {
			new Thread(){
				public void run() {
					downMissonData = downFileDao.getDownMissonData(appNewsDetail.getAppID());
					// If no record exists, nothing is restarted, even though the downloading
					// layout has already been posted below.
					if (downMissonData == null) {
						return;// 任务记录已不在
					}
					downloading();
					GetApkInfoOnPhone.sendTongji(AppNewsDetailPage.this, downMissonData.getId() + "", downMissonData.getToken());
					DownloadMessionManager.startNewDownloadMession(downMissonData, AppNewsDetailPage.this, new StateListen() {
						
						@Override
						public void state(String state) {
						}
					});
				};
			}.start();
			Message msg = new Message();
			msg.obj = new HandlerMission(){
				
				@Override
				public void exec() {
					shoucangButton.setVisibility(View.GONE);
					shareButton.setVisibility(View.GONE);
					dwbButton.setVisibility(View.GONE);
					upButton.setVisibility(View.GONE);
					insButton.setVisibility(View.GONE);
					dwingRelativeLayout.setVisibility(View.VISIBLE);
					paseRelativeLayout.setVisibility(View.GONE);
					insRelativeLayout.setVisibility(View.GONE);
				}
				
			};
			messageHandler.sendMessage(msg);
		}
	}
	/**
	 * 暂停操作
	 * 改变后续动作按钮为继续下载和取消
	 */
	private void swPause(){
		if (appNewsDetail != null) {
			// The paused layout has its own progress bar, and progress now points at it.
			progress = (ProgressBar) findViewById(R.id.down_manage_progress_pa);
			new Thread(){
				public void run()  {
					isFresh = false;
					DownloadMessionManager.stopDownMisson(appNewsDetail.getAppID());
				}
			}.start();
			if (downMissonData != null) {// 任务记录可能还没写入
				// Uses the last polled value. If no poll has stored a record yet, the paused bar
				// keeps whatever it showed before.
				progress.setProgress(downMissonData.getProgress());
			}
			Message msg = new Message();
			msg.obj = new HandlerMission(){
				
				@Override
				public void exec() {
					shoucangButton.setVisibility(View.GONE);
					shareButton.setVisibility(View.GONE);
					dwbButton.setVisibility(View.GONE);
					upButton.setVisibility(View.GONE);
					insButton.setVisibility(View.GONE);
					dwingRelativeLayout.setVisibility(View.GONE);
					paseRelativeLayout.setVisibility(View.VISIBLE);
					insRelativeLayout.setVisibility(View.GONE);
				}
				
			};
			messageHandler.sendMessage(msg);
		}
	}
	/**
	 * 取消下载
	 * 改变按钮状态并删除已下载文件
	 */
	private void swCancel(){
		if (appNewsDetail!=null) {
			new Thread(){
				public void run() {
					DownloadMessionManager.stopDownMisson(appNewsDetail.getAppID());
					FileService fileService = new FileService(AppNewsDetailPage.this);
					fileService.deleteDowning(appNewsDetail.getAppID());
				};
			}.start();
			
			Message msg = new Message();
			msg.obj = new HandlerMission(){
				
				@Override
				public void exec() {
					shoucangButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					dwbButton.setVisibility(View.VISIBLE);
					upButton.setVisibility(View.GONE);
					insButton.setVisibility(View.GONE);
					dwingRelativeLayout.setVisibility(View.GONE);
					paseRelativeLayout.setVisibility(View.GONE);
					insRelativeLayout.setVisibility(View.GONE);
				}
				
			};
			messageHandler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		queue.cancelAll(this);
	}
	@Override
	protected void onPause() {
		isFresh = false;
		super.onPause();
		MobclickAgent.onPageEnd("AppNewsDetailPage");
		MobclickAgent.onPause(this);
		if (bodyView!=null) {
			bodyView.onPause();
		}
	}
	/**
	 * 进入下载进程状态
	 * 进度更新
	 */
	private void downloading() {
if (appNewsDetail != null) {
		progress = (ProgressBar) findViewById(R.id.down_manage_progress_dwing);
		isFresh = true;
		new Thread(){
			public void run() {
				while (isFresh) {
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
						LogUtil.error(e1);
					}
					// The record is read again on every tick, so progress follows what the
					// download manager writes to the database. A null record just skips that tick.
					downMissonData = downFileDao.getDownMissonData(appNewsDetail.getAppID());
					if(downMissonData != null){
					progress.setProgress(downMissonData.getProgress());
					}
				}
			}
		}.start();
		Message msg = new Message();
		msg.obj = new HandlerMission(){
			
			@Override
			public void exec() {
				shoucangButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
				dwbButton.setVisibility(View.GONE);
				upButton.setVisibility(View.GONE);
				insButton.setVisibility(View.GONE);
				dwingRelativeLayout.setVisibility(View.VISIBLE);
				paseRelativeLayout.setVisibility(View.GONE);
				insRelativeLayout.setVisibility(View.GONE);
			}
			
		};
		messageHandler.sendMessage(msg);
	}
	}
	/**
	 * 打开按钮，打开app动作
	 */
	private void swOpen(){
		if (appNewsDetail!=null) {
			new Thread(){
				public void run() {
					new DataGeterImpl().getAppDownDetailData(
							new String[][]{{"aid",String.valueOf(appNewsDetail.getAppID())}},
							new GetDataBackcall() {

						@Override
						public void backcall(Object option) {
							appDownDetailData = (AppListItemData) option;
							ApkUtil.runApp(appDownDetailData.getPackageName());
						}
						@Override
						public void errorBackcall(Object option) {
						}
					}, AppNewsDetailPage.this);
				};
			}.start();
		}
	}
	/**
	 * 卸载按钮，卸载动作
	 */
	private void swUninstall(){
		if (appNewsDetail!=null) {
			new Thread(){
				public void run() {
					new DataGeterImpl().getAppDownDetailData(
							new String[][]{{"aid",String.valueOf(appNewsDetail.getAppID())}},
							new GetDataBackcall() {

						@Override
						public void backcall(Object option) {
							appDownDetailData = (AppListItemData) option;
							ApkUtil.uninstall(appDownDetailData.getPackageName());
						}
						@Override
						public void errorBackcall(Object option) {
						}
					}, AppNewsDetailPage.this);
				};
			}.start();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		if (appNewsDetail != null) {
			new Thread(){
				public void run() {
					downMissonData = downFileDao.getDownMissonData(appNewsDetail.getAppID());
					// Raises this worker to display priority so that the layout decision is not
					// held back.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);//设置线程优先级
					//apk包已安装，读取已安装apk包 信息和下载数据库记录的 信息 进行版本比对
					PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(AppNewsDetailPage.this, appNewsDetail.getPackageName());
					//AppData从下载数据库记录中查询
					AppData donefile = downFileDao.getDownloadedData(appNewsDetail.getAppID());
					if (appPackInfo != null && appPackInfo.versionCode < appNewsDetail.getVersionCode()) {//是否已经需要更新版本
						if (donefile != null) {
							Message msg = new Message();
							msg.obj = new HandlerMission(){
								@Override
								public void exec() {
									shoucangButton.setVisibility(View.GONE);
									shareButton.setVisibility(View.GONE);
									dwbButton.setVisibility(View.GONE);
									upButton.setVisibility(View.GONE);
									insButton.setVisibility(View.VISIBLE);
									dwingRelativeLayout.setVisibility(View.GONE);
									paseRelativeLayout.setVisibility(View.GONE);
									insRelativeLayout.setVisibility(View.GONE);
								}
								
							};
							messageHandler.sendMessage(msg);						
						}else if (downMissonData != null) {
							//下载进程中，进入下载进程状态
							downloading();
						}else {
							Message msg = new Message();
							msg.obj = new HandlerMission(){
								
								@Override
								public void exec() {
									shoucangButton.setVisibility(View.GONE);
									shareButton.setVisibility(View.GONE);
									dwbButton.setVisibility(View.GONE);
									upButton.setVisibility(View.VISIBLE);
									insButton.setVisibility(View.GONE);
									dwingRelativeLayout.setVisibility(View.GONE);
									paseRelativeLayout.setVisibility(View.GONE);
									insRelativeLayout.setVisibility(View.GONE);
								}
								
							};
							messageHandler.sendMessage(msg);
						}
					}else if (appPackInfo != null && appPackInfo.versionCode >= appNewsDetail.getVersionCode()) {
						Message msg = new Message();
						msg.obj = new HandlerMission(){
							
							@Override
							public void exec() {
								shoucangButton.setVisibility(View.GONE);
								shareButton.setVisibility(View.GONE);
								dwbButton.setVisibility(View.GONE);
								upButton.setVisibility(View.GONE);
								insButton.setVisibility(View.GONE);
								dwingRelativeLayout.setVisibility(View.GONE);
								paseRelativeLayout.setVisibility(View.GONE);
								insRelativeLayout.setVisibility(View.VISIBLE);
							}
							
						};
						messageHandler.sendMessage(msg);
					}else if (appPackInfo == null) {//未安装
						if (downFileDao.getDownloadedData(appNewsDetail.getAppID()) != null) {
							Message msg = new Message();
							msg.obj = new HandlerMission(){
								
								@Override
								public void exec() {
									shoucangButton.setVisibility(View.VISIBLE);
									shareButton.setVisibility(View.VISIBLE);
									dwbButton.setVisibility(View.GONE);
									upButton.setVisibility(View.GONE);
									insButton.setVisibility(View.VISIBLE);
									dwingRelativeLayout.setVisibility(View.GONE);
									paseRelativeLayout.setVisibility(View.GONE);
									insRelativeLayout.setVisibility(View.GONE);
								}
								
							};
							messageHandler.sendMessage(msg);
						}else if( downFileDao.getDownMissonData(appNewsDetail.getAppID()) != null && downMissonData.getState() != DataTypeMap.DownMissionState.PAUSE){//下载进程中状态，更新ui绑定
							downloading();
						}else if (downFileDao.getDownMissonData(appNewsDetail.getAppID()) != null && downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
							// Called from the worker thread, swPause shows the paused layout,
							// sends a stop for the mission and fills the paused bar.
							swPause();
						}else {
							//还没有下载，没有下载过，没有安装过
							Message msg = new Message();
							msg.obj = new HandlerMission(){
								
								@Override
								public void exec() {
									shoucangButton.setVisibility(View.VISIBLE);
									shareButton.setVisibility(View.VISIBLE);
									dwbButton.setVisibility(View.VISIBLE);
									upButton.setVisibility(View.GONE);
									insButton.setVisibility(View.GONE);
									dwingRelativeLayout.setVisibility(View.GONE);
									paseRelativeLayout.setVisibility(View.GONE);
									insRelativeLayout.setVisibility(View.GONE);
								}
								
							};
							messageHandler.sendMessage(msg);
						}
					}
				};
			}.start();
		}
		// The WebView is resumed even before any article has loaded.
		if (bodyView!=null) {
			bodyView.onResume();
		}
		// Opens the analytics page and session that onPause closes.
		MobclickAgent.onPageStart("AppNewsDetailPage");MobclickAgent.onResume(this);
	}

	
}
