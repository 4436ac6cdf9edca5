/*
 * Game list screen that loads pages of apps from a server and keeps each row's download state
 * current. Above API HONEYCOMB_MR2 a page is fetched with a Volley JsonObjectRequest on the shared
 * queue; otherwise DataGeterImpl fetches it on a new thread. Every callback sends a HandlerMission
 * to messageHandler so that list and view changes run on the main looper. Scrolling to the last
 * row loads the next page while canLoadMore and next are both true. Each onResume runs refuselist
 * to map stored download records onto row states. The static handler updates progress widgets by
 * view tag.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.AppListAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中文游戏列表页
 */
public class ChineseGame extends Activity implements OnScrollListener{
	
	private ImageView btnSearch;
	private ImageView btnBack;
	/**
	 * Static so that the static progress handler can find row views. The handler checks it for
	 * null before use.
	 */
	private static ListView listChina;
	private List<AppListItemData> appItemList;
	/**
	 * Reset to null in onDestroy. Each new adapter is built with the previous one passed in.
	 */
	public static AppListAdapter appListAdapter;
	/**
	 * Page sent as the "page" parameter. It starts at 1, is incremented before a next-page request
	 * and decremented again if that request fails.
	 */
	private int pageNo = 1;
	/**
	 * The server's "next" flag. Once it is false, scrolling no longer requests pages.
	 */
	private boolean next = true;
	private ProgressBar bar;
	/**
	 * Keeps one next-page load in flight: it is cleared before a request and set back once the
	 * page is applied or fails.
	 */
	private boolean canLoadMore = true;
	private RequestQueue queue;
	/**
	 * True between onResume and onStop.
	 */
	public static boolean isshow = false;
	private Handler messageHandler;
	/**
	 * Each "1" field holds the latest record count read, and each "2" field the count last acted
	 * on. refuselist forces a refresh whenever a pair differs; onCreate sets both members of each
	 * pair to the same value.
	 */
	private int downingNum1 = 0;
	private int downingNum2 = 0;
	private int downedNum1 = 0;
	private int downedNum2 = 1;
	
