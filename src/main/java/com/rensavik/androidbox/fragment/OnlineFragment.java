/*
 * Shows a paged list of online games, with a header of two buttons that open other screens, and
 * keeps each row's download controls in step with download progress. The first page loads once per
 * created view, when the fragment is first resumed or made visible. On SDK 14 and up it comes
 * through a Volley JSON request; on older systems a background thread uses DataGeterImpl.
 * Scrolling to the last row asks for the next page, and only one page request runs at a time. UI
 * work from callbacks and threads is passed to messageHandler as HandlerMission objects. The
 * static handler and static list let outside code push per-app progress into the visible rows.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.NewTestActivity;
import com.rensavik.androidbox.OnlineClassify;
import com.rensavik.androidbox.R;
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

@SuppressLint("InlinedApi")
public class OnlineFragment extends Fragment {
	private List<AppListItemData> appItemList;
	private View viewloadingTishi;
	private RelativeLayout viewOnline;
	private View loadMoreView;
	private Button linonlineclass, lingametest;
	private Handler messageHandler;
	private View headview;
	/**
	 * Static so the static handler can reach the list without a fragment instance; it points at
	 * the list of the most recently created view.
	 */
	private static ListView listOnline;
	private View brokenNetView;
	private ImageView brokeView; // 断网刷新按钮
	public static CollectSubAdapter appListAdapter; // 在线游戏列表适配器
	private RequestQueue queue;
	private boolean isInit;
	private int pageNo = 1; // 列表页数
	private boolean next = true; // 是否有下一页
	/**
	 * Page-load gate. The scroll listener clears it before asking for a page, and every success or
	 * failure path sets it back, so only one page request runs at a time.
	 */
	private boolean isStatus = true;
	private boolean isBrokenNetViewAdded = false;
	// 在线app数组下载安装情况
	private int downingNum1 = 0;
	private int downingNum2 = 0;
	private int downedNum1 = 0;
	private int downedNum2 = 1;

	public static boolean isshow = false; // 判断该页是否展示
	private boolean isChange = false; // 数据是否改变
	/**
	 * Bound to the main looper so it can touch views. Callers send what = 100 with a
	 * List<HandlerData> in obj; any other code is ignored.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				List<HandlerData> data = (List<HandlerData>) msg.obj;
				if (data.size() > 0) {
					for (int i = 0; i < data.size(); i++) {

						if (listOnline != null) {
							// Rows are found by tag ("DownloadBox" or "numprogress" followed by
							// the app id), so apps whose rows are scrolled off screen are simply
							// skipped.
							View downloadBox = listOnline
									.findViewWithTag("DownloadBox"
											+ data.get(i).getAppId());
							if (downloadBox != null) {

								Button pauseButton = (Button) downloadBox
										.findViewById(R.id.download_btn_pause);
								Button waitButton = (Button) downloadBox
										.findViewById(R.id.download_btn_wait);
								// A download size of 0 shows the wait button and hides pause; any
								// other size does the reverse. Visibility is changed only when it
								// differs from the target.
								if (data.get(i).getDownsize() == 0) {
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

							View showprogressbox = listOnline
									.findViewWithTag("numprogress"
											+ data.get(i).getAppId());
							if (showprogressbox != null) {
								if (showprogressbox.getVisibility() != View.VISIBLE) {
									showprogressbox.setVisibility(View.VISIBLE);
								}
								NumberProgressBar numberbar1 = (NumberProgressBar) (showprogressbox
										.findViewById(R.id.numberbar1));

								long downsize = data.get(i).getDownsize();

								// Bytes become megabytes rounded half-up to two places, e.g.
								// 5,000,000 bytes gives 4882.8125 KB, then 4.768… MB, then 4.77.
								double downsized = downsize;
								downsized = (downsized / 1024)
										/ (double) 1024;

								BigDecimal b = new BigDecimal(downsized);
								downsized = b.setScale(2,
										BigDecimal.ROUND_HALF_UP)
										.doubleValue();
								// 已下载的显示
								if (numberbar1 != null) {
									numberbar1.setTotalsize(downsized);
									// When either the size or the progress is 0, the bar is set to
									// 1 rather than 0.
									if (data.get(i).getDownsize() == 0
											|| (data.get(i).getProgress() == 0)) {
										numberbar1.setProgress(1);
									} else {
										numberbar1.setProgress(data.get(i)
												.getProgress());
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewOnline = (RelativeLayout) inflater.inflate(R.layout.game_list_page,
				container, false);
		// Inflated without a parent, because it is attached later as the list footer only while
		// more pages remain.
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		// Counts of in-progress and finished download records are taken when the view is created.
		List<DownMissonData> mList = DownFileDao
				.getInstance(getActivity()).getDowningAppState();
		downingNum1 = mList.size();
		downingNum2 = downingNum1;
		List<DownMissonData> mList2 = DownFileDao
				.getInstance(getActivity()).getDoneAppState();
		downedNum1 = mList2.size();
		downedNum2 = downedNum1;
		// Marks that the first page still has to be fetched for this view; showData clears it.
		isInit = true;
		queue = MainApplication.queue;
		// Created on the main looper so the missions posted from Volley callbacks and worker
		// threads run on the UI thread.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		findView();
		intview();

		return viewOnline;
	}

	private void findView() {
		headview = View.inflate(getActivity(), R.layout.game_title_chose1,
				null);
		listOnline = (ListView) viewOnline.findViewById(R.id.game_list_view);
		viewloadingTishi = viewOnline.findViewById(R.id.loading_tishi);
		lingametest = (Button) headview.findViewById(R.id.gametest);
		linonlineclass = (Button) headview.findViewById(R.id.onlineclass);

	}

	private void intview() {
		// 初始化 在线游戏列表
		appItemList = new ArrayList<AppListItemData>();
		appListAdapter = new CollectSubAdapter(getActivity(), appItemList,
				listOnline, appListAdapter);

		// The header goes in before setAdapter, because older ListView versions reject header
		// views added after an adapter is set.
		listOnline.addHeaderView(headview);
		listOnline.setAdapter(appListAdapter);
		listOnline.setFadingEdgeLength(0);
		// Kept hidden until the first page arrives; getNetInfo or intData235 makes it visible.
		listOnline.setVisibility(View.GONE);

		lingametest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NewTestActivity.class);
				startActivity(intent);

			}
		});
		linonlineclass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent;
				intent = new Intent(getActivity(), OnlineClassify.class);
				startActivity(intent);

			}
		});

		// 滚动监听事件
		listOnline.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到最后一行

				if (view.getLastVisiblePosition() == (view.getCount() - 1)
						&& isStatus && next) {
					// Reached when the last visible position is the last item, which counts the
					// header and the loading footer, while no request is running and more pages
					// exist.
					isStatus = false;

					// The page number moves on before the request, e.g. from 1 to 2, so the
					// request URL asks for page 2.
					pageNo++;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						String url = NetAddress
								.getListGame(new String[][] {
										{ "channel", "online" },
										{ "page", pageNo + "" } });
						queue.add(new JsonObjectRequest(url, null,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(final JSONObject response) {
										try {
											// If "next" is missing or not a boolean, the previous
											// value stays.
											next = response.getBoolean("next");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										Message message = Message.obtain();
										message.obj = new MessageHandler.HandlerMission() {
											@Override
											public void exec() {

												try {
													// Once the server reports no further page, the
													// loading footer goes and later scrolls stop asking.
													if (!next) {
														LogUtil.debug("GameListPage pageno:"
																+ pageNo
																+ "移除 加载中...");
														listOnline
																.removeFooterView(loadMoreView);
													}
													// New rows are appended to the same list the adapter
													// holds, so notifyDataSetChanged is enough to show
													// them.
													appItemList.addAll(NetAddress
															.getAppList(
																	response,
																	getActivity()));
													appListAdapter
															.notifyDataSetChanged();
												} catch (Exception e) {
													e.printStackTrace();
												}
												// Reset outside the try, so a parse failure still
												// lets the next scroll ask again.
												isStatus = true;
											}
										};
										messageHandler.sendMessage(message);

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(
											VolleyError error) {
										// The page failed: the next scroll asks for it again.
										pageNo--;
										isStatus = true;
									}
								}) {
							// One policy object per request, because DefaultRetryPolicy counts its
							// own retries; a new one on every getRetryPolicy call would restart
							// that count.
							private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

							@Override
							public RetryPolicy getRetryPolicy() {
								// Volley grows the timeout by timeout × multiplier on each retry,
								// so 0 keeps it at 2 s, for up to 11
								// attempts in all.
								return retryPolicy;
							}
						});
					}

					else {

						// Older systems fetch the page on a worker thread with the already
						// incremented page number.
						intData235(viewOnline, pageNo);
					}
					// Cleared when the page has been shown or its request failed.
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}

	// 获取网络数据
	private void getNetInfo(final RelativeLayout view) {
		// Loads the page given by pageNo into a fresh list. The success path shows the list and
		// drops the broken-network view; the failure path shows that view.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = NetAddress.getListGame(new String[][] {
					{ "channel", "online" }, { "page", pageNo + "" } });

			JsonObjectRequest jRequest = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								next = response.getBoolean("next");
								// Replaces appItemList with the parsed page. Later scroll appends
								// go to this new list, which the new adapter below wraps.
								appItemList = NetAddress.getAppList(response,
										getActivity());
							} catch (JSONException e1) {

								e1.printStackTrace();
							}
							Log.d("NetTest", "获得数据");
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									try {
										// The footer goes in before the setAdapter call below,
										// keeping the same order rule as the header.
										if (next) {
											listOnline
													.addFooterView(loadMoreView);
										}
										// An empty first page leaves the list hidden.
										viewloadingTishi
												.setVisibility(View.GONE);
										if (appItemList != null
												&& appItemList.size() > 0) {
											// A new adapter replaces the static one, so the static
											// handler and onResume use the adapter that holds this
											// list.
											appListAdapter = new CollectSubAdapter(
													getActivity(),
													appItemList, listOnline,
													appListAdapter);
											listOnline.setAdapter(appListAdapter);
											listOnline
													.setVisibility(View.VISIBLE);
										}

										// brokeView is non-null only after a failure has built the
										// broken-network view; a success after that hides it and
										// shows the list.
										if (brokeView != null) {

											listOnline
													.setVisibility(View.VISIBLE);
											view.removeView(brokenNetView);
										}
									} catch (Exception e) {

									}
								}
							};
							messageHandler.sendMessage(message);

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError erroe) {
							Message msg = Message.obtain();
							msg.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									listOnline.setVisibility(View.GONE);
									viewloadingTishi.setVisibility(View.GONE);
									// Only a failure that finds brokenNetView still null inflates
									// and attaches the view. Once it exists, later failures just
									// hide the list and the loading hint.
									if (brokenNetView == null) {
										initBrokenNetView(view);
										if (!isBrokenNetViewAdded) {
											// The view is sized to the container's current pixel
											// width and height, so it covers the whole page.
											view.addView(
													brokenNetView,
													new android.view.ViewGroup.LayoutParams(
															view.getWidth(),
															view.getHeight()));
											isBrokenNetViewAdded = true;
										}
									}
								}
							};
							messageHandler.sendMessage(msg);
						}
					}) {
				// Same fixed 2-second, 10-retry policy as the scroll request, kept in one instance
				// per request.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			};
			// Lets Volley store this response in its cache.
			jRequest.setShouldCache(true);
			queue.add(jRequest);
		}
		// 旧版系统（SDK_INT <= 13）
		else {
			intData235(viewOnline, pageNo);
		}
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Clearing the static adapter keeps the handler and onResume from touching rows of a
		// destroyed view; onResume checks it for null.
		appListAdapter = null;

	}

	// 初始化 断网防护
	private void initBrokenNetView(final RelativeLayout view) {
		// Builds the view and its refresh listener once; later calls reuse it.
		if (brokenNetView == null) {
			brokenNetView = getActivity().getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView
					.findViewById(R.id.broken_net_refresh);
			brokeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnimationUtil.loadanim(brokeView, getActivity(),
							R.anim.xuanzhuan);

					// Cleared so the refresh attempt can attach the broken-network view again.
					isBrokenNetViewAdded = false;

					// Retries with the current pageNo against the same container.
					getNetInfo(view);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isChange = false;
		isshow = true;
		// Work is done only when the fragment is the visible page; otherwise isshow is cleared.
		if (getUserVisibleHint()) {
			showData();
			if (appListAdapter != null) {
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						appListAdapter.notifyDataSetChanged();
					}
				};
				messageHandler.sendMessage(message);
			}
			// Reads download records off the main thread and writes the states straight into the
			// rows of appItemList.
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (appItemList != null && appItemList.size() > 0) {

						List<DownMissonData> mList1 = DownFileDao
								.getInstance(getActivity()).getDoneAppState();
						for (int i = 0; i < mList1.size(); i++) {
							LogUtil.debug("name of mList1:"
									+ mList1.get(i).getName());
							// Finished records set state 3.
							for (int j = 0; j < appItemList.size(); j++) {
								// Each finished record matching a row by id sets that row's state
								// to 3, and a real change raises isChange.
								if (mList1.get(i).getId() == appItemList.get(j)
										.getId()) {
									LogUtil.debug("name of appItemList1:"
											+ appItemList.get(j).getName());
									if (appItemList.get(j).getState() != 3) {
										isChange = true;
									}
									appItemList.get(j).setState(3);

								}
							}
						}

						List<DownMissonData> mList2 = DownFileDao
								.getInstance(getActivity())
								.getDowningAppState();

						// This pass runs after the finished-record pass, so an app present in both
						// lists ends with its in-progress state.
						for (int l = 0; l < appItemList.size(); l++) {
							for (int m = 0; m < mList2.size(); m++) {
								LogUtil.debug("name of mList2:"
										+ mList2.get(m).getName());
								if (mList2.get(m).getId() == appItemList
										.get(l).getId()) {
									LogUtil.debug("name of appItemList2:"
											+ appItemList.get(l).getName());
									if (appItemList.get(l).getState() != mList2
											.get(m).getState()) {
										isChange = true;
									}
									appItemList.get(l).setState(
											mList2.get(m).getState());
								}
							}

						}

					}
				}
			}).start();

		} else {
			isshow = false;

		}
		// Paired with onPageEnd in onPause, so each resumed period is timed as one page view.
		MobclickAgent.onPageStart("OnlineFragment");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Volley cancels the queued requests whose tag equals this fragment.
		queue.cancelAll(this);
		isshow = false;

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OnlineFragment");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Calls before onCreateView do nothing, because isInit is still false; onResume then
		// starts the load.
		if (isVisibleToUser) {
			showData();
		}
	}

	private void showData() {

		// The first page is requested at most once per created view: isInit is cleared even when
		// the list is null.
		if (isInit) {
			if (listOnline != null) {
				getNetInfo(viewOnline);
			}
			isInit = false;
		}
	}

	// 旧版系统（SDK_INT <= 13）加载列表
	private void intData235(final RelativeLayout view, final int pageNo) {
		// The page number is copied into the final parameter, which hides the field inside this
		// method.
		new Thread() {
			@Override
			public void run() {
				if (NetTool.isConnecting(getActivity())) {
					DataGeterImpl dg = new DataGeterImpl();
					dg.getListData(new String[][] { { "channel", "online" },
							{ "page", pageNo + "" } }, new GetDataBackcall() {

						@Override
						public void errorBackcall(Object option) {
							LogUtil.debug("取数据失败");
							// A page after the first, asked for by a scroll, is asked for again on the
							// next one.
							if (pageNo > 1) {
								// The field, not the parameter, is decremented; the first page
								// never is.
								OnlineFragment.this.pageNo--;
							}
							isStatus = true;
						}

						@SuppressWarnings("unchecked")
						@Override
						public void backcall(Object option) {
							// The callback object is an array: index 0 holds the list of rows,
							// index 1 the Boolean "next" flag.
							next = (Boolean) ((Object[]) option)[1];
							final List<AppListItemData> backcallList = (List<AppListItemData>) ((Object[]) option)[0];
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									try {
										// The footer is added once while more pages remain and
										// removed once none do.
										if (next) {
											// Checking the footer count keeps repeated pages from
											// stacking several loading footers.
											if (listOnline.getFooterViewsCount() == 0) {
												listOnline
														.addFooterView(loadMoreView);
											}
										} else {
											listOnline
													.removeFooterView(loadMoreView);
										}
										if (backcallList != null
												&& backcallList.size() > 0) {
											appItemList.addAll(backcallList);
											appListAdapter
													.notifyDataSetChanged();
											viewloadingTishi
													.setVisibility(View.GONE);
										}
										if (brokeView != null) {

											listOnline
													.setVisibility(View.VISIBLE);
											view.removeView(brokenNetView);
										}

										// The list is shown even when the page came back empty.
										listOnline.setVisibility(View.VISIBLE);
									} catch (Exception e) {

									}
									isStatus = true;
								}
							};

							messageHandler.sendMessage(message);
						}
					}, getActivity());
				} else {
					// With no connection, no request is made, and the broken-network view is shown
					// as in the Volley failure path.
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							listOnline.setVisibility(View.GONE);
							viewloadingTishi.setVisibility(View.GONE);
							if (brokenNetView == null) {
								initBrokenNetView(view);
								if (!isBrokenNetViewAdded) {
									view.addView(
											brokenNetView,
											new android.view.ViewGroup.LayoutParams(
													view.getWidth(), view
															.getHeight()));
									isBrokenNetViewAdded = true;
								}
							}
						}
					};
					messageHandler.sendMessage(msg);
				}
			}
		}.start();
	}

}
