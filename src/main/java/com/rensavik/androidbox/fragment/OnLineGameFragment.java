/*
 * Shows a paged list of online games and keeps each row's download state and progress current. The
 * first page is fetched in initData, and further pages are fetched when the user scrolls to the
 * bottom. On API levels above 13 the fetch uses a Volley request. Otherwise it runs fetchList on a
 * plain thread. Results arrive through the two GetDataBackcall fields as an Object[] of {item
 * list, has-next-page flag}, and their UI work is posted to the main-looper handler. On resume,
 * refuselist copies states from the download database onto the shared appDataList. The static
 * handlermessage receives progress updates and edits visible rows through the static listViewGame.
 */
package com.rensavik.androidbox.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.GameListAdapter;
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

import org.json.JSONObject;

public class OnLineGameFragment extends Fragment{
	/**
	 * Static so code outside an instance can reach it. getDataBackCall replaces it on each
	 * first-page load, and onDestroyView sets it to null.
	 */
	public static GameListAdapter gameListAdapter;
	private RelativeLayout fragment_online_gamelist;
	/**
	 * Shared with the static handlermessage, which finds rows in it by tag.
	 */
	private static ListView listViewGame;
	private View loadMoreView;
	private Handler handler;
	/**
	 * True from onResume until onStop, not onPause.
	 */
	public static boolean isshow = false;
	/**
	 * Taken from element [1] of every list callback. It decides whether scrolling loads another
	 * page and whether the footer is shown.
	 */
	private boolean isHaveNextPage = true;
	private ProgressBar progressBarLoding;
	/**
	 * Starts at 1, so the first request asks for page=1.
	 */
	private int pageNumber = 1;
	private View brokenNetView;
	private List<AppListItemData> appDataList;
	private ImageView brokeView;
	private RequestQueue queue;
	/**
	 * Keeps showErrorView from adding brokenNetView to the root twice. The refresh click resets
	 * it.
	 */
	private boolean isBrokenNetViewAdded = false;
	/**
	 * The *1 counts are the latest database counts and the *2 counts are the last values seen.
	 * refuselist treats any difference as a change even when no item matched.
	 */
	private int downingNum1 = 0;
	private int downingNum2 = 0;
	private int downedNum1 = 0;
	private int downedNum2 = 1;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		fragment_online_gamelist = (RelativeLayout) inflater.inflate(
				R.layout.fragment_online_gamelist, null);

