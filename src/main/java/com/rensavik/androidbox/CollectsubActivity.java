/*
 * Shows one game topic: a header with the topic's title, description, count and icon, above a
 * paged list of apps loaded from the network. onCreate calls findview, which reads the intent
 * extras and sets up the header and list. It then calls initData, which checks connectivity on a
 * worker thread and either fetches page 1 through getNetData or shows a retry view. Scrolling to
 * the last row fetches further pages, up to page 6, and appends them to appItemList. Network
 * callbacks never touch views directly: they put a HandlerMission into Message.obj and send it to
 * messageHandler, whose exec runs the view changes. The list view, adapter and download-progress
 * handler are static so they can be reached without an activity instance.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.CollectSubAdapter;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectsubActivity extends Activity implements OnScrollListener {
	
	private TextView txtTitle,txtNum;
	private ImageView  btnBack;
	private RelativeLayout layoutGameList;
	/**
	 * Static so the static handler can look up rows by tag; onDestroy clears it only while it
	 * still refers to this activity's list view.
	 */
	private static ListView listsubheji;
	private View viewloadMoreView,brokenNetView, head;
	private View viewloadingTishi;
	/**
	 * Whether the server reports more pages, taken from the "next" value of each response; if that
	 * value cannot be read, the previous value is kept.
	 */
	private boolean next=true;
	/**
	 * Cleared while a page load is pending, so a second scroll event does not start another
	 * one.
	 */
	private boolean canLoadMore = true;
	/**
	 * Last page requested, starting at 1. It is raised before a scroll load and lowered again on
	 * failure, and the pageNo < 6 check stops it from going past 6.
	 */
	private int pageNo = 1;
	/**
	 * Replaced by the first page's items and appended to by later pages; the adapter is built over
	 * this list.
	 */
	private List<AppListItemData> appItemList;
	/**
	 * Null until the first page is shown and set back to null in onDestroy; page callbacks that
	 * arrive while it is null do nothing.
	 */
	public static CollectSubAdapter appListAdapter;
	private Handler messageHandler;
	private String shorttitle,desc,imageurl,num;
	/**
	 * Size given to the broken-network view; height ends up as three quarters of the screen
	 * height, e.g. 1920 px gives 1440 px.
	 */
	private int  width, height;
	private RequestQueue queue;
	private int topicId;
	/**
	 * True from onResume until onStop.
	 */
	public static boolean isshow = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page_collection_list_subpage);
		findview();
	}
	private void findview(){
		head = View.inflate(this, R.layout.zhuanjihead, null);
		messageHandler = new MessageHandler();
		queue = MainApplication.queue;
		viewloadMoreView=getLayoutInflater().inflate(R.layout.load_more,null);
		layoutGameList=(RelativeLayout)findViewById(R.id.game_list_layout);
		btnBack=(ImageView)findViewById(R.id.back_btn);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CollectsubActivity.this.finish();
			}
		});
		// Topic data from the caller: header title, icon URL, count text, description and the
		// topic id used as "aid" in every page request.
		Bundle bundle =  this.getIntent().getExtras();
		shorttitle = bundle.getString("shorttitle");
		imageurl = bundle.getString("image");
		num = bundle.getString("num");
		desc = bundle.getString("dsc");
		topicId = bundle.getInt("id");
		
		txtNum=(TextView)head.findViewById(R.id.click_list_item_num);
		txtNum.setText(num);
		
		txtTitle=(TextView)findViewById(R.id.collection_subpage_text);
		txtTitle.setText("游戏专题");
		listsubheji=(ListView)findViewById(R.id.collection_subpage_list_view);
		// The header is added as a non-selectable row, and the list stays hidden until the first
		// page's adapter is set.
		listsubheji.addHeaderView(head,null,false);
		listsubheji.setVisibility(View.GONE);
		listsubheji.setOnScrollListener(this);
		viewloadingTishi=findViewById(R.id.loading_tishi);
		initData(layoutGameList);
		DisplayMetrics metric = new DisplayMetrics();  
	        getWindowManager().getDefaultDisplay().getMetrics(metric);  
	        width = metric.widthPixels;  
	        height = metric.heightPixels;  
	        // Integer math: 3 * 1280 / 4 = 960.
	        height = 3*height/4;
	     // Runs after the extras are read, because it fills the header from shorttitle, desc and
	     // imageurl.
	     intTitle();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// getCount includes the header and any footer, so this is true when the bottom row,
		// normally the "loading" footer, is visible. The flags stop a load while one is pending,
		// when the server has no more pages, or once page 6 has been requested; for example pageNo
		// 5 becomes 6, and that page's response removes the footer.
		if(view.getLastVisiblePosition() == (view.getCount() -1) && canLoadMore && next && pageNo <6){
			canLoadMore = false;
			pageNo++;
			// Copied into a final local so the request uses this page number even if pageNo
			// changes before the thread runs.
			final int page = pageNo;
			new Thread(){
				@Override
				public void run() {
					// On SDK levels above HONEYCOMB_MR2 the page is fetched with a Volley request;
					// on older ones DataGeterImpl fetches it and returns the items and the "next"
					// flag.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						String url = NetAddress.getsubZhuanji(new String[][] {
								{ "aid", String.valueOf(topicId) },
								{ "page", "" + page } });
						JsonObjectRequest itemrequest = new JsonObjectRequest(
								url, null,
								new Listener<JSONObject>() {
									@Override
									public void onResponse(
											final JSONObject response) {
										try {
											next = response
													.getBoolean("next");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										Message message = Message
												.obtain();
										message.obj = new HandlerMission() {
											@Override
											public void exec() {
												// A null adapter means no list is showing; the items
												// are dropped and canLoadMore stays false.
												if (appListAdapter == null) {
													return;
												}
												canLoadMore = true;
												appItemList.addAll(NetAddress
														.getAppList(
																response,
																getApplicationContext()));
												// When there are no more pages, or page 6 has been
												// reached, the "loading" footer is removed.
												if (!next || pageNo == 6) {
													LogUtil.debug("pageno:"
															+ pageNo
															+ "移除 加载中...");
													listsubheji
															.removeFooterView(viewloadMoreView);
												}

												appListAdapter
														.notifyDataSetChanged();
											}
										};
										messageHandler.sendMessage(message);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										// Rolls back the page number and allows loading again, so
										// the next scroll retries the same page.
										pageNo--;
										canLoadMore = true;
									}
								}) {
							private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

							@Override
							public RetryPolicy getRetryPolicy() {
								// Each attempt times out after 2000 ms, with up to 10 retries. A
								// backoff of 0 keeps every timeout at 2000 ms, so there are at
								// most 11 attempts.
								return retryPolicy;
							}
						};
						queue.add(itemrequest);
					}else{
						new DataGeterImpl().getCollectionSubPageList(
								new String[][] {{ "aid", String.valueOf(topicId) },{ "page", "" + page }},
								new GetDataBackcall() {
									
									@Override
									public void errorBackcall(Object option) {
										Message message = Message.obtain();
										message.obj = new HandlerMission() {
											@Override
											public void exec() {
												// The older path's failure does the same rollback,
												// but inside the handler mission.
												pageNo--;
												canLoadMore = true;
											}
										};
										messageHandler.sendMessage(message);
										
									}
									
									@Override
									public void backcall(final Object option) {
										// The callback's option is an Object[] holding the item
										// list at index 0 and the "next" flag at index 1.
										next = (boolean) ((Object[])option)[1];
										Message message = Message
												.obtain();
										message.obj = new HandlerMission() {
											@Override
											public void exec() {
												if (appListAdapter == null) {
													return;
												}
												canLoadMore = true;
												appItemList.addAll((List<AppListItemData>)((Object[])option)[0]);
												if (!next || pageNo == 6) {
													LogUtil.debug("pageno:"
															+ pageNo
															+ "移除 加载中...");
													listsubheji
															.removeFooterView(viewloadMoreView);
												}

												appListAdapter
														.notifyDataSetChanged();
											}
										};
										messageHandler.sendMessage(message);
									}
								},CollectsubActivity.this);
					}
				}
			}.start();
		}
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	/**
	 * Runs the connectivity check off the main thread; both outcomes reach the views only through
	 * messageHandler.
	 */
	private void initData(final RelativeLayout view){
		new Thread(){
			public void run(){
				if (NetTool.isConnecting(CollectsubActivity.this)) {
					getNetData();
				}else{
					showBrokenNetView();
				}
			}
		}.start();
	}
	/**
	 * Loads page pageNo and builds a new adapter over it; a failure on either path shows the retry
	 * view.
	 */
	private void getNetData(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = NetAddress.getsubZhuanji(new String[][] {
					{ "aid", String.valueOf(topicId) },
					{ "page", "" + pageNo } });
			JsonObjectRequest itemrequest = new JsonObjectRequest(url,
					null, new Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							try {
								next = response
										.getBoolean("next");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The first page replaces appItemList instead of being appended.
							appItemList = NetAddress
									.getAppList(response,
											getApplicationContext());
							Log.d("NetTest", "获得数据");
							Message message = Message.obtain();
							message.obj = new HandlerMission() {
								@Override
								public void exec() {
									// A null list view means the activity has been destroyed, so
									// the result is not shown.
									if (listsubheji == null) {
										return;
									}
									// The "loading" footer is added only when more pages exist,
									// and before setAdapter.
									if (next)
										listsubheji
												.addFooterView(viewloadMoreView);
									// The new adapter also receives the previous adapter instance,
									// if any.
									appListAdapter = new CollectSubAdapter(
											CollectsubActivity.this, appItemList,
											listsubheji, appListAdapter);
									listsubheji.setAdapter(appListAdapter);
									listsubheji.setVisibility(View.VISIBLE);
									viewloadingTishi
											.setVisibility(View.GONE);
								}
							};
							messageHandler.sendMessage(message);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showBrokenNetView();

						}
					});
			queue.add(itemrequest);
		}else{
			new DataGeterImpl().getCollectionSubPageList(
					new String[][] {{ "aid", String.valueOf(topicId) },{ "page", "" + pageNo }},
					new GetDataBackcall() {
						
						@Override
						public void errorBackcall(Object option) {
							showBrokenNetView();
							
						}
						
						@Override
						public void backcall(Object option) {
							next = (boolean) ((Object[])option)[1];
							appItemList = (List<AppListItemData>)((Object[])option)[0];
							Message message = Message.obtain();
							message.obj = new HandlerMission() {
								@Override
								public void exec() {
									if (listsubheji == null) {
										return;
									}
									if (next)
										listsubheji
												.addFooterView(viewloadMoreView);
									appListAdapter = new CollectSubAdapter(
											CollectsubActivity.this, appItemList,
											listsubheji, appListAdapter);
									listsubheji.setAdapter(appListAdapter);
									listsubheji.setVisibility(View.VISIBLE);
									viewloadingTishi
											.setVisibility(View.GONE);
								}
							};
							messageHandler.sendMessage(message);
						}
					},CollectsubActivity.this);
		}
	}
	/**
	 * Can be called from worker and network threads; the view changes are sent through
	 * messageHandler to run in exec.
	 */
	private void showBrokenNetView() {
		Message msg = Message.obtain();
		msg.obj = new HandlerMission() {
			@Override
			public void exec() {
				if (listsubheji == null) {
					return;
				}
				viewloadingTishi.setVisibility(View.GONE);
				listsubheji.setVisibility(View.GONE);
				initBrokenNetView(layoutGameList);
				// Each call inflates a new broken-network view and adds it with the size computed
				// in findview.
				layoutGameList.addView(brokenNetView, new ViewGroup.LayoutParams(
						width, height));
			}
		};
		messageHandler.sendMessage(msg);
	}
	/**
	 * Inflates a new retry view, which is stored in brokenNetView, and wires its refresh button.
	 */
	private void initBrokenNetView(final RelativeLayout view){
		brokenNetView=getLayoutInflater().inflate(
				R.layout.broken_network_view, null);
		View viewRefresh=brokenNetView.findViewById(R.id.broken_net_refresh);
		viewRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh puts the loading indicator and list back, removes this retry view and
				// runs initData again.
				viewloadingTishi.setVisibility(View.VISIBLE);
				listsubheji.setVisibility(View.VISIBLE);
				view.removeView(brokenNetView);
				initData(view);
			}
		});
	}
	/**
	 * Fills the header's text and loads its icon; on newer SDK levels through a Volley
	 * ImageLoader, otherwise through ShutterbugManager.
	 */
	private void intTitle() {
		
		TextView txtShorttitle = (TextView) head.findViewById(R.id.coll_list_item_decrip_text);
		TextView txtDsc = (TextView) head.findViewById(R.id.list_item_pubdate);
		ImageView imgIcon = (ImageView) head.findViewById(R.id.coll_list_item_ico_img11);
		txtShorttitle.setText(shorttitle);
		txtDsc.setText(desc);
		   try {
			   if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				// LruCache counts entries by default, so this holds at most 20 bitmaps, and the
				// cache belongs only to this header load.
				final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(20);
				ImageCache imageCache = new ImageCache() {
					@Override
					public void putBitmap(String key, Bitmap value) {
						lruCache.put(key, value);
					}
					@Override
					public Bitmap getBitmap(String key) {
						return lruCache.get(key);
					}
				};
				ImageLoader imageLoader = new ImageLoader(queue, imageCache);
				// big_background is shown while the icon loads and if loading fails.
				ImageListener listener = ImageLoader.getImageListener(imgIcon,
						R.drawable.big_background, R.drawable.big_background);
				imageLoader.get(imageurl, listener);
			}else{
				ShutterbugManager shutterbugManager = new ShutterbugManager(getApplicationContext());
				shutterbugManager.download(imageurl, imgIcon);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Refreshes the rows only when more than one item is loaded and an adapter exists.
		if (appItemList != null && appItemList.size() > 1
				&& appListAdapter != null) {
			Message message = Message.obtain();
			message.obj = new HandlerMission() {

				@Override
				public void exec() {
					appListAdapter.notifyDataSetChanged();
				}
			};
			messageHandler.sendMessage(message);
		}
		MobclickAgent.onPageEnd("CollectsubActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Records this screen in MainApplication.flag and marks it as shown before the rows are
		// refreshed.
		MainApplication.flag = "CollectsubActivity";
		CollectsubActivity.isshow = true;
		if (appListAdapter != null){
			Message message = Message.obtain();
			message.obj = new HandlerMission() {
				
				@Override
				public void exec() {
					appListAdapter.notifyDataSetChanged();
				}
			};
			messageHandler.sendMessage(message);
		}
		MobclickAgent.onPageStart("CollectsubActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels queued Volley requests tagged with this activity.
		queue.cancelAll(this);
		isshow = false;
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		appListAdapter=null;
		// Another instance may have replaced the static list view since this one was created, so
		// it is cleared only if it is still this activity's list view.
		if (listsubheji == findViewById(R.id.collection_subpage_list_view)) {
			listsubheji = null;
		}
	}
	// Message 100 carries download states; updates the buttons and progress bars of the matching list rows
	public static	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// For each HandlerData, rows are found by the tags "DownloadBox" + appId and
			// "numprogress" + appId. A download size of 0 shows the wait button, and any other
			// size shows the pause button.
			switch (msg.what) {
			case 100:
				List<HandlerData> data = (List<HandlerData>) msg.obj;
				if (data.size() > 0) {
					for (int i = 0; i < data.size(); i++) {
						// With no list view on screen, each entry is skipped.
						if(listsubheji == null){
							continue;
						}
						View v = listsubheji.findViewWithTag("DownloadBox"+ data.get(i).getAppId());
						if (v != null) {
							final Button pauseButton = (Button) v.findViewById(R.id.download_btn_pause);
							final Button waitButton = (Button) v.findViewById(R.id.download_btn_wait);
							if(data.get(i).getDownsize() == 0){
								if(waitButton.getVisibility()!=View.VISIBLE)
									waitButton.setVisibility(View.VISIBLE);
								if(pauseButton.getVisibility()!=View.GONE)
									pauseButton.setVisibility(View.GONE);
							}else{
								if (pauseButton.getVisibility() != View.VISIBLE)
									pauseButton.setVisibility(View.VISIBLE);
								if (waitButton.getVisibility() != View.GONE)
									waitButton.setVisibility(View.GONE);
							}
						}
						View progressBox = listsubheji.findViewWithTag("numprogress"+ data.get(i).getAppId());
						if (progressBox != null) {
							if (progressBox.getVisibility() != View.VISIBLE)
								progressBox.setVisibility(View.VISIBLE);
							final NumberProgressBar mProgressBar = (NumberProgressBar) progressBox.findViewById(R.id.numberbar1);
							long size = data.get(i).getDownsize();
							// Bytes converted to megabytes and rounded half up to 2 places, e.g.
							// 1,500,000 / 1,048,576 = 1.4305 becomes 1.43.
							double total = new BigDecimal(size/1024.0/1024.0).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
							if (mProgressBar != null) {
								mProgressBar.setTotalsize(total);
								if(data.get(i).getDownsize() == 0){
									// A zero size or zero progress is drawn as progress 1.
									mProgressBar.setProgress(1);

								}else{
									
									if(data.get(i).getProgress() == 0){
										mProgressBar.setProgress(1);
									}else{
										mProgressBar.setProgress(data.get(i).getProgress());
									}
								}
								
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
	public static void refushitem(){
	}
}
