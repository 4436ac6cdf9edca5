/*
 * An Activity that shows one app's header (icon, name, size, type), a paged list of guide entries,
 * and a strip of download, update, install and launch buttons. onCreate reads the intent extras
 * into fields, loads the icon, may fetch the type name, and wires the buttons and the
 * pull-to-refresh view. onResume then recomputes the button state in UpdateDate and loads the
 * first page once. Worker threads never touch views directly: they wrap UI work in
 * MessageHandler.HandlerMission objects and send them to a handler bound to the main looper. Every
 * download action reads the shared MainAppDetail.appData and DownloadMessionManager, and
 * ProgressThread polls the active downloader to move the progress bar.
 */
package com.rensavik.androidbox.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.AppNewsListAdapter;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppDetailListData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.view.PullToRefreshView;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both pull-to-refresh listeners, so one PullToRefreshView drives both paths: pulling
 * down reloads page 1 and pulling up appends the next page.
 */
public class AppStrategyFragment extends Activity implements PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener {
	private int appId;
	/**
	 * versionCode of the installed packagename. It stays 0 when there are no extras or the package
	 * is not installed.
	 */
	private int version = 0;
	/**
	 * Size in MB shown in the header and passed to the progress bar on each update. In the token
	 * branch of onCreate it is replaced by sumSize.
	 */
	private float size;
	private boolean isInit;
	private boolean next = true;
	private boolean isStatus = true;
	private String packagename;
	private float sumSize;
	private String token;
	private String icon;
	private View loadMoreView;
	private String type;
	private ListView listNew;
	/**
	 * 1-based page index. Header refresh resets it to 1. Footer refresh increments it before the
	 * request and decrements it when the request fails.
	 */
	private int pageNo = 1;
	private AppNewsListAdapter appNewsListAdapter;
	private List<AppNewsListData> appNewsList;
	private View viewloadingTishi;
	/**
	 * Static, set from the "name" extra and passed to every AppNewsListAdapter this screen
	 * creates.
	 */
	public static String headTitle;
	private RequestQueue queue;
	public static AppStrategyFragment appstrate;
	private PullToRefreshView mPullToRefreshView;
	private boolean isBrokenNetViewAdded = false;
	private View brokenNetView;
	private Button anzhuangbutton;
	private Button anzhuangzhong;
	private RelativeLayout rel;
	private Button gengxinbutton;
	private DownFileDao downFileService;
	private CustomProgress progress;
	private Button downloadBtn;
	private Button zantingbutton;
	private TextView typename;
	/**
	 * Bound to the main looper in onCreate, before intDownload and before onResume. Every
	 * background callback here sends its UI mission through this handler.
	 */
	private Handler messageHandler;
	private Button waitButton;
	private ImageView btnBack;