	//下载进度刷新
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				Log.i("testhandle", "接收数据接收数据接收数据");
				List<HandlerData> data = (List<HandlerData>) msg.obj;
				if (data.size() > 0) {
					for (int i1 = 0; i1 < data.size(); i1++) {
						if (listChina != null) {
							// Rows are found by tag: "DownloadBox" plus the app id for the
							// buttons, "numprogress" plus the app id for the progress box. Rows
							// not currently shown are skipped.
							View downloadBox = listChina.findViewWithTag("DownloadBox" + data.get(i1).getAppId());
							if (downloadBox != null) {
								Button pauseButton = (Button) downloadBox.findViewById(R.id.download_btn_pause);
								Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
								// Zero downloaded bytes shows the wait button and hides pause; any
								// bytes swap them. Visibility is checked first so unchanged views
								// are not set again.
								if (data.get(i1).getDownsize() == 0) {
									if (waitButton.getVisibility() != View.VISIBLE) {
										waitButton.setVisibility(View.VISIBLE);
									}
									if (pauseButton.getVisibility() != View.GONE) {
										pauseButton.setVisibility(View.GONE);
									}
								} else {
									if (pauseButton.getVisibility() != View.VISIBLE) {
										pauseButton.setVisibility(View.VISIBLE);
									}
									if (waitButton.getVisibility() != View.GONE) {
										waitButton.setVisibility(View.GONE);
									}
								}
							}
							View showprogressbox = listChina.findViewWithTag("numprogress" + data.get(i1).getAppId());
							if (showprogressbox != null) {
								if (showprogressbox.getVisibility() != View.VISIBLE) {
									showprogressbox.setVisibility(View.VISIBLE);
								}
								NumberProgressBar bar = (NumberProgressBar) showprogressbox.findViewById(R.id.numberbar1);
								long downloadSize = data.get(i1).getDownsize();
								// Converts bytes to megabytes rounded half-up to two places. For
								// example, 5,242,880 bytes gives 5.0, and 1,500,000 bytes (1.4305
								// MB) gives 1.43.
								double sizeMb = new BigDecimal(downloadSize / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								if (bar != null) {
									bar.setTotalsize(sizeMb);
									// Progress is forced to 1 when no bytes or zero progress is
									// reported, so the bar never shows 0.
									if (data.get(i1).getDownsize() == 0) {
										bar.setProgress(1);
									} else if (data.get(i1).getProgress() == 0) {
										bar.setProgress(1);
									} else {
										bar.setProgress(data.get(i1).getProgress());
									}
								}
							}
						}
					}
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chinesegame);
		// Both counts are taken as the baseline, so the first refuselist sees no count change
		// unless the records changed in between.
		List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
		downingNum1 = downingList.size();
		downingNum2 = downingNum1;
		List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
		downedNum1 = doneList.size();
		downedNum2 = downedNum1;
		// Requests go to the shared application queue; onStop calls cancelAll on it with this
		// activity as the tag.
		queue = MainApplication.queue;
		//消息处理
		messageHandler = new MessageHandler(Looper.getMainLooper());
		FindView();
		intView();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		appListAdapter = null;
	}
	@SuppressLint("NewApi")
	private void FindView()
	{
		btnSearch = (ImageView)findViewById(R.id.search_btn);		
		btnBack = (ImageView)findViewById(R.id.menu_back);	
		listChina =(ListView) findViewById(R.id.china_list);
		bar = (ProgressBar) findViewById(R.id.progress_loading);
	}
	private void intView()
	{	
		// The list stays hidden and the progress bar stays visible until the first page is
		// applied.
		listChina.setFadingEdgeLength(0);
		listChina.setVisibility(View.GONE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				}
			});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchHelperActivity.class));
				}
			});
		getNetInfo();
		listChina.setOnScrollListener(this); 
	}
	@SuppressLint("NewApi")
	private void getNetInfo() {
		String url;
		// Selects the loader: Volley above HONEYCOMB_MR2, otherwise a plain thread running
		// DataGeterImpl. The same choice is made again for later pages.
		if(Build.VERSION.SDK_INT >Build.VERSION_CODES.HONEYCOMB_MR2){
			// Query parameters: language, channel and the current page.
			url = NetAddress.getListGame(new String[][]{{"language","133"},{"channel","youxi"},{"page",""+pageNo}});
			JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {
					try {
						// A missing or non-boolean "next" only prints the stack trace and keeps
						// the previous value.
						next = response.getBoolean("next");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					appItemList = NetAddress.getAppList(response, getApplicationContext());
					
					Message message = Message.obtain();
					message.obj = new MessageHandler.HandlerMission() {
						public void exec() 
						{
							appItemList = NetAddress.getAppList(response, getApplicationContext());
							// Runs on the main looper. It replaces the adapter, shows the list and
							// hides the loading bar.
							appListAdapter = new AppListAdapter(ChineseGame.this, appItemList, listChina, appListAdapter);
							listChina.setAdapter(appListAdapter);
							listChina.setVisibility(View.VISIBLE);
							appListAdapter.notifyDataSetChanged();
							bar.setVisibility(View.GONE);
						}
					};
					messageHandler.sendMessage(message);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					bar.setVisibility(View.GONE);
					Toast.makeText(ChineseGame.this, "数据访问有异常, 请稍后再试", Toast.LENGTH_LONG).show();
				}
			}){
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				public RetryPolicy getRetryPolicy() 
				{
					// 2000 ms timeout, up to 10 retries, and multiplier 0 keeps each timeout at
					// 2 s, so at most 11 attempts.
				    return retryPolicy;
				}
			};
			// Allows Volley to serve this page from its response cache.
			request.setShouldCache(true);
		queue.add(request);
		}else{
			new Thread()
			{	public void run() 
				{	
				
					new DataGeterImpl().getListData(new String[][]{{"language","133"},{"channel","youxi"},{"page",""+pageNo}}, 
							new GetDataBackcall() {
								
								@Override
								public void errorBackcall(Object option) {
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										public void exec() 
										{
											bar.setVisibility(View.GONE);
											Toast.makeText(ChineseGame.this, "数据访问有异常, 请稍后再试", Toast.LENGTH_LONG).show();
										}
									};
									messageHandler.sendMessage(message);
								}
								
								@Override
								public void backcall(final Object option) {
									// option is an Object[]: index 0 holds the item list, index 1
									// the Boolean "next" flag.
									next = (Boolean) ((Object[]) option)[1];
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										public void exec() 
										{
											appItemList = (List<AppListItemData>) ((Object[]) option)[0];
											appListAdapter = new AppListAdapter(ChineseGame.this, appItemList, listChina, appListAdapter);
											listChina.setAdapter(appListAdapter);
											listChina.setVisibility(View.VISIBLE);
											appListAdapter.notifyDataSetChanged();
											bar.setVisibility(View.GONE);
										}
									};
									messageHandler.sendMessage(message);
								}
							}, ChineseGame.this);
				}
			}.start();
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	//滑动到底部时加载下一页
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires on any scroll-state change once the last row is visible, e.g. 20 rows and last
		// visible position 19. It also requires no load in progress and a server "next" of true.
		if(view.getLastVisiblePosition() == view.getCount() - 1 && canLoadMore && next){
			new Thread()
			{
				public void run() 
				{
					// Cleared on the worker thread before the request, so a scroll-state change
					// arriving meanwhile does not start a second load.
					canLoadMore = false;
					pageNo++;
					if(Build.VERSION.SDK_INT >Build.VERSION_CODES.HONEYCOMB_MR2){
						String url = NetAddress.getListGame(new String[][]{{"language","133"},{"channel","youxi"},{"page",""+pageNo}});
						JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(final JSONObject response) {
								try {
									next = response.getBoolean("next");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Message message = Message.obtain();
								message.obj = new MessageHandler.HandlerMission() {
									public void exec() 
									{
										// Appends to the existing list instead of replacing it, so
										// the adapter built for page 1 keeps showing all loaded
										// pages.
										appItemList.addAll(NetAddress.getAppList(response, getApplicationContext()));
										if(!next){
											// The loading bar is removed as a footer once the
											// server reports no further page.
											listChina.removeFooterView(bar);
										}
										appListAdapter.notifyDataSetChanged();
										canLoadMore = true;
									}
								};
								messageHandler.sendMessage(message);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Rolls pageNo back, so the next scroll to the bottom asks for the
								// same page again.
								pageNo--;
								canLoadMore = true;
							}
						});
						request.setShouldCache(true);
						queue.add(request);
					}else{
						new DataGeterImpl().getListData(new String[][]{{"language","133"},{"channel","youxi"},{"page",""+pageNo}}, 
								new GetDataBackcall() {
									
									@Override
									public void errorBackcall(Object option) {
										pageNo--;
										canLoadMore = true;
									}
									
									@Override
									public void backcall(final Object option) {
										next = (Boolean) ((Object[]) option)[1];
										Message message = Message.obtain();
										message.obj = new MessageHandler.HandlerMission() {
											public void exec() 
											{
												appItemList.addAll((List<AppListItemData>) ((Object[]) option)[0]);
												if(!next){
													listChina.removeFooterView(bar);
												}
												appListAdapter.notifyDataSetChanged();
												canLoadMore = true;
											}
										};
										messageHandler.sendMessage(message);
									}
								}, ChineseGame.this);
					}
				}
			}.start();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Records this screen in MainApplication.flag and marks it visible for code that checks
		// isshow.
		MainApplication.flag = "ChineseGame";
		isshow = true;
		// refuselist reads the download database, so it runs on a new thread; its view refresh
		// returns through messageHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				refuselist(appItemList, appListAdapter);
			}
		}).start();
		MobclickAgent.onPageStart("ChineseGame");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChineseGame");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels this activity's queued requests and marks the screen hidden.
		queue.cancelAll(this);
		isshow = false;
	}
	/**
	 * 根据下载记录刷新列表状态
	 */
	private void refuselist(List<AppListItemData> allList, final ArrayAdapter<AppListItemData> adapter)
	{
		boolean isChange = false;
		if(allList != null)
		{
			try {
				// Skips lists of one item or fewer, and lists whose first item has no name.
				if(allList.size() > 1 && allList.get(0).getName() != null)
				{
					List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
					downedNum1 = doneList.size();
					int m;
					for(m = 0; m < doneList.size(); m++)
					{
						for(int n = 0; n < allList.size(); n++)
						{
							if(doneList.get(m).getId() == allList.get(n).getId())
							{
								if(doneList.get(m).getState() == 0)
								{
									if(allList.get(n).getState() != 0)
									{
										allList.get(n).setState(0);
										isChange = true;
									}
								}
								else if(doneList.get(m).getState() == 1)
								{
									if(allList.get(n).getState() != 4)
									{
										allList.get(n).setState(4);
										isChange = true;
									}
								}
								else if(doneList.get(m).getState() == 3 && allList.get(n).getState() != 7)
								{
									allList.get(n).setState(7);
									isChange = true;
								}
							}
						}
					}
					List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
					int size = allList.size();
					int size2 = downingList.size();
					downingNum1 = size2;
					for(int n = 0; n < size; n++)
					{
						for(m = 0; m < size2; m++)
						{
							LogUtil.debug("name of mList2:" + downingList.get(m).getName());
							if(downingList.get(m).getId() == allList.get(n).getId())
							{
								LogUtil.debug("name of appItemList2:" + allList.get(n).getName());
								if(allList.get(n).getState() != downingList.get(m).getState())
								{
									isChange = true;
								}
								// The in-progress state is copied even when it is equal; isChange
								// records only real differences.
								allList.get(n).setState(downingList.get(m).getState());
							}
						}
					}
					// A count change forces a refresh even when no row matched, e.g. a download
					// that started or finished for an app not on this page.
					if(downingNum1 != downingNum2)
					{
						isChange = true;
						downingNum2 = downingNum1;
					}
					if(downedNum1 != downedNum2)
					{
						isChange = true;
						downedNum2 = downedNum1;
					}
					if(isChange)
					{
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							public void exec() 
							{
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						};
						messageHandler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				// On any exception during reconciliation, a refresh is still posted so the list
				// redraws with whatever states were set.
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					public void exec() 
					{
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				};
				messageHandler.sendMessage(message);
			}
		}
	}
}