		loadMoreView = inflater.inflate(R.layout.load_more, null);
		handler = new MessageHandler(Looper.getMainLooper());
		queue = MainApplication.queue;
		List<DownMissonData> mList = new ArrayList<DownMissonData>();
		mList = DownFileDao.getInstance(getActivity()).getDowningAppState();
		// Baseline counts taken here, so the first refuselist flags a change only if the database
		// counts moved since creation.
		downingNum1 = mList.size();
		downingNum2 = downingNum1;
		mList = DownFileDao.getInstance(getActivity()).getDoneAppState();
		downedNum1 = mList.size();
		downedNum2 = downedNum1;
		appDataList = new ArrayList<AppListItemData>();
		initView(fragment_online_gamelist);
		// The adapter shares the appDataList instance, so later addAll calls show up after
		// notifyDataSetChanged.
		gameListAdapter = new GameListAdapter(getActivity(), appDataList,
				listViewGame, 0);
		listViewGame.setAdapter(gameListAdapter);
		initData();

		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		return fragment_online_gamelist;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the statics makes late callbacks and progress messages find null and skip,
		// instead of touching a destroyed view.
		gameListAdapter = null;
		listViewGame = null;
	}

	/**
	 * 初始化视图
	 */
	private void initView(View rootView) {
		listViewGame = (ListView) rootView
				.findViewById(R.id.listview_onlinegame_list);
		progressBarLoding = (ProgressBar) rootView
				.findViewById(R.id.progress_loading);
		listViewGame.setFadingEdgeLength(0);
		// Stays hidden until the first page arrives. progressBarLoding is shown meanwhile.
		listViewGame.setVisibility(View.GONE);
		listViewGame.setOnScrollListener(scrollListener);
	}

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only once scrolling stops and the last visible row is the last row, footer included.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
				if (isHaveNextPage) {
					// pageNumber must be raised before the URL is built, because both
					// getListUrl and fetchList read it.
					pageNumber++;
					// HONEYCOMB_MR2 is API 13, so Volley is used on API 14 and up.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						final String url = getListUrl();
						queue.add(new JsonObjectRequest(url, null,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										// The shown callbacks expect NetAddress.getListData to
										// deliver an Object[] whose [0] is the item list and [1]
										// is a Boolean.
										NetAddress.getListData(
												scrollDataBackCall, response,
												getActivity());
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										// The fragment may already be detached when the error
										// arrives, and then getActivity returns null.
										if (getActivity() != null) {
											Toast.makeText(getActivity(),
													"数据访问有异常, 请稍后再试",
													Toast.LENGTH_LONG).show();
										}
									}
								}));

					} else {
						new Thread() {
							public void run() {
								fetchList(scrollDataBackCall);
							}
						}.start();
					}

				}

			}
		}

		@Override
		public void onScroll(final AbsListView view,
				final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
		}
	};
	private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {

		@Override
		public void backcall(final Object option) {
			// Assigned on the calling thread before the UI work is posted, so another scroll can
			// already see the new value.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			final Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					if (listViewGame == null || gameListAdapter == null) {
						return;
					}
					// Appends rather than replaces, so earlier pages stay in the list.
					appDataList
							.addAll((List<AppListItemData>) ((Object[]) option)[0]);
					// After the last page the footer is removed, and the scroll check then
					// compares against the real last row.
					if (!isHaveNextPage) {
						listViewGame.removeFooterView(loadMoreView);
					}
					gameListAdapter.notifyDataSetChanged();
				}
			};
			handler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(final Object option) {
		}
	};

	/**
	 * 初始化数据
	 */

	private void initData() {
		final String url = getListUrl();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			queue.add(new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							NetAddress.getListData(getDataBackCall, response,
									getActivity());
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showErrorView();
						}
					}) {
				// One policy instance per request, returned on every getRetryPolicy call.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					// 2000 ms timeout, 10 retries, backoff multiplier 0: every one of the 11
					// attempts keeps 2000 ms, so showErrorView can come up to about 22 seconds
					// later.
					return retryPolicy;
				}
			});
		} else {
			initData235(fragment_online_gamelist);
		}
	}

	/**
	 * Hides the list and spinner and overlays the broken-network view, sized to the root's current
	 * width and height. It is posted because it is also called from the background thread in
	 * initData235. Exceptions are printed rather than thrown.
	 */
	private void showErrorView() {
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {

			@Override
			public void exec() {
				try {
					listViewGame.setVisibility(View.GONE);
					progressBarLoding.setVisibility(View.GONE);
					initBrokenNetView();
					if (!isBrokenNetViewAdded) {
						fragment_online_gamelist.addView(brokenNetView,
								new ViewGroup.LayoutParams(
										fragment_online_gamelist.getWidth(),
										fragment_online_gamelist.getHeight()));
						isBrokenNetViewAdded = true;
					}
					Toast.makeText(getActivity(), "网络状态不好哦,请检查网络是否正常",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		handler.sendMessage(msg);

	}

	/**
	 * Inflates the error view only once. The click starts a rotation, shows the list again, resets
	 * the added flag and repeats initData.
	 */
	private void initBrokenNetView() {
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
					listViewGame.setVisibility(View.VISIBLE);
					isBrokenNetViewAdded = false;
					initData();
				}
			});
		}
	}

	/**
	 * Handles the first page. The footer is added before setAdapter because ListView before API 19
	 * only accepts footers added before an adapter is set.
	 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {
		@Override
		public void backcall(final Object option) {
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			final List<AppListItemData> list = (List<AppListItemData>) ((Object[]) option)[0];
			final Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					if (listViewGame == null) {
						return;
					}
					if (isHaveNextPage) {
						listViewGame.addFooterView(loadMoreView);
					}
					gameListAdapter = new GameListAdapter(getActivity(),
							appDataList, listViewGame, 0);
					listViewGame.setAdapter(gameListAdapter);
					appDataList.addAll(list);

					listViewGame.setVisibility(View.VISIBLE);
					progressBarLoding.setVisibility(View.GONE);
					// brokeView exists only if the error view was ever created. removeView does
					// nothing when the view is not attached.
					if (brokeView != null) {
						brokeView.clearAnimation();
						fragment_online_gamelist.removeView(brokenNetView);
					}
				}
			};
			handler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option) {
			showErrorView();
		}
	};

	/**
	 * Builds the list URL for action m=Android&a=lists with channel=online, order=down and the
	 * current page. After one bottom scroll the page is 2.
	 */
	private String getListUrl() {
		return NetAddress
				.getNewFullUrl1(
						"m=Android&a=lists",
						new String[][] { { "channel", "online" },
								{ "order", "down" }, { "page", "" + pageNumber } });
	}

	/**
	 * Sends the same parameters as getListUrl through DataGeterImpl. Both callers run it off the
	 * main thread.
	 */
	private void fetchList(GetDataBackcall callback) {
		new DataGeterImpl().getListData(new String[][] { { "channel", "online" },
				{ "order", "down" }, { "page", "" + pageNumber } },
				callback, getActivity());
	}

	/**
	 * API 13 及以下系统使用
	 */
	private void initData235(final RelativeLayout gameZoneView) {
		// Connectivity is checked on the worker thread. Without a connection, the error view is
		// shown and no request is made.
		new Thread() {
			@Override
			public void run() {
				if (NetTool.isConnecting(getActivity())) {
					fetchList(getDataBackCall);
				} else {
					showErrorView();
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		// Redraws rows whose state may have changed while the fragment was not visible.
		if (gameListAdapter != null) {
			gameListAdapter.notifyDataSetChanged();
		}
		isshow = true;
		// refuselist reads the database and changes items, so it runs on the main thread, where
		// the list reads the items.
		Message refuseMessage = Message.obtain();
		refuseMessage.obj = new MessageHandler.HandlerMission() {
			@Override
			public void exec() {
				refuselist(appDataList, gameListAdapter);
			}
		};
		handler.sendMessage(refuseMessage);
		super.onResume();
		// Paired with onPageEnd and onPause in onPause.
		MobclickAgent.onPageStart("OnLineGameFragment"); // 统计页面
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OnLineGameFragment");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		isshow = false;
	}

	/**
	 * 
	 * @param allList
	 *            :界面需要更新的数据集
	 * @param adapter
	 *            ：界面的适配器
	 */
	private void refuselist(final List<AppListItemData> allList,
			final ArrayAdapter<AppListItemData> adapter) {
		// Runs two passes over the database. Finished-download records map state 0 to 0, 1 to 4
		// and 3 to 7, and leave other states alone. Downloading records then copy their state as
		// is, so for an id in both tables the downloading state wins. Any change posts a
		// notifyDataSetChanged.
		boolean isChange = false;
		if (allList != null) {
			try {
				// Lists with fewer than two items, or whose first item has no name, are left as
				// they are.
				if (allList.size() > 1) {
					if ((allList.get(0)).getName() != null) {
						int m, n;
						if ((true)) {
							List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
							mList1 = DownFileDao.getInstance(getActivity())
									.getDoneAppState();
							downedNum1 = mList1.size();
							for (m = 0; m < mList1.size(); m++) {
								LogUtil.debug("name of mList1:"
										+ mList1.get(m).getName());
								for (n = 0; n < allList.size(); n++) {
									if (mList1.get(m).getId() == (allList
											.get(n)).getId()) {
										LogUtil.debug("name of appItemList1:"
												+ (allList.get(n)).getName());
										if (mList1.get(m).getState() == 0) {
											if ((allList.get(n)).getState() != 0) {
												(allList.get(n)).setState(0);
												isChange = true;
											}
										} else if (mList1.get(m).getState() == 1) {
											if ((allList.get(n)).getState() != 4) {
												(allList.get(n)).setState(4);
												isChange = true;
											}
										} else if (mList1.get(m).getState() == 3) {
											if ((allList.get(n)).getState() != 7) {
												(allList.get(n)).setState(7);
												isChange = true;
											}
										}
									}
								}
							}
						}
						if ((true)) {
							List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
							mList2 = DownFileDao.getInstance(getActivity())
									.getDowningAppState();
							int size1 = allList.size();
							int size2 = mList2.size();
							downingNum1 = size2;
							for (n = 0; n < size1; n++) {
								for (m = 0; m < size2; m++) {
									LogUtil.debug("name of mList2:"
											+ mList2.get(m).getName());
									if (mList2.get(m).getId() == (allList
											.get(n)).getId()) {
										LogUtil.debug("name of appItemList2:"
												+ (((allList.get(n)).getName())));
										// isChange is set only when the state differs, but the
										// state is written every time.
										if ((allList.get(n)).getState() != mList2
												.get(m).getState()) {
											isChange = true;
										}
										(allList.get(n)).setState(mList2.get(m)
												.getState());
									}
								}
							}
							// For example, three downloads at creation and two now sets isChange
							// and makes downingNum2 equal 2.
							if (downingNum1 != downingNum2) {
								isChange = true;
								downingNum2 = downingNum1;
							}
							if (downedNum1 != downedNum2) {
								isChange = true;
								downedNum2 = downedNum1;
							}
						}
						if (isChange) {
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							};
							handler.sendMessage(message);
						}
					}
				}
			} catch (Exception e) {
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				};
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Main-looper handler for download progress. Only what == 100 is handled, with msg.obj as a
	 * List<HandlerData>. Other codes are ignored.
	 */
	public static Handler handlermessage = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 100:
				List<HandlerData> data = (List<HandlerData>) msg.obj;
				if (data.size() > 0) {
					for (int i = 0; i < data.size(); i++) {
						// listViewGame is static: null before onCreateView and after onDestroyView.
						if (listViewGame != null) {
							// findViewWithTag only finds rows that currently have views, so apps
							// scrolled off screen are skipped by the null checks.
							View downloadBox = listViewGame
									.findViewWithTag("DownloadBox"
											+ data.get(i).getAppId());
							if (downloadBox != null) {
								Button pauseButton = (Button) downloadBox
										.findViewById(R.id.download_btn_zanting);
								Button waitButton = (Button) downloadBox
										.findViewById(R.id.download_btn_wait);
								// A download size of 0 shows the wait button and hides pause. Any
								// bytes received show pause and hide wait.
								if (data.get(i).getDownsize() == 0L) {
									if (waitButton.getVisibility() != View.VISIBLE)
										waitButton.setVisibility(View.VISIBLE);
									if (pauseButton.getVisibility() != View.GONE)
										pauseButton.setVisibility(View.GONE);
								} else {
									if (pauseButton.getVisibility() != View.VISIBLE)
										pauseButton.setVisibility(View.VISIBLE);
									if (waitButton.getVisibility() != View.GONE)
										waitButton.setVisibility(View.GONE);
								}
							}
							View showprogressbox = listViewGame
									.findViewWithTag("numprogress"
											+ data.get(i).getAppId());
							if (showprogressbox != null) {
								if (showprogressbox.getVisibility() != View.VISIBLE) {
									showprogressbox.setVisibility(View.VISIBLE);
								}
								NumberProgressBar bar = (NumberProgressBar) showprogressbox
										.findViewById(R.id.numberbar1);
								// Bytes are converted to megabytes rounded half-up to two places.
								// For example, 3,000,000 bytes is 2.861… MB, which becomes 2.86.
								long Downsize = data.get(i).getDownsize();
								double downloadedMb = new BigDecimal((double) Downsize
										/ 1024 / 1024).setScale(2,
										BigDecimal.ROUND_HALF_UP).doubleValue();
								if (bar != null) {
									bar.setTotalsize(downloadedMb);
									// Progress is floored at 1 when nothing is downloaded or
									// progress reads 0, so the bar never shows 0.
									if (data.get(i).getDownsize() == 0L) {
										bar.setProgress(1);
									} else if (data.get(i).getProgress() == 0) {
										bar.setProgress(1);
									} else
										bar.setProgress(data.get(i)
												.getProgress());
								}
							}

						}
					}

				}
				break;
			}
		}
	};

}