	private Button yianzhuangbutton;
	/**
	 * Uses fixed US symbols so the formatted text always has '.' as the decimal separator. That
	 * lets Float.parseFloat in onCreate read it back. A locale such as German would produce
	 * "5,00", and parsing that would fail.
	 */
	private final DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this instance in the static field before anything else runs.
		appstrate = this;
		downFileService = DownFileDao.getInstance(this);
		Bundle bundle = getIntent().getExtras();
		queue=MainApplication.queue;
		// Arms showData so the first onResume loads page 1. Later resumes skip the load.
		isInit = true;
		if (bundle != null) {
			appId = bundle.getInt("id");
			headTitle = bundle.getString("name");
			icon = bundle.getString("image");
			type=bundle.getString("type");
			size = bundle.getFloat("size");
			packagename = bundle.getString("packagename");
			token=bundle.getString("token");
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packInfo;
			 try {
				// Throws NameNotFoundException when packagename is not installed. The catch only
				// logs it, so version and sumSize keep their defaults of 0.
				packInfo = packageManager.getPackageInfo(packagename, 0);
				version = packInfo.versionCode;
				// Reads the length of the installed APK file and narrows it to int. Example:
				// 5,242,880 bytes gives 5242880/1024/1024 = 5.0, which is formatted as "5.00" and
				// parsed into sumSize = 5.0.
				int apkBytes = new Long(new File(packInfo.applicationInfo.publicSourceDir.toString()).length())
						.intValue();
				String apkFileSize = df.format(apkBytes/1024f/1024f);
				sumSize =Float.parseFloat(apkFileSize);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// For this token value the screen builds its own AppListItemData from the extras and
			// the installed versionCode. It stores that as MainAppDetail.appData, which every
			// download button and UpdateDate read. The header size then switches to the installed
			// APK size.
			if("10086".equals(token)){
				AppListItemData data=new AppListItemData();
				data.setPackageName(packagename);
				data.setId(appId);
				data.setVerionCode(version);
				MainAppDetail.appData=data;
				size=sumSize;
			}
		}
		loadMoreView = View.inflate(this, R.layout.load_more,null);
		setContentView(R.layout.activity_app_detail_news_page);
		rel=(RelativeLayout)findViewById(R.id.relative);
		ImageView iconview = (ImageView) findViewById(R.id.app_list_item_ico_img);
		TextView sizename=(TextView)findViewById(R.id.game_size_tv);
		TextView name = (TextView) findViewById(R.id.app_list_item_name_text1);
		typename = (TextView) findViewById(R.id.app_list_item_size_text);
		// Shows the float followed by "M", so a size of 5.0 displays as "5.0M".
		sizename.setText(size+"M");
		btnBack = (ImageView)findViewById(R.id.back_btn);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AppStrategyFragment.this.finish();
			}});

		// API levels above HONEYCOMB_MR2 (14 and up) load the icon through Volley's ImageLoader,
		// with default_image shown while loading and on error. Older devices use ShutterbugManager
		// instead. getNetInfo and onFooterRefresh split on the same level.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			ImageLoader imageLoader=new ImageLoader(MainApplication.queue,new BitmapCache());
			ImageLoader.ImageListener listener=ImageLoader.getImageListener(iconview, R.drawable.default_image,
					R.drawable.default_image);
			imageLoader.get(icon, listener);
		}else{
			ShutterbugManager shutter = new ShutterbugManager(this);
			shutter.download(icon, iconview);
		}

		name.setText(headTitle);
		messageHandler=new MessageHandler(Looper.getMainLooper());
		// A type of "-1" means the type name is fetched over the network. Any other value is shown
		// as it is.
		if("-1".equals(type))
			initDataType();
		else
			typename.setText(type);
		// These run after setContentView because they look up views. IntView must follow FindView,
		// since it registers listeners on the mPullToRefreshView that FindView finds.
		intDownload();
		FindView();
		IntView();
	}
	/**
	 * Runs DataGeterImpl.getData with the app id on a new thread. On success it casts the result
	 * to AppDetailListData and sends a mission that sets typename. On failure it sends a mission
	 * that shows a toast asking the user to check the network.
	 */
	public void initDataType(){
		new Thread(){
		public void run(){
			DataGeterImpl dataGeterImpl=new DataGeterImpl();
				dataGeterImpl.getData(new String[][]{{"aid",appId+""}},new GetDataBackcall(){
					@Override
					public void backcall(final Object option) {
						final AppDetailListData appData=(AppDetailListData)option;
	                    // Message.obtain takes a pooled message. Its obj carries the mission that
	                    // MessageHandler will run.
	                    Message message=Message.obtain();
						message.obj=new MessageHandler.HandlerMission(){

						public void exec() {
							typename.setText(appData.getTypename());}};
							messageHandler.sendMessage(message);}@Override
							public void errorBackcall(Object option) {
							Message message=Message.obtain();
							message.obj=new MessageHandler.HandlerMission(){
								public void exec() {
									Toast.makeText(AppStrategyFragment.this, "游戏类型获取失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();}};
									messageHandler.sendMessage(message);}}
				,AppStrategyFragment.this);}
		}.start();
	}
	
	/**
	 * Starts appNewsList empty. The first successful getNetInfo replaces it with the first page.
	 */
	private void FindView() {
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more,null);
		listNew = (ListView) findViewById(R.id.news_list_view);
		viewloadingTishi = findViewById(R.id.loading_tishi);
		appNewsList=new ArrayList<AppNewsListData>();
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);

	}

	private void IntView() {
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
	}

	/**
	 * Requests page pageNo (15 items, type "gonglue") for this app. On success it replaces
	 * appNewsList and builds a new adapter, so it resets the list rather than appending. An empty
	 * page hides the loading hint and the pull view and shows the emety view instead. JSON and
	 * network errors both go to errorLogView.
	 */
	private void getNetInfo(final RelativeLayout view) {
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			String url=NetAddress.getAppStr(new String[][]{{"aid",appId+""},{"type","gonglue"},{"page",pageNo+""},{"pageSize","15"}});
		StringRequest sq= new StringRequest(url,new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				final String json=new String(response);
					try {
						final JSONObject rs=new JSONObject(json);
						// getBoolean throws JSONException when "next" is missing. Control then
						// jumps to errorLogView before the list or adapter is touched.
						next=rs.getBoolean("next");
						appNewsList=NetAddress.getAppStrData(rs);
						if(appNewsList!=null&&appNewsList.size()>0){
							appNewsListAdapter = new AppNewsListAdapter(AppStrategyFragment.this,appNewsList,
									listNew,headTitle);
							listNew.setAdapter(appNewsListAdapter);
							viewloadingTishi.setVisibility(View.GONE);
						}else{
							viewloadingTishi.setVisibility(View.GONE);
							View empeyView=findViewById(R.id.emety);
							listNew.setEmptyView(empeyView);
							// The empty case also completes the header refresh, so the spinner
							// stops before the pull view is hidden.
							mPullToRefreshView.onHeaderRefreshComplete();
							mPullToRefreshView.setVisibility(View.GONE);
							mPullToRefreshView.refreshDrawableState();
						}
					} catch (JSONException e) {
						errorLogView();
					}

			}},new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					errorLogView();
				}}){
		            private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

					@Override
		            public RetryPolicy getRetryPolicy() {
					 // 2000 ms timeout, up to 10 retries, backoff multiplier 0, so every attempt
					 // keeps the 2 s timeout. Worst case is about 11 attempts × 2 s ≈ 22 s before
					 // errorLogView runs.
					 return retryPolicy;
					}
				};
			// Lets Volley answer a repeat of the same URL from its cache.
			sq.setShouldCache(true);
	         queue.add(sq);
		}else{
		// Pre-API-14 path. DataGeterImpl runs on a worker thread and hands back an Object[] whose
		// index 0 is the page list and index 1 is the Boolean next flag.
		new Thread(new Runnable(){
			@Override
			public void run() {
				DataGeterImpl dataGeterImpl=new DataGeterImpl();
					dataGeterImpl.getNewsListData(new String[][]{{"aid",appId+""},{"type","gonglue"},{"page",pageNo+""},{"pageSize","15"}},new GetDataBackcall(){
						@Override
						public void errorBackcall(Object option) {
							Message message=Message.obtain();
							message.obj=new MessageHandler.HandlerMission(){
								public void exec() {
										viewloadingTishi.setVisibility(View.GONE);
										View empeyView=findViewById(R.id.emety);
										listNew.setEmptyView(empeyView);
								}
                     };
							messageHandler.sendMessage(message);

						}@SuppressWarnings("unchecked")
						@Override
						public void backcall(final Object option){
							// The flag is read on the worker thread. The list itself is cast
							// inside the mission, where it also replaces appNewsList.
							next=(Boolean) ((Object[]) option)[1];
							Message message=Message.obtain();
							message.obj=new MessageHandler.HandlerMission(){

							@Override
							public void exec() {
								appNewsList=(List<AppNewsListData>)((Object[]) option)[0];
								if(appNewsList!=null&&appNewsList.size()>0){
									appNewsListAdapter = new AppNewsListAdapter(AppStrategyFragment.this,appNewsList,
											listNew,headTitle);
									listNew.setAdapter(appNewsListAdapter);
									viewloadingTishi.setVisibility(View.GONE);
								}else{
									viewloadingTishi.setVisibility(View.GONE);
									View empeyView=findViewById(R.id.emety);
									listNew.setEmptyView(empeyView);
									mPullToRefreshView.onHeaderRefreshComplete();
									mPullToRefreshView.setVisibility(View.GONE);
									mPullToRefreshView.refreshDrawableState();}}};
							messageHandler.sendMessage(message);
					}},getApplicationContext());	
			}}).start();}
	 }


	/**
	 * Inflates the broken-network view once and caches it; this method never adds it to rootView.
	 * Its refresh button shows the list and loading hint again, removes the view, clears
	 * isBrokenNetViewAdded and retries getNetInfo.
	 */
	private void initBrokenNetView(final RelativeLayout rootView) {
		if (brokenNetView == null) {
			brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
			brokenNetView.findViewById(R.id.broken_net_refresh).setOnClickListener(new OnClickListener() {@Override
				public void onClick(View v) {
				listNew.setVisibility(View.VISIBLE);
				viewloadingTishi.setVisibility(View.VISIBLE);
				rootView.removeView(brokenNetView);
				isBrokenNetViewAdded = false;
				getNetInfo(rootView);
				}
			});
		}
	}

	/**
	 * Safe to call from any thread because it only sends a mission. The mission hides the loading
	 * hint, attaches the emety view as the list's empty view and completes the header refresh. It
	 * leaves appNewsList unchanged.
	 */
	public void errorLogView(){
		Message message=Message.obtain();
		message.obj=new MessageHandler.HandlerMission(){
			public void exec() {
					viewloadingTishi.setVisibility(View.GONE);
					View empeyView=findViewById(R.id.emety);
					listNew.setEmptyView(empeyView);
					mPullToRefreshView.onHeaderRefreshComplete();
		}};
		messageHandler.sendMessage(message);
	}
	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
				// The reload runs after a 500 ms delay, posted to the refresh view's queue.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						pageNo = 1;// 下拉刷新从第一页起
						getNetInfo(rel);
						String label = "";
						// Update the LastUpdatedLabel
						view.onHeaderRefreshComplete(label);
					}
				}, 500);
	}

	@Override
	public void onFooterRefresh(final PullToRefreshView view) {
		// After 500 ms, requests the next page (15 a page, as the first) and appends it to
		// appNewsList. pageNo is incremented before the request. The footer is only completed when
		// a non-empty page arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isStatus=false;
				// Incremented before the request. Example: after page 1 loads, a pull asks for
				// page 2. If that fails, pageNo returns to 1, so the next pull asks for page 2
				// again.
				pageNo++;
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
					String url=NetAddress.getAppStr(new String[][]{{"aid",appId+""},{"type","gonglue"},{"page",pageNo+""},{"pageSize","15"}});
					StringRequest sq= new StringRequest(url,new Response.Listener<String>(){
						@Override
						public void onResponse(String response) {
							final String json=new String(response);
								try {
									final JSONObject rs=new JSONObject(json);
									next=rs.getBoolean("next");
									Message message=Message.obtain();
									message.obj=new MessageHandler.HandlerMission(){
									public void exec() {
										try {
											// The mission reads the page from the parsed JSON. A
											// non-empty page is appended to appNewsList and the
											// adapter is notified. In both the empty and non-empty
											// case the footer refresh is completed.
											if(NetAddress.getAppStrData(rs)!=null&&NetAddress.getAppStrData(rs).size()!=0){
												appNewsList.addAll(NetAddress.getAppStrData(rs));
	                                            appNewsListAdapter.notifyDataSetChanged();
	                                            mPullToRefreshView.onFooterRefreshComplete();	
	                                     }else{
	                                            mPullToRefreshView.onFooterRefreshComplete();
	                                     }
	                                      } catch (Exception e) {
	                                                  e.printStackTrace();
	                                                   }}
	                                                };
	                                         messageHandler.sendMessage(message);	
									} catch (JSONException e) {
									 errorLogView();
								}

		}},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Rolls the page index back so the failed page is requested again, then stops the
				// footer spinner.
				pageNo--;
				mPullToRefreshView.onFooterRefreshComplete();
				errorLogView();
			}});
				sq.setShouldCache(true);
		         queue.add(sq);
			}else{
				DataGeterImpl dataGeterImpl=new DataGeterImpl();
				// Same page request through DataGeterImpl for older devices. Its failure mission
				// undoes the increment and completes the footer.
				dataGeterImpl.getNewsListData(new String[][]{{"aid",appId+""},{"type","gonglue"},{"page",pageNo+""},{"pageSize","15"}},new GetDataBackcall(){
						@Override
						public void errorBackcall(Object option) {
							Message message=Message.obtain();
							message.obj=new MessageHandler.HandlerMission(){
								public void exec() {
									pageNo--;
									mPullToRefreshView.onFooterRefreshComplete();
								}};
							messageHandler.sendMessage(message);
						}

						@SuppressWarnings("unchecked")
						@Override
						public void backcall(final Object option){
							next=(Boolean) ((Object[]) option)[1];
							Message message=Message.obtain();
							message.obj=new MessageHandler.HandlerMission(){
							@Override
							public void exec() {
								List<AppNewsListData> nextPage=(List<AppNewsListData>)((Object[]) option)[0];
							// When the returned list is null, the mission does nothing and the
							// footer refresh is not completed.
							if(nextPage!=null){
								try {
										if(nextPage.size()!=0){
											appNewsList.addAll(nextPage);
                                            appNewsListAdapter.notifyDataSetChanged();
                                            mPullToRefreshView.onFooterRefreshComplete();	
                                            }else{
                                            mPullToRefreshView.onFooterRefreshComplete();
                                            }
                                          } catch (Exception e) {
                                                  e.printStackTrace();
                                                   }}}};
                                         messageHandler.sendMessage(message);}},getApplicationContext());
                                         }
			// isStatus is set back once the request has been started, not once its response has
			// arrived.
			isStatus=true;
			                                          
		}}, 500);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the Volley requests in the shared queue whose tag is this activity.
		queue.cancelAll(this);
	}
	/**
	 * Finds the download-strip buttons and shows only the download button at first. UpdateDate
	 * later reveals the button for the real state. Each start action calls initCustomProgress
	 * before starting the mission, so the poller is already running. Its first check comes after a
	 * 1 s sleep.
	 */
	private void intDownload() {
		downloadBtn = (Button) findViewById(R.id.download_btn_xiazai);
		anzhuangbutton = (Button) findViewById(R.id.download_btn_anzhuang);
		progress = (CustomProgress) findViewById(R.id.downloading_progress);
		yianzhuangbutton = (Button) findViewById(R.id.download_btn_yianzhuang);
		zantingbutton = (Button) findViewById(R.id.download_btn_zanting);
		gengxinbutton = (Button) findViewById(R.id.download_btn_gengxin);
		anzhuangzhong = (Button) findViewById(R.id.download_btn_anzhuangzhong);
		waitButton = (Button) findViewById(R.id.download_btn_wait);
		downloadBtn.setVisibility(View.VISIBLE);
		zantingbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Resumes a paused download: starts a poller, hides the paused button and starts
				// the mission on a worker thread.
				initCustomProgress(MainAppDetail.appData);
				zantingbutton.setVisibility(View.GONE);
				new Thread() {
					public void run() {
						DownloadMessionManager.startNewDownloadMession(MainAppDetail.appData,getApplicationContext()
								, new StateListen() {
									@Override
									public void state(final String option) {
										// StateListen reports a label. The waiting label swaps the
										// download button for the wait button. Any other label
										// brings the paused button back and shows a queue-full
										// toast.
										if(option.equals("等待中")){
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													downloadBtn.setVisibility(View.GONE);
													waitButton.setVisibility(View.VISIBLE);
												}};
											messageHandler.sendMessage(msg);
										}else{
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													zantingbutton.setVisibility(View.VISIBLE);
													Toast.makeText(AppStrategyFragment.this,"下载队列已满",Toast.LENGTH_SHORT).show();
												}};
											messageHandler.sendMessage(msg);
										}
									}
								});
					}
				}.start();
			}
		});
		// Tapping the progress bar pauses the download: the bar is hidden, the paused button
		// shown, and stopDownMisson runs on a worker thread with the app id.
		progress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progress.setVisibility(View.GONE);
				zantingbutton.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						DownloadMessionManager.stopDownMisson(MainAppDetail.appData.getId());
					}
				}.start();
			}
		});
		// Starts a first download. The waiting label shows the wait button, and any other label
		// only shows the queue-full toast.
		downloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initCustomProgress(MainAppDetail.appData);
				new Thread() {
					public void run() {
						DownloadMessionManager.startNewDownloadMession(MainAppDetail.appData,getApplicationContext()	, new StateListen() {
							@Override
							public void state(final String option) {
								if(option.equals("等待中")){
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										@Override
										public void exec() {
											downloadBtn.setVisibility(View.GONE);
											waitButton.setVisibility(View.VISIBLE);
										}};
									messageHandler.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										@Override
										public void exec() {
											Toast.makeText(AppStrategyFragment.this,"下载队列已满",Toast.LENGTH_SHORT).
											show();}};
											messageHandler.sendMessage(msg);
								}
							}
						});
					}
				}.start();
			}
		});
		// Starts an update download. The progress bar is shown at once, and a queue-full result
		// brings the update button back.
		gengxinbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initCustomProgress(MainAppDetail.appData);
				gengxinbutton.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						DownloadMessionManager.startNewDownloadMession(MainAppDetail.appData,getApplicationContext()
								, new StateListen() {
							
									@Override
									public void state(final String option) {
										if(option.equals("等待中")){
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													gengxinbutton.setVisibility(View.GONE);
													waitButton.setVisibility(View.VISIBLE);
												}};
											messageHandler.sendMessage(msg);
										}else{
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													gengxinbutton.setVisibility(View.VISIBLE);
													Toast.makeText(AppStrategyFragment.this,"下载队列已满",Toast.LENGTH_SHORT).
													show();
												}};
												messageHandler.sendMessage(msg);
										}
									}
								});
					}
				}.start();
			}
		});
		// Launches the installed package by name on a worker thread.
		yianzhuangbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						ApkUtil.runApp(MainAppDetail.appData.getPackageName());
					}
				}.start();
			}
		});
	}
	/**
	 * Each call starts a separate ProgressThread. It stops on its own once no downloader for the
	 * item's id is registered.
	 */
	private void initCustomProgress(
			AppListItemData appListItemData) {
		new ProgressThread(appListItemData).start();
	}
	/**
	 * Loads page 1 only while isInit is set, then clears it, so later resumes keep the loaded
	 * list.
	 */
	private void showData() {
		if (isInit) {
			getNetInfo(rel);
			isInit = false;
		}
	}
	/**
	 * UpdateDate runs on every resume, so the buttons reflect installs or downloads that happened
	 * while the screen was away. The Umeng page start here pairs with onPageEnd in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		UpdateDate();
		showData();
		MobclickAgent.onPageStart("AppStrategyFragment");
	};

	private class ProgressThread extends Thread {
		private final AppListItemData appListItemData;
		/**
		 * Loop guard. The constructor sets it, and run clears it once the downloader map has no
		 * entry for the item.
		 */
		private boolean downloadFlag = false;
		private DownMissonData downMissonData;
		public ProgressThread(AppListItemData appListItemData) {
			this.appListItemData = appListItemData;
			downloadFlag = true;
		}
		public void run() {
			while (downloadFlag) {
				try {
					// Polls once a second. An interrupt is ignored and polling goes on.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// DownloadMessionManager keeps its active downloaders in this map, keyed by app
				// id.
				final FileDownloader downjudge = DownloadMessionManager.fileDownloaderMap
						.get(appListItemData.getId());
				if (downjudge!= null) {
					// Updates are sent only while the download is incomplete. At equality the loop
					// keeps polling silently until the entry leaves the map.
					if (downjudge.getFileSize() > downjudge.downloadSize) {
						final long filesize = downjudge.getFileSize();
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								// The file size is taken when the message is built, but the
								// downloaded byte count is read when the mission runs, so the bar
								// shows the latest count.
								long downloadSize = downjudge.downloadSize;
								double nowprogress;
								if (filesize != 0) {
									// Long arithmetic with integer division. Example:
									// 512000*100/2048000 = 25, so the bar shows 25. A download at
									// 99.9% shows 99.
									nowprogress = (downloadSize * 100)
											/ filesize;
								} else {
									nowprogress = 0;
								}
								progress.setsize(size);
								// A computed 0 is shown as 1, so the bar moves off empty as soon
								// as polling starts.
								if (nowprogress == 0) {
									progress.setProgress(1);
								} else {
									progress.setProgress((int) nowprogress);
								}
							}
						};
						messageHandler.sendMessage(message);
					}
				} else {
					downloadFlag = false;
				}
			}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						
					}
		}
	}

	/**
	 * Recomputes the button strip on a display-priority worker thread. It looks up the installed
	 * package, the finished-download record and the download-mission record for
	 * MainAppDetail.appData, then chooses one of three cases: installed but older, installed and
	 * current, or not installed.
	 */
	public void UpdateDate() {
		new Thread() {
			private AppListItemData appData;

			// Stores the item and returns the thread, so that
			// .setData(MainAppDetail.appData).start() captures the item at call time.
			public Thread setData(AppListItemData appData) {
				this.appData = appData;
				return this;
			}

			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
				PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getApplicationContext(), appData.getPackageName());
				final AppData donefile=downFileService.getDownloadedData(appData.getId());
				final DownMissonData downMissonData= downFileService.getDownMissonData(appData.getId());
				
				// Installed with a lower versionCode than the item. A finished download means
				// ready to install, a mission record mirrors the download state, and neither means
				// offer the update button with state 6.
				if (appPackInfo != null && appPackInfo.versionCode < appData.getVerionCode()) {
						if (donefile !=null) {// 下载完成未安装状态                                        
							Message msg = new Message();
							msg.obj = new MessageHandler.HandlerMission() {
								public void exec() {
							// A stored state of 3 sets the item to 7 and shows the installing
							// button. Any other state sets 4 and shows the install button.
							if (donefile.getState() == 3) {// 安装中
										appData.setState(7);
										downloadBtn.setVisibility(View.GONE);
										anzhuangzhong.setVisibility(View.VISIBLE);
										waitButton.setVisibility(View.GONE);
										progress.setVisibility(View.GONE);
									} else {// 可以安装
										appData.setState(4);
										downloadBtn.setVisibility(View.GONE);
										anzhuangbutton.setVisibility(View.VISIBLE);
										waitButton.setVisibility(View.GONE);
										progress.setVisibility(View.GONE);
									}
								}
							};
							messageHandler.sendMessage(msg);
							// Installs the finished APK. With external storage mounted,
							// PackageUtils.installSilent runs on a worker thread; otherwise
							// ApkUtil.install is called with the path.
							anzhuangbutton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
										new Thread(new Runnable() {
											@Override
											public void run() {
												PackageUtils.installSilent(MainApplication.gApp, donefile.getApkPath(),appData.getPackageName(),donefile,null,null);}}).start();
									}else{
										ApkUtil.install(donefile.getApkPath());
									}
								}});
					} else if (downMissonData !=null) {// 下载过程
					Message msg = new Message();
							msg.obj = new MessageHandler.HandlerMission() {
								public void exec() {
								downloadBtn.setVisibility(View.GONE);
								appData.setState(downMissonData.getState());
								// PAUSE shows the paused button and WAITING shows the wait button.
								// Any other state shows the bar and starts a poller for the
								// running download.
								if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
									progress.setVisibility(View.GONE);
									zantingbutton.setVisibility(View.VISIBLE);
									waitButton.setVisibility(View.GONE);
								}  else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING){
										zantingbutton.setVisibility(View.GONE);
										progress.setVisibility(View.GONE);
										waitButton.setVisibility(View.VISIBLE);
									}else{
										progress.setVisibility(View.VISIBLE);
										zantingbutton.setVisibility(View.GONE);
										waitButton.setVisibility(View.GONE);
										initCustomProgress(appData);
									}
								}
							};
							messageHandler.sendMessage(msg);
						}
					else {// 可以更新
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								appData.setState(6);
								downloadBtn.setVisibility(View.GONE);
								gengxinbutton.setVisibility(View.VISIBLE);
								zantingbutton.setVisibility(View.GONE);
								waitButton.setVisibility(View.GONE);}};
								messageHandler.sendMessage(msg);}
						}
				else if (appPackInfo != null && appPackInfo.versionCode >= appData.getVerionCode()) {                                 
							Message msg = new Message();
							msg.obj = new MessageHandler.HandlerMission() {
								public void exec() {
									if(donefile!=null){
											DownFileDao df = DownFileDao.getInstance(getApplicationContext());
											df.updateDownloadedState(appData.getPackageName());}
									downloadBtn.setVisibility(View.GONE);
									yianzhuangbutton.setVisibility(View.VISIBLE);
									zantingbutton.setVisibility(View.GONE);
									anzhuangzhong.setVisibility(View.GONE);
									anzhuangbutton.setVisibility(View.GONE);
									progress.setVisibility(View.GONE);
									gengxinbutton.setVisibility(View.GONE);
									zantingbutton.setVisibility(View.GONE);
									waitButton.setVisibility(View.GONE);
								}
							};
							messageHandler.sendMessage(msg);
						}
					else if(appPackInfo == null){ 
					final AppData installAppData = donefile;
					if(installAppData!=null){
						File tmpFile = new File(installAppData.getApkPath());
						// The record points to an APK that no longer exists. The record is
						// deleted, the item is reset to state 0, the download button is shown, and
						// the thread returns before any install listener is set.
						if (!tmpFile.exists()) {
							DownFileDao df = DownFileDao.getInstance(getApplicationContext());
							df.deleteDownInstall(appData.getId());
							appData.setState(0);
							Message msg = new Message();
							msg.obj = new MessageHandler.HandlerMission() {
								public void exec() {
									downloadBtn.setVisibility(View.VISIBLE);
									anzhuangbutton.setVisibility(View.GONE);
									progress.setVisibility(View.GONE);
									gengxinbutton.setVisibility(View.GONE);
									yianzhuangbutton.setVisibility(View.GONE);
									zantingbutton.setVisibility(View.GONE);
									anzhuangzhong.setVisibility(View.GONE);
									waitButton.setVisibility(View.GONE);
								}};
								messageHandler.sendMessage(msg);
								return;
						}
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								if (installAppData.getState() == 3) {
									appData.setState(7);
									downloadBtn.setVisibility(View.GONE);
									anzhuangzhong.setVisibility(View.VISIBLE);
									progress.setVisibility(View.GONE);
								} else {
									appData.setState(4);
									downloadBtn.setVisibility(View.GONE);
									anzhuangbutton.setVisibility(View.VISIBLE);
									waitButton.setVisibility(View.GONE);
									progress.setVisibility(View.GONE);	}}};
						messageHandler.sendMessage(msg);
						// The path is captured through setData when the listener is created. The
						// click checks again that the file exists, because it may be removed
						// between this refresh and the tap. A missing file gives the same reset as
						// above.
						anzhuangbutton.setOnClickListener(new OnClickListener() {
									private String apkPath;
									public OnClickListener setData(
											String apkPath) {
										this.apkPath = apkPath;
										return this;
									}
									public void onClick(View v) {
										File tmpPath = new File(apkPath);
										if (!tmpPath.exists()) {
										DownFileDao df = DownFileDao.getInstance(getApplicationContext());
										df.deleteDownInstall(appData.getId());
										appData.setState(0);
										Message msg = new Message();
										msg.obj = new MessageHandler.HandlerMission() {@Override
											public void exec() {
												downloadBtn.setVisibility(View.VISIBLE);
												anzhuangbutton.setVisibility(View.GONE);
												progress.setVisibility(View.GONE);
												gengxinbutton.setVisibility(View.GONE);
												yianzhuangbutton.setVisibility(View.GONE);
												zantingbutton.setVisibility(View.GONE);
												anzhuangzhong.setVisibility(View.GONE);
												waitButton.setVisibility(View.GONE);}};
												messageHandler.sendMessage(msg);
												return;}
												if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
													new Thread(new Runnable() {
														@Override
														public void run() {
															PackageUtils.installSilent(MainApplication.gApp, apkPath,appData.getPackageName(),installAppData,null,null);}}).start();
												}else{
													ApkUtil.install(apkPath);
												}
									}}.setData(installAppData.getApkPath()));
						}
					else if(downMissonData!=null){
                              						Message msg = new Message();
							msg.obj = new MessageHandler.HandlerMission() {
								public void exec() {
								downloadBtn.setVisibility(View.GONE);
								appData.setState(downMissonData.getState());
								if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
									zantingbutton.setVisibility(View.VISIBLE);
									progress.setVisibility(View.GONE);
									waitButton.setVisibility(View.GONE);
								} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
										zantingbutton.setVisibility(View.GONE);
										progress.setVisibility(View.GONE);
										waitButton.setVisibility(View.VISIBLE);
									} else {
										zantingbutton.setVisibility(View.GONE);
										progress.setVisibility(View.VISIBLE);
										initCustomProgress(appData);
										waitButton.setVisibility(View.GONE);
                                                }
                                               }
                                           };
										messageHandler.sendMessage(msg);
                               }else{
									Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										public void exec() {
											appData.setState(0);
											downloadBtn.setVisibility(View.VISIBLE);
											anzhuangbutton.setVisibility(View.GONE);
											progress.setVisibility(View.GONE);
											gengxinbutton.setVisibility(View.GONE);
											yianzhuangbutton.setVisibility(View.GONE);
											zantingbutton.setVisibility(View.GONE);
											anzhuangzhong.setVisibility(View.GONE);
											waitButton.setVisibility(View.GONE);}};
										messageHandler.sendMessage(msg);}}
					}}.setData(MainAppDetail.appData).start();
	   }
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AppStrategyFragment");
	}
}
