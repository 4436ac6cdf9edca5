/*
 * Shows a paged list of games fetched from a server under a header of two buttons that open other
 * screens, and keeps each row's download state in line with a local download database. The first
 * page is requested once per created view, when the fragment is both built and visible, and later
 * pages are requested when the list is scrolled to its last row. Above Honeycomb MR2 requests go
 * through the shared Volley queue; older versions use a background thread with DataGeterImpl.
 * Callbacks do not touch views directly; they send HandlerMission objects to a main-looper
 * MessageHandler. The public static handler and the static list let messages with what 100 update
 * visible rows without a reference to this fragment.
 */
package com.rensavik.androidbox.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.ChineseGame;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.SingerClassify;
import com.rensavik.androidbox.adapter.CollectSubAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment extends Fragment{
	private RequestQueue queue;
	private Button btnChineseGame,btnSingleClassify;
	private View viewloadingTishi,loadMoreView;
	private View headView;
	/**
	 * Replaced with a new adapter each time a first page loads, and set to null in onDestroyView.
	 */
	public static CollectSubAdapter appListAdapter;
	/**
	 * Set in onCreateView and cleared by showData once the first request starts, so the first page
	 * is requested once per created view.
	 */
	private boolean isInit;
	/**
	 * True only between a resume while visible to the user and the next stop.
	 */
	public static boolean isshow=false;
	private List<AppListItemData> appItemList;
	private RelativeLayout viewOnline;
	/**
	 * Static so the static handler can look up rows by tag; null after onDestroyView.
	 */
	private static ListView listOnline;
	private Handler messageHandler;
	private final String channel="";
	/**
	 * Number of the last page requested; a scroll load increments it first and a Volley error
	 * decrements it, so the next scroll asks for the same page again.
	 */
	private int pageNo=1;
	/**
	 * next is the server's flag that more pages exist; isStatus is false while a scroll-triggered
	 * Volley load is in flight, which blocks a second one.
	 */
	private boolean next=true,isStatus=true;
	private final  boolean isFirstOpen=false;
	private View brokenNetView;
	private ImageView brokeView;
	private boolean isBrokenNetViewAdded=false,isChange;
	/**
	 * The 1 counters hold the latest record counts read from the download database and the 2
	 * counters the last counts seen; refuselist flags a change when they differ. onCreateView
	 * seeds both pairs from the same read.
	 */
	private int downingNum1=0,downingNum2=0,downedNum1=0,downedNum2=1;
	// Updates the download buttons and progress bars of visible list rows
	public static Handler handler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// Message 100 carries a List<HandlerData>, one entry per app with download progress.
			switch (msg.what) {
			case 100:
				List<HandlerData> data=(List<HandlerData>) msg.obj;
				if (data.size()>0) {
					for (int i = 0; i < data.size(); i++) {
						if (listOnline!=null) {
							// Rows are tagged with a prefix plus the app id, so only rows
							// currently in the list's view tree are found and others are skipped.
							View downloadBox = listOnline.findViewWithTag("DownloadBox"+data.get(i).getAppId());
							if(downloadBox!=null){
								Button pauseButton=(Button)downloadBox.findViewById(R.id.download_btn_pause);
								Button waitButton=(Button) downloadBox.findViewById(R.id.download_btn_wait);
								// A download size of 0 means no bytes yet, so the wait button is
								// shown in place of pause; any other size shows pause.
								if (data.get(i).getDownsize()==0) {
									if (waitButton.getVisibility()!=View.VISIBLE) {
										waitButton.setVisibility(View.VISIBLE);
									}
									if (pauseButton.getVisibility()!=View.GONE) {
										pauseButton.setVisibility(View.GONE);
									}
								}else {
									if (pauseButton.getVisibility()!=View.VISIBLE) {
										pauseButton.setVisibility(View.VISIBLE);
									}
									if (waitButton.getVisibility()!=View.GONE) {
										waitButton.setVisibility(View.GONE);
									}
								}
							}
							View showprogressbox = listOnline.findViewWithTag("numprogress"+data.get(i).getAppId());
							if(showprogressbox!=null){
								if (showprogressbox.getVisibility()!=View.VISIBLE) {
									showprogressbox.setVisibility(View.VISIBLE);
								}
								NumberProgressBar bar =(NumberProgressBar) showprogressbox.findViewById(R.id.numberbar1);
								long downloadSize=data.get(i).getDownsize();
								// Converts bytes to megabytes rounded half-up to two places, e.g.
								// 5,505,024 bytes / 1,048,576 = 5.25.
								double downloadedMb=new BigDecimal(downloadSize/1024.0/1024.0).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
								if (bar!=null) {
									bar.setTotalsize(downloadedMb);
									// With no bytes or a progress of 0 the bar is set to 1, not 0.
									if (data.get(i).getDownsize()==0) {
										bar.setProgress(1);
									}else {
										if (data.get(i).getProgress()==0) {
											bar.setProgress(1);
										}else {
											bar.setProgress(data.get(i).getProgress());
										}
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
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewOnline =(RelativeLayout) inflater.inflate(R.layout.game_list_page_1, container, false);
		loadMoreView=inflater.inflate(R.layout.load_more, null);
		List<DownMissonData> mList1=new ArrayList<DownMissonData>();
		// Both counter pairs start equal here, so refuselist flags a change from counts only if
		// the database changes later.
		mList1=DownFileDao.getInstance(getActivity()).getDowningAppState();
		downingNum1=mList1.size();
		downingNum2=mList1.size();
		mList1=new ArrayList<DownMissonData>();
		mList1=DownFileDao.getInstance(getActivity()).getDoneAppState();
		downedNum1=mList1.size();
		downedNum2=mList1.size();
		queue=MainApplication.queue;
		isInit=true;
		// findView must run first because intview uses the list, header and buttons it looks up.
		findView();
		intview();
		return viewOnline;
	}
	private void findView() {
		// Network and thread callbacks wrap view work in HandlerMission objects and send them to
		// this main-looper handler.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		listOnline =(ListView)viewOnline. findViewById(R.id.game_list_view);
		headView = View.inflate(getActivity(), R.layout.game_title_chose, null);
		viewloadingTishi = viewOnline.findViewById(R.id.loading_tishi);
		btnChineseGame = (Button) headView.findViewById(R.id.gametest);
		btnSingleClassify = (Button) headView.findViewById(R.id.onlineclass);
		btnChineseGame.setText("中文游戏");
		btnSingleClassify.setText("单机分类");
	}

	@SuppressLint("InlinedApi")
	private void intview() {
		appItemList = new ArrayList<AppListItemData>();
		// The adapter starts over an empty list and the list stays hidden until the first page
		// arrives.
		appListAdapter = new CollectSubAdapter(getActivity(), appItemList,listOnline,appListAdapter);
		// The header is added before setAdapter, which older Android versions require.
		listOnline.addHeaderView(headView);
		listOnline.setAdapter(appListAdapter);
		listOnline.setFadingEdgeLength(0);
		listOnline.setVisibility(View.GONE);
		btnChineseGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChineseGame.class);
				startActivity(intent);
			}
		});
		btnSingleClassify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SingerClassify.class);
				startActivity(intent);
			}
		});
		listOnline.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires on any scroll state change while the last row is visible; getCount
				// includes header and footer, e.g. header, 20 games and footer give 22, so
				// position 21 must be visible.
				if (view.getLastVisiblePosition() == view.getCount()- 1
						&& isStatus == true) {
					if (next == true) {
						LogUtil.debug("GameListPage 滑到底部了,准备加载中........");
						isStatus = false;
						// Incremented before the request; the error listener undoes it.
						pageNo++;
						if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
							String url = NetAddress.getListGame(new String[][] {{"channel","game"},{"page",pageNo+""}});
							JsonObjectRequest rq = new JsonObjectRequest(url, null,new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									try {
										// If "next" is missing, the exception is only printed and
										// next keeps its earlier value.
										next = response.getBoolean("next");
									} catch (JSONException e2) {
										e2.printStackTrace();
									}
									Message message=Message.obtain();
									message.obj=new MessageHandler.HandlerMission() {

										@Override
										public void exec() {
											try {
												if (!next) {
													LogUtil.debug("GameListPage pageno:" + pageNo+ "移除 加载中...");
													// Once the server reports no next page, the footer
													// is removed and the next check in onScrollStateChanged
													// stops further requests.
													listOnline.removeFooterView(loadMoreView);
												}
												// Parses the response again each time getAppList is
												// called; an empty or null result adds nothing.
												if (NetAddress.getAppList(response,getActivity()) == null||NetAddress.getAppList(response,getActivity()).size() == 0) {
												}
												else{
													// New rows are appended to appItemList, the list
													// given to the current adapter in getNetInfo.
													appItemList.addAll(NetAddress.getAppList(response,getActivity()));
													appListAdapter.notifyDataSetChanged();
												}
											} catch (Exception e) {
											}
											// Reset even when processing throws, so a later scroll
											// can load again.
											isStatus = true;
										}
									};
									messageHandler.sendMessage(message);
								}
							}, new Response.ErrorListener(){

								@Override
								public void onErrorResponse(VolleyError error) {
									// Restores the page number and allows another scroll load.
									pageNo--;
									isStatus = true;
								}

							}){
								private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2*1000, 10, 0f);

								@Override
								public RetryPolicy getRetryPolicy() {
									// Each attempt times out after 2 s, with up to 10 retries and
									// a backoff of 0 (the timeout does not grow). That is at
									// most 11 attempts, about 22 s.
									return retryPolicy;  
								};
							};
							rq.setShouldCache(true);
							queue.add(rq);
						}
						else{
							// The thread runs on its own, so isStatus is set back at once rather
							// than when the page arrives.
							intData235(viewOnline,pageNo);
							isStatus = true;
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}
	/**
	 * Requests the page in pageNo, 1 on first use, and on success replaces the list and adapter;
	 * on failure it hides the list and shows a broken-network view whose refresh icon calls this
	 * method again.
	 */
	private void getNetInfo(final RelativeLayout view){
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = NetAddress.getListGame(new String[][] {{"channel","game"},{"page",pageNo+""}});
			JsonObjectRequest rq = new JsonObjectRequest(url, null,new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					try {
						next=response.getBoolean("next");
						// appItemList now refers to a new list; the older adapter keeps the old
						// list until exec builds a new adapter.
						appItemList = NetAddress.getAppList(response,getActivity());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Message message = Message.obtain();
					message.obj = new MessageHandler.HandlerMission() {

						@Override
						public void exec() {
							try {
								// The load-more footer is shown only while the server reports more
								// pages.
								if (next) {
									listOnline.addFooterView(loadMoreView);
								}else {
									listOnline.removeFooterView(loadMoreView);
								}
								viewloadingTishi.setVisibility(View.GONE);
								if (appItemList == null|| appItemList.size() == 0) {
								}else{
									// Passes the previous adapter as the last argument to the new
									// one.
									appListAdapter = new CollectSubAdapter(getActivity(), appItemList,listOnline,appListAdapter);
									listOnline.setAdapter(appListAdapter);
									listOnline.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								LogUtil.error(e);
							}
							// brokeView exists only after an earlier failure; success stops its
							// animation and removes the overlay.
							if (brokeView != null) {
								brokeView.clearAnimation();
								view.removeView(brokenNetView);
							}
						}
					};
					messageHandler.sendMessage(message);
				}
			}, new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError error) {
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {

						@Override
						public void exec() {
							try {
								listOnline.setVisibility(View.GONE);
								viewloadingTishi.setVisibility(View.GONE);
								// The overlay is built and added only while brokeView is still
								// null, that is, on the first failure.
								if (brokeView == null) {
									initBrokenNetView(view);
									if (!isBrokenNetViewAdded) {
										// The overlay takes the container's current width and
										// height.
										view.addView(brokenNetView, new ViewGroup.LayoutParams(view.getWidth(),view.getHeight()));
										isBrokenNetViewAdded = true;
									}
								}
							} catch (Exception e) {
							}
						}
					};
					messageHandler.sendMessage(msg);
				}

			}){
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2*1000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;  
				};
			};
			rq.setShouldCache(true);
			queue.add(rq);
		}
		else{
			intData235(viewOnline,pageNo);
		}
	}
	/**
	 * Inflates the broken-network view once; a tap on its refresh icon starts an animation and
	 * retries getNetInfo, and a later success clears that animation.
	 */
	private void initBrokenNetView(final RelativeLayout view) {
		if (brokenNetView == null) {
			brokenNetView = getActivity().getLayoutInflater().inflate(R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView.findViewById(R.id.broken_net_refresh);
			brokeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnimationUtil.loadanim(brokeView, getActivity(), R.anim.xuanzhuan);
					// Cleared before the retry so a failed retry may add the overlay again.
					isBrokenNetViewAdded = false;
					getNetInfo(view);
				}
			});

		} 
	}
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume for analytics page timing.
		MobclickAgent.onPageEnd("GameFragment");
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GameFragment");
		isChange=false;
		// Only when this page is visible does it load data and resync download states; otherwise
		// isshow is cleared.
		if (this.getUserVisibleHint()) {
			isshow=true;
			showData();
			// refuselist reads the database and changes items, so it runs on the main thread,
			// where the list reads the items.
			Message refuseMessage = Message.obtain();
			refuseMessage.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					refuselist(appItemList,appListAdapter);
				}
			};
			messageHandler.sendMessage(refuseMessage);
		}else {
			isshow=false;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		isshow=false;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			showData();
		}
	}
	/**
	 * The first call after view creation starts the request, and later calls do nothing until a
	 * new view is created.
	 */
	private void showData(){
		if (isInit) {
			getNetInfo(viewOnline);
			isInit=false;
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the static adapter and list references when the view is destroyed.
		appListAdapter=null;
		listOnline=null;
	}
	/**
	 * Runs off the main thread: if connected, requests the page through DataGeterImpl and appends
	 * the result; if not, shows the same broken-network overlay as a Volley error.
	 */
	private void intData235(final RelativeLayout view, final int pageNo) {
		new Thread() {

			@Override
			public void run() {
				if (NetTool.isConnecting(getActivity())) {
					new DataGeterImpl().getListData(new String[][] {
							{ "channel", "game" },
							{ "page", pageNo + "" } }, new GetDataBackcall() {

								@Override
								public void errorBackcall(Object option) {
									// A failure is only logged; the list, footer and pageNo are
									// left as they are.
									LogUtil.debug("取数据失败");
								}

								@Override
								public void backcall(Object option){
									// The callback gives an Object[] holding the item list at
									// index 0 and the Boolean more-pages flag at index 1.
									next = (Boolean) ((Object[]) option)[1];
									final List<AppListItemData> backcallList = (List<AppListItemData>) ((Object[]) option)[0];
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {

										@Override
										public void exec() {
											try {
												if (next) {
													listOnline.addFooterView(loadMoreView);
												}else{
													listOnline.removeFooterView(loadMoreView);
												}
												// The loading hint is hidden only when the page has
												// items.
												if (backcallList != null && backcallList.size() > 0) {
													appItemList.addAll(backcallList);
													appListAdapter.notifyDataSetChanged();
													viewloadingTishi.setVisibility(View.GONE);  
												}
												if (brokeView != null) {
													listOnline.setVisibility(View.VISIBLE);
													view.removeView(brokenNetView);
												}
												listOnline.setVisibility(View.VISIBLE);
											} catch (Exception e) {
											}
										}
									};
									messageHandler.sendMessage(message);
								}
							}, getActivity());
				} else {
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {

						@Override
						public void exec() {
							try {
								listOnline.setVisibility(View.GONE);
								viewloadingTishi.setVisibility(View.GONE);
								if (brokeView == null) {
									initBrokenNetView(view);
									if (!isBrokenNetViewAdded) {
										view.addView(brokenNetView, new ViewGroup.LayoutParams(view.getWidth(),view.getHeight()));
										isBrokenNetViewAdded = true;
									}
								}
							} catch (Exception e) {
							}
						}
					};
					messageHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	// Syncs the list items' states with the download database and refreshes the adapter on change
	private void refuselist(final List<AppListItemData> allList, final ArrayAdapter<AppListItemData> adapter){
		boolean isChange=false;
		if (allList==null) {
			return;
		}
		try {
			// Runs only when the list has more than one item and the first has a name.
			if (allList.size()>1&&allList.get(0).getName()!=null) {
				List<DownMissonData> mList1=new ArrayList<DownMissonData>();
				mList1=DownFileDao.getInstance(getActivity()).getDoneAppState();
				downedNum1=mList1.size();
				for (int i = 0; i < mList1.size(); i++) {
					LogUtil.debug("name of mList1:"+mList1.get(i).getName());
					for (int j = 0; j < allList.size(); j++) {
						// Maps finished-record states to item states: 0 stays 0, 1 becomes 4, 3
						// becomes 7; any other state leaves the item as it is.
						if (mList1.get(i).getId()==allList.get(j).getId()) {
							LogUtil.debug("name of appItemList1:"+allList.get(j).getName());
							if (mList1.get(i).getState()==0) {
								if (allList.get(j).getState()!=0) {
									allList.get(j).setState(0);
									isChange=true;
								}
							}else if (mList1.get(i).getState()==1) {
								if (allList.get(j).getState()!=4) {
									allList.get(j).setState(4);
									isChange=true;
								}
							}else if (mList1.get(i).getState()==3) {
								if (allList.get(j).getState()!=7) {
									allList.get(j).setState(7);
									isChange=true;
								}
							}
						}
					}
				}
				List<DownMissonData> mList2=new ArrayList<DownMissonData>();
				mList2=DownFileDao.getInstance(getActivity()).getDowningAppState();
				int m=allList.size();
				int n=mList2.size();
				downingNum1=n;
				// In-progress records copy their state onto the matching item unchanged; since
				// this runs after the finished records, an app in both tables ends with its
				// in-progress state.
				for (int j = 0; j < m; j++) {
					for (int i = 0; i < n; i++) {
						LogUtil.debug("name of mList2:"+mList2.get(i).getName());
						if (mList2.get(i).getId()==allList.get(j).getId()) {
							LogUtil.debug("name of appItemList2:"+allList.get(j).getName());
							if (allList.get(j).getState()!=mList2.get(i).getState()) {
								isChange=true;
							}
							allList.get(j).setState(mList2.get(i).getState());
						}
					}
				}
				// A change in either count also forces a refresh, e.g. a download moving from in
				// progress to finished, even if no listed item changed state.
				if (downingNum1!=downingNum2) {
					isChange=true;
					downingNum2=downingNum1;
				}
				if (downedNum1!=downedNum2) {
					isChange=true;
					downedNum2=downedNum1;
				}
				// notifyDataSetChanged is sent through messageHandler rather than called here.
				if (isChange) {
					Message message = Message.obtain();
					message.obj = new MessageHandler.HandlerMission() {

						@Override
						public void exec() {
							if (adapter!=null) {
								adapter.notifyDataSetChanged();
							}
						}
					};
					messageHandler.sendMessage(message);
				}
			}
		} catch (Exception e) {
			// On any exception the adapter is refreshed anyway, with whatever states were already
			// set.
			Message message = Message.obtain();
			message.obj = new MessageHandler.HandlerMission() {

				@Override
				public void exec() {
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			};
			messageHandler.sendMessage(message);
		}
	}
}
