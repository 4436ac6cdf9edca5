/*
 * Shows a paged list of games fetched from the network and draws live download progress into its
 * rows. onCreate reads the download task counts from DownFileDao and binds the views. initData
 * then requests page one, either through the shared Volley queue when the API level is above 13 or
 * through DataGeterImpl on a background thread. Results reach getDataBackCall, which posts a
 * HandlerMission to the main-looper messageHandler to build the adapter; scrolling to the last row
 * loads further pages through scrollDataBackCall. Failures post showErrorView, whose refresh
 * overlay reruns initData. The static handler applies progress lists (what 100) to tagged rows,
 * and onResume re-syncs row states with the download database.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;

public class CrackGameListActivty extends Activity {

	private RelativeLayout rootView;

	private LayoutInflater inflater;

	private ImageView btnSearch;
	private ImageView btnBack;
	/**
	 * Static so the static handler can reach the rows; onDestroy clears it only when it still
	 * belongs to this instance.
	 */
	private static ListView listCrack;
	private List<AppListItemData> appItemList;
	private RequestQueue queue;
	private View loadMoreView;
	private Handler messageHandler;
	/**
	 * Static, and each new AppListAdapter receives the previous one as its last argument;
	 * onDestroy nulls it only when its context is this activity.
	 */
	public static AppListAdapter appListAdapter;
	private ProgressBar bar;
	/**
	 * Page index (1-based) sent as the "page" parameter. It is incremented before each load-more
	 * request and decremented when that request fails, so the next scroll asks for the same page
	 * again.
	 */
	private int pageNumber = 1;
	/**
	 * Set from element [1] of each callback's result array; it decides whether the load-more
	 * footer is added or removed.
	 */
	private boolean isHaveNextPage = true;
	/**
	 * Volatile because it is written by error callbacks that can run off the main thread as well
	 * as by the scroll listener and posted missions.
	 */
	private volatile boolean isLoadingMore = false;
	
	
	
	/**
	 * 构建断网页面
	 */
	private View brokenNetView;
	private ImageView brokeView;
	private boolean isBrokenNetViewAdded = false;
	
	
	//下载中任务的数量
	private int downingNum1 = 0;
	/**
	 * Baseline for downingNum1. refuselist forces a redraw when the fresh count differs, then
	 * copies the count here.
	 */
	private int downingNum2 = 0;

	//下载完成任务的数量
	private int downedNum1 = 0;
	/**
	 * The initial 1 never reaches a comparison, because onCreate sets both done counters to the
	 * same database count before any resume.
	 */
	private int downedNum2 = 1;

	@SuppressLint("HandlerLeak")
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				Log.i("testhandle", "接收数据接收数据接收数据");
				@SuppressWarnings("unchecked")
				List<HandlerData> mData = (List<HandlerData>) msg.obj;
				if (mData.size() > 0) {					
					for (int i = 0; i < mData.size(); i++) {
						Log.i("testhandle", mData.get(i).getProgress()+mData.get(i).getAppId()+""); 
						if(listCrack !=null){
						View downloadBox = listCrack.findViewWithTag("DownloadBox"+mData.get(i).getAppId());	
							
							if(downloadBox != null ){
								Button pauseButton = (Button)downloadBox.findViewById(R.id.download_btn_pause);
								Button waitButton = (Button)downloadBox.findViewById(R.id.download_btn_wait);
								// A size of 0 means no bytes have arrived yet, so the wait button
								// shows instead of pause. The visibility checks avoid redundant
								// setVisibility calls on every update.
								if(mData.get(i).getDownsize() ==0 ){
									if(waitButton.getVisibility()!=View.VISIBLE){
										waitButton.setVisibility(View.VISIBLE);
									}
									if(pauseButton.getVisibility()!=View.GONE){
										pauseButton.setVisibility(View.GONE);
									}
								}else{
									if(pauseButton.getVisibility()!=View.VISIBLE){
										pauseButton.setVisibility(View.VISIBLE);
									}
									if(waitButton.getVisibility()!=View.GONE){
										waitButton.setVisibility(View.GONE);
									}
								}
							}
						
							View showprogressbox = listCrack.findViewWithTag("numprogress"+mData.get(i).getAppId());					
							
							if(showprogressbox!=null){
								if(showprogressbox.getVisibility()!=View.VISIBLE){
									showprogressbox.setVisibility(View.VISIBLE);
								}
							    NumberProgressBar bar = (NumberProgressBar) showprogressbox.findViewById(R.id.numberbar1);

								long downloadSize = mData.get(i).getDownsize();	
								// Converts bytes to MB and rounds half-up to two decimals. For
								// example, 1,300,000 bytes gives 1.2397766, which is stored as
								// 1.24.
								double sizeInMb = (double) downloadSize/1024/1024;  
								BigDecimal sizeDecimal=new BigDecimal(sizeInMb);  
								double roundedMb=sizeDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
								if(bar!=null){
									bar.setTotalsize(roundedMb);  
									// A zero size or zero progress is drawn as 1, so a started
									// task never shows an empty bar.
									if(mData.get(i).getDownsize()==0){
										bar.setProgress(1);
									}else if(mData.get(i).getProgress()==0){
										bar.setProgress(1);
									}else{
										bar.setProgress(mData.get(i).getProgress());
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
	/**
	 * 根据网络状态获取数据回调接口
	 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {
		@SuppressWarnings("unchecked") @Override
		public void backcall(Object option) {
			// option is Object[]{List<AppListItemData>, Boolean hasNextPage}. These fields are set
			// on the callback's thread and read later inside exec on the main thread.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];			
			appItemList = ((List<AppListItemData>) ((Object[]) option)[0]);
			// 如果请求成功则回调方法，调用在UI线程执行，防止UI卡顿和更新UI
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@Override
				public void exec() {
					if (listCrack == null) {
						return;
					}
					// 如果还有下一页则添加加载更多
					if(isHaveNextPage){
						// The footer is added before setAdapter, so the ListView wraps the adapter
						// together with its footer.
						listCrack.addFooterView(loadMoreView);
					}
					appListAdapter = new AppListAdapter(CrackGameListActivty.this,appItemList,listCrack,appListAdapter);				
					listCrack.setAdapter(appListAdapter);
					// 隐藏进度条
					listCrack.setVisibility(View.VISIBLE);
					bar.setVisibility(View.GONE);
					// brokeView exists only after an error view was inflated. After a successful
					// retry, its spin is stopped and the overlay is detached.
					if(brokeView !=null){
						brokeView.clearAnimation();
						rootView.removeView(brokenNetView);
					}
				}
			};
			messageHandler.sendMessage(msg);
		}

		/**
		 * 联网失败回调
		 */
		@Override
		public void errorBackcall(Object option) {
			showErrorView();
		}
	};

	// ListView控件的滚动侦听，下拉到屏幕底部时，获取下一页信息显示
	private final OnScrollListener scrollListener = new OnScrollListener() {
		// 空实现方法
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		// 监听列表的滚动状态改变
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Checked on every scroll state change. getCount includes the footer, so this is true
			// once the footer (or, without a footer, the last item) is visible.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// Both guards stop a second request while one is in flight or after the last page.
				if(isHaveNextPage && !isLoadingMore){
					isLoadingMore = true;
					pageNumber++;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						String url = getUrl();
						queue.add(new JsonObjectRequest(url, null,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										// 回调获取网络数据的方法
										NetAddress.getListData(
												scrollDataBackCall, response,
												CrackGameListActivty.this);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// Rolls back the increment, so the next scroll to the
										// bottom requests the same page.
										pageNumber--;
										isLoadingMore = false;
										Toast.makeText(CrackGameListActivty.this,
												"数据访问有异常, 请稍后再试", Toast.LENGTH_LONG).show();
									}
								}) {
							private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

							@Override
							public RetryPolicy getRetryPolicy() {
								// 2000 ms initial timeout, up to 10 retries, no backoff.
								return retryPolicy;
							}
						});
					} else {
						// 否则启动线程，访问网络在回调方法更新ui
						new Thread() {
							@Override
							public void run() {
								// fetchList reads pageNumber, which has already been incremented
								// at this point.
								fetchList(scrollDataBackCall);
							}
						}.start();
					}
				}
			}
		}
	};

	/**
	 * 更多加载回调接口
	 */
	private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {		
		@Override
		public void backcall(Object option) {
			isHaveNextPage = (Boolean) ((Object[]) option)[1];				
			// 如果请求成功则回调方法，调用在UI线程执行，防止UI卡顿和更新UI
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@SuppressWarnings("unchecked")
				@Override
				public void exec() {
					// Cleared before the null check, so loading is unblocked even after the list
					// was released.
					isLoadingMore = false;
					if (listCrack == null) {
						return;
					}
					// 如果没有下一页，则去除加载更多footerview
					if (!isHaveNextPage) {
						// Removed once the server reports no further page; later scrolls then stop
						// at the guard.
						listCrack.removeFooterView(loadMoreView);
					}
					// Appends to the same list object the adapter was built with at 174, then asks
					// it to redraw.
					appItemList.addAll(((List<AppListItemData>) ((Object[]) option)[0]));
					appListAdapter.notifyDataSetChanged();
				}
			};
			messageHandler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option) {
			// Same rollback as the Volley error path. This may run on the fetch thread.
			pageNumber--;
			isLoadingMore = false;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crackgame);
		// Both the downing and done baselines start equal to the database counts, so the first
		// refuselist pass sees no count change.
		List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
		downingNum1 = downingList.size();
		downingNum2 = downingNum1;
		List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
		downedNum1 = doneList.size();
		downedNum2 = downedNum1;
		queue = MainApplication.queue;
		// Executes the HandlerMission carried in each message's obj on the main thread. Every UI
		// update from a callback is routed through it.
		messageHandler = new com.rensavik.androidbox.gametools.MessageHandler(Looper.getMainLooper());
		inflater = getLayoutInflater();
		FindView();
		intView();
	}

	private void FindView() {
		// Inflated without a parent because it is attached later as a ListView footer.
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		rootView = (RelativeLayout) findViewById(R.id.root);
		btnSearch = (ImageView) findViewById(R.id.search_btn);
		btnBack = (ImageView) findViewById(R.id.menu_back);
		listCrack = (ListView) findViewById(R.id.crack_list);
		bar = (ProgressBar) findViewById(R.id.progress_loading);
	}

	@SuppressWarnings("deprecation")
	private void intView() {
		listCrack.setFadingEdgeLength(0);
		// Hidden until the first page arrives; the progress bar is visible meanwhile.
		listCrack.setVisibility(View.GONE);
		listCrack.setOnScrollListener(scrollListener);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrackGameListActivty.this.finish();
			}
		});

		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						SearchHelperActivity.class));
			}
		});
		// Called last, because the callbacks use listCrack, bar and loadMoreView, which must
		// already be bound.
		initData();
	}

	private void initData() {
		// 如果是3.2以上的
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = getUrl();
			queue.add(new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// 回调获取网络数据的方法
							NetAddress.getListData(
									getDataBackCall, response,
									CrackGameListActivty.this);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showErrorView();
						}
					}) {
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			});
		} else {
			// Checks connectivity on a background thread first; with no connection it goes
			// straight to the error view without a request.
			initData235(rootView);
		}
	}

	private String getUrl(){
		// The typeid value is fixed and the page comes from pageNumber. For example, pageNumber 3
		// adds the pair {"page","3"}.
		return NetAddress.getListGame(new String[][] { { "typeid", "6455" }, { "page", "" + pageNumber } });
	}
	private void initData235(final RelativeLayout viewNoviciateCard) {
		new Thread() {
			@Override
			public void run() {
				if (NetTool.isConnecting(CrackGameListActivty.this)) {
					// 开启线程联网请求数据，获取数据回调该方法
					fetchList(getDataBackCall);
				} else {
					showErrorView();
				}
			}
		}.start();
	}

	/**
	 * 获取网络数据
	 * 
	 * @param getDataBackCall回调接口
	 */
	private void fetchList(GetDataBackcall callback) {
		// Uses the same parameters as getUrl. It runs on the calling thread, so it is called only
		// from the background threads above.
		new DataGeterImpl().getListData(new String[][] { { "typeid", "6455" },{ "page", "" + pageNumber } },
				callback, CrackGameListActivty.this);
	}

	private void showErrorView(){
		// Posts the work to messageHandler, so this can be called from any thread.
		Message msg = Message.obtain();
		msg.obj = new HandlerMission() {
			@Override
			public void exec() {
				try{
				// Any exception in this block is printed and swallowed, leaving the screen as it
				// was.
				listCrack.setVisibility(View.GONE);
				bar.setVisibility(View.GONE);

				
				initBrokenNetView();
				// The view is added only while it has no parent, so it is never added twice.
				if(brokenNetView.getParent() == null){
					// Sized to the root's current width and height, so the overlay covers the
					// whole screen.
					rootView.addView(brokenNetView,new ViewGroup.LayoutParams(rootView.getWidth(), rootView.getHeight()));
					isBrokenNetViewAdded  = true;
				}
				// Stops the rotation started by a refresh click once the failure is shown again.
				brokeView.clearAnimation();
				Toast.makeText(CrackGameListActivty.this, "网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT).show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		messageHandler.sendMessage(msg);
	}
	/**
	 * 页面刷新
	 */
	private void initBrokenNetView() {
		// Inflated once and reused. A refresh click clears the flag, then retries initData.
		if(brokenNetView==null){
            brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
            brokeView = (ImageView) brokenNetView.findViewById(R.id.broken_net_refresh);
            brokeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the spin, shows the list and requests the current pageNumber again.
					// The overlay stays until getDataBackCall removes it.
					AnimationUtil.loadanim(brokeView, CrackGameListActivty.this, R.anim.xuanzhuan);
					listCrack.setVisibility(View.VISIBLE);
					isBrokenNetViewAdded = false;
					initData();
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.flag = "CrackGameListActivty";
		// refuselist changes the rows the adapter reads, so it runs on the main looper.
		Message resumeMsg = Message.obtain();
		resumeMsg.obj = new HandlerMission() {
			@Override
			public void exec() {
				// appItemList and appListAdapter may still be null before the first page arrives;
				// refuselist returns at once on a null list.
				refuselist(appItemList,appListAdapter);
			}
		};
		messageHandler.sendMessage(resumeMsg);
		
		
		MobclickAgent.onPageStart("CrackGameListActivty"); //统计页面
		MobclickAgent.onResume(this);   //统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CrackGameListActivty"); 
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		queue.cancelAll(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared with this instance, so an older instance being destroyed does not clear a newer
		// instance's static list.
		if (listCrack != null && listCrack.getContext() == this) {
			listCrack = null;
		}
		if (appListAdapter != null && appListAdapter.getContext() == this) {
			appListAdapter = null;
		}
	}
	/**
	 * Copies download database states into the row items. It only acts when there are at least two
	 * rows and the first has a name. Completed records map state 0→0, 1→4 and 3→7; in-progress
	 * records are copied as they are. A redraw is posted when a row or a count changed, and also
	 * when any exception is thrown.
	 */
	private void refuselist(List<AppListItemData> allList, ArrayAdapter<AppListItemData> adapter) {
		if (allList != null) {
			try {
				if (allList.size() > 1) {
					if (allList.get(0).getName() != null) {
						//下载完成
						List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
						downedNum1 = doneList.size();
						boolean isChange=false;
						for(int m=0;m<doneList.size();m++){
							LogUtil.debug("name of mList1:" + doneList.get(m).getName());
								for(int n=0;n<allList.size();n++){
									if(doneList.get(m).getId() == allList.get(n).getId()){
										LogUtil.debug("name of appItemList1:" + allList.get(n).getName());
										
									// For example, a done record with state 1 and the same id as a
									// row sets that row to 4, unless it is already 4.
									if(doneList.get(m).getState()==0 ){
										if(allList.get(n).getState()!=0){
											allList.get(n).setState(0);
											isChange = true;
										}
									}else if(doneList.get(m).getState()==1 ){
										if(allList.get(n).getState()!=4){
											allList.get(n).setState(4);
											isChange = true;
										}
									}else if(doneList.get(m).getState()==3){
										if(allList.get(n).getState()!=7){
											allList.get(n).setState(7);
											isChange = true;
										}
									}
									
								}
							}
						}
						
						//下载中
						List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
						int allSize = allList.size();
						int mSize2 = downingList.size();
						downingNum1 = mSize2;
						// Runs after the done pass, so an id present in both lists ends with the
						// in-progress state.
						for(int n=0;n<allSize;n++){
							for(int m=0;m<mSize2;m++){
								LogUtil.debug("name of mList2:" + downingList.get(m).getName());
								if(downingList.get(m).getId() == allList.get(n).getId()){
									LogUtil.debug("name of appItemList2:" + allList.get(n).getName());
									if(allList.get(n).getState() != downingList.get(m).getState()){
										isChange = true;
									}
									allList.get(n).setState(downingList.get(m).getState());
								}
							}
						}
						
						// A change in the count alone forces a redraw, even when no row matched,
						// for example when a task was deleted.
						if(downingNum1 != downingNum2){
							isChange = true;	
							downingNum2 = downingNum1;
						}
						
						if(downedNum1 != downedNum2){
							isChange = true;	
							downedNum2 = downedNum1;
						}
						// The notification is posted rather than called directly, so it runs after
						// the current mission finishes.
						if (isChange) {
							Message message = Message.obtain();
							message.obj = new HandlerMission() {
								@Override
								public void exec() {
									if(adapter != null){
										adapter.notifyDataSetChanged();
									}
								}
							};
							messageHandler.sendMessage(message);
						}
					}
				}
			} catch (Exception e) {
				// Any failure still posts a redraw, so rows changed before the exception are
				// shown.
				Message message = Message.obtain();
				message.obj = new HandlerMission() {
					@Override
					public void exec() {
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				};
				messageHandler.sendMessage(message);
			}
		}
	}
}
