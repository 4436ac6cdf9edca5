/*
 * A fragment that shows a paged list of games fetched from a server and keeps each row's download
 * state and progress current. onCreateView reads the download counts from DownFileDao, prepares
 * the list, and initData requests page 1, through Volley on newer SDKs or on a background thread
 * otherwise. Every result callback wraps its UI work in a HandlerMission and posts it to handler,
 * which runs on the main looper. Scrolling to the end loads further pages. The static
 * handlermessage applies progress messages to visible rows by tag, and onResume reconciles item
 * states with the database on a background thread.
 */
package com.rensavik.androidbox.fragment;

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

public class PcGameFragment extends Fragment {
	/**
	 * Static so the static handlermessage can find rows by tag; initView reassigns it each time
	 * the view is created.
	 */
	private static ListView listViewGame;// 在线游戏列表
	/**
	 * Set from element 1 of each callback's result; once false, scrolling stops requesting pages
	 * and the footer is removed.
	 */
	private boolean isHaveNextPage = true;
	/**
	 * Next page to request, read by getListUrl and fetchList; initData resets it to 1, a scroll
	 * load increments it and a failure decrements it back.
	 */
	private int pageNumber = 1;
	/**
	 * Blocks overlapping page loads: set before a scroll request, cleared when the page is applied
	 * or the request fails.
	 */
	private boolean isLoadingMore = false;
	private ProgressBar progressBarLoding;
	private List<AppListItemData> appDataList; // 在线游戏数据列表

	/**
	 * Static and nulled in onDestroyView; the page-append mission checks it for null before
	 * touching the list.
	 */
	public static GameListAdapter gameListAdapter;
	private RequestQueue queue;
	private RelativeLayout fragment_pcgame;// 在线游戏页面布局
	private View brokenNetView; // 断网提示框
	private View loadMoreView; // 加载更多的View
	private ImageView brokeView;
	/**
	 * Keeps showErrorView from adding brokenNetView twice; the refresh click clears it.
	 */
	private boolean isBrokenNetViewAdded = false;

	/**
	 * True from onResume until onStop.
	 */
	public static boolean isshow = false;
	/**
	 * Current and last-seen count of in-progress downloads; refuselist forces a refresh when they
	 * differ.
	 */
	private int downingNum1 = 0;
	private int downingNum2 = 0;

	/**
	 * Same pair for finished downloads; the initial 1 is overwritten with the database count in
	 * onCreateView.
	 */
	private int downedNum1 = 0;
	private int downedNum2 = 1;

	/**
	 * Runs on the main looper; message 100 carries a List<HandlerData>, and each entry updates the
	 * row views tagged with its app id. Rows not on screen have no such view, so findViewWithTag
	 * returns null and the entry is skipped.
	 */
	public static Handler handlermessage = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				@SuppressWarnings("unchecked")
				List<HandlerData> data = (List<HandlerData>) msg.obj;
				if (data.size() > 0) {
					for (int i = 0; i < data.size(); i++) {
						if (listViewGame != null) {
							View downloadBox = listViewGame
									.findViewWithTag("DownloadBox"
											+ data.get(i).getAppId());

							if (downloadBox != null) {

								Button pauseButton = (Button) downloadBox
										.findViewById(R.id.download_btn_zanting);
								Button waitButton = (Button) downloadBox
										.findViewById(R.id.download_btn_wait);
								// A download size of zero shows the wait button in place of the
								// pause button.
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

							// The progress box is made visible on the first progress message for
							// that app.
							View showprogressbox = listViewGame
									.findViewWithTag("numprogress"
											+ data.get(i).getAppId());
							if (showprogressbox != null) {
								if (showprogressbox.getVisibility() != View.VISIBLE) {
									showprogressbox.setVisibility(View.VISIBLE);
								}
								NumberProgressBar bar = (NumberProgressBar) showprogressbox
										.findViewById(R.id.numberbar1);

								long downsize = data.get(i).getDownsize();
								// Converts bytes to megabytes, rounded half-up to two
								// places. For example, 1,572,864 bytes gives 1.50 and 5,242,880
								// gives 5.00.
								double downloadedMb = new BigDecimal(downsize / 1024.0
										/ 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								if (bar != null) {
									bar.setTotalsize(downloadedMb);

									// Zero size or zero progress both set the bar to 1; otherwise
									// the reported progress is used unchanged.
									if (data.get(i).getDownsize() == 0) {
										bar.setProgress(1);
									} else if (data.get(i).getProgress() == 0) {
										bar.setProgress(1);
									} else {
										bar.setProgress(data.get(i)
												.getProgress());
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
		};
	};
	/**
	 * 滑到最后时候自动加载
	 * */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		// 滚动状态改变时的监听
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Runs only on a scroll-state change while the list's last position, the footer
			// included, is visible.
			if ((view.getLastVisiblePosition() == (view.getCount() - 1))) {
				if (isHaveNextPage && !isLoadingMore) {
					isLoadingMore = true;
					// Incremented before the URL is built, because getListUrl() reads
					// pageNumber.
					pageNumber++;
					// Above HONEYCOMB_MR2 the page goes through the shared Volley queue; older
					// devices call fetchList on a new thread with the same callback.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						String getDataUrl = getListUrl();
						queue.add(new JsonObjectRequest(getDataUrl, null,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										NetAddress.getListData(
												scrollDataBackCall, response,
												getActivity());
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										// Rolls the page back so the next scroll to the end asks
										// for the same page again.
										pageNumber--;
										isLoadingMore = false;
										if (getActivity() != null) {
											Toast.makeText(
													getActivity(),
													"数据访问有异常, 请稍后再试",
													Toast.LENGTH_LONG).show();
										}
									}
								}) {
							// Kept in a field so every call returns the same DefaultRetryPolicy,
							// whose retry count then carries across attempts.
							private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

							@Override
							public RetryPolicy getRetryPolicy() {
								// 2000 ms initial timeout, up to 10 retries, with no backoff.
								return retryPolicy;
							}
						});
					} else {
						new Thread() {
							@Override
							public void run() {
								fetchList(scrollDataBackCall);
							}
						}.start();
					}
				}
			}
		}

		// 滚动时一直回调
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	/** 滚动获取数据的回调 */
	private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {
		@Override
		public void backcall(final Object option) {
			// option is an Object[]: element 0 is the item list and element 1 a Boolean saying
			// whether another page exists.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					isLoadingMore = false;
					// If the view was destroyed first, the adapter is null and the fetched page is
					// dropped; isLoadingMore is still cleared so a recreated list can load.
					if (gameListAdapter == null) {
						return;
					}
					// Appends to the list the adapter was built on, so notifyDataSetChanged shows
					// the new rows.
					appDataList.addAll((List<AppListItemData>) ((Object[]) option)[0]);
					if (!isHaveNextPage) {
						listViewGame.removeFooterView(loadMoreView);
					}
					gameListAdapter.notifyDataSetChanged();
				}
			};
			handler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option) {
			// Undo the page increment and release the loading guard so a later scroll retries.
			pageNumber--;
			isLoadingMore = false;
		}
	};

	/** 数据获取的回调 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {

		@Override
		public void errorBackcall(Object option) {
		}

		@Override
		public void backcall(final Object option) {
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			// Replaces the whole list; the posted mission then builds a fresh adapter around it.
			appDataList = (List<AppListItemData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {

				@Override
				public void exec() {
					if (isHaveNextPage) {
						// The footer is added before setAdapter, as older ListView versions
						// require footers to exist when the adapter is set.
						listViewGame.addFooterView(loadMoreView);
					}
					gameListAdapter = new GameListAdapter(getActivity(),
							appDataList, listViewGame, 0);

					listViewGame.setAdapter(gameListAdapter);
					listViewGame.setVisibility(View.VISIBLE);
					progressBarLoding.setVisibility(View.GONE);

					// brokeView exists only after a previous failure built the offline view; a
					// successful load stops its spin and removes that view.
					if (brokeView != null) {
						brokeView.clearAnimation();
						fragment_pcgame.removeView(brokenNetView);
					}
				}
			};
			handler.sendMessage(msg);
		}
	};

	/**
	 * Main-looper handler created in onCreateView; every callback and showErrorView post their UI
	 * work through it.
	 */
	private Handler handler;

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

		// Created before initData so the first load's callbacks have a handler to post to.
		handler = new MessageHandler(Looper.getMainLooper());
		queue = MainApplication.queue;

		fragment_pcgame = (RelativeLayout) inflater.inflate(
				R.layout.fragment_pc_gamelist, null);

		/***** 初始化加载更多的View ******/
		loadMoreView = inflater.inflate(R.layout.load_more, null);

		// Both counters start equal, so the first refuselist only flags a change if the database
		// count moved in between.
		List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
		mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();
		downingNum1 = mList2.size();
		downingNum2 = downingNum1;

		List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
		mList1 = DownFileDao.getInstance(getActivity()).getDoneAppState();
		downedNum1 = mList1.size();
		downedNum2 = downedNum1;

		initView(fragment_pcgame); // 初始化界面控件
		initData(); // 初始化数据信息

		return fragment_pcgame;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		gameListAdapter = null;
	}

	/**
	 * 初始化界面控件
	 */
	private void initView(View rootView) {
		listViewGame = (ListView) rootView
				.findViewById(R.id.listview_onlinegame_list);
		progressBarLoding = (ProgressBar) rootView
				.findViewById(R.id.progress_loading);

		// The list stays hidden behind the progress bar until the first page arrives.
		listViewGame.setFadingEdgeLength(0);
		listViewGame.setVisibility(View.GONE);
		listViewGame.setOnScrollListener(scrollListener);

	}

	/**
	 * 获取在线游戏的数据信息
	 */
	private void initData() {
		// Initial and retry loads always start again from page 1.
		pageNumber = 1;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String getDataUrl = getListUrl();
			queue.add(new JsonObjectRequest(getDataUrl, null,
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
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			});
		} else {
			initData235(fragment_pcgame);
		}
	}

	/**
	 * 得到完整的获取数据的URL
	 */
	private String getListUrl() {
		// Query for the game channel ordered by downloads, at the current pageNumber.
		String url1 = "m=Android&a=lists";
		String[][] paramets = { { "channel", "game" }, { "order", "down" },
				{ "page", pageNumber + "" } };
		return NetAddress.getNewFullUrl1(url1, paramets);
	}

	/**
	 * 获取数据
	 */
	private void fetchList(GetDataBackcall callback) {
		// Same parameters as getListUrl; it is called here only from background threads started by
		// this class.
		new DataGeterImpl().getListData(new String[][] { { "channel", "game" },
				{ "order", "down" }, { "page", pageNumber + "" }},
				callback, getActivity());
	}

	private void initData235(final RelativeLayout viewOnLineGame) {
		new Thread() {
			public void run() {
				// Offline devices go straight to the error view without making a request.
				boolean isConnecting = NetTool.isConnecting(getActivity());
				if (isConnecting) {
					fetchList(getDataBackCall);
				} else {
					showErrorView();
				}
			};
		}.start();
	}

	/** 显示断网提示 */
	private void showErrorView() {
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {

			@Override
			public void exec() {
				// Any exception in the UI updates is caught and printed, so a failed error view
				// does not end the mission with an exception.
				try {
					listViewGame.setVisibility(View.GONE);
					progressBarLoding.setVisibility(View.GONE);
					initBrokenNetView();
					brokeView.clearAnimation();

					// The flag keeps the same view from being added twice. The refresh click
					// resets it, so a later failure adds it again unless it is still attached.
					// The view takes the fragment layout's current width and height.
					if (!isBrokenNetViewAdded && brokenNetView.getParent() == null) {
						fragment_pcgame
								.addView(brokenNetView, new ViewGroup.LayoutParams(
										fragment_pcgame.getWidth(),
										fragment_pcgame.getHeight()));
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
	 * 断网情况显示的View
	 */
	private void initBrokenNetView() {
		// Inflated once; later failures reuse the same view and click listener.
		if (brokenNetView == null) {
			brokenNetView = getActivity().getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView
					.findViewById(R.id.broken_net_refresh);
			// The click starts the refresh animation and retries initData. The animation is
			// cleared when a load succeeds or fails.
			brokeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtil.loadanim(brokeView, getActivity(),
							R.anim.xuanzhuan);
					// Shows the list again and clears the flag so that, if the retry fails too,
					// showErrorView can add the view again.
					listViewGame.setVisibility(View.VISIBLE);
					isBrokenNetViewAdded = false;
					initData(); // 获取数据
				}
			});
		}
	}

	@Override
	public void onResume() {
		isshow = true;
		// The database reads run off the main thread; before the first page arrives appDataList is
		// null and refuselist does nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				refuselist(appDataList, gameListAdapter);
			}
		}).start();

		super.onResume();
		MobclickAgent.onPageStart("PcGameFragment"); // 统计页面
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PcGameFragment");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared on stop rather than in onPause.
		isshow = false;
	}

	/**
	 * Brings item states in line with DownFileDao. Finished records map state 0 to 0, 1 to 4 and 3
	 * to 7; in-progress records copy their state as is. If anything changed, or either download
	 * count moved, a notifyDataSetChanged is posted to the main thread.
	 */
	private void refuselist(final List<AppListItemData> allList,
			final ArrayAdapter<AppListItemData> adapter) {
		boolean isChange = false;

		if (allList != null) {
			try {
			// Lists with zero or one item, or whose first item has no name, are left unchanged.
			if (allList.size() > 1) {
				if (allList.get(0).getName() != null) {

					List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
					mList1 = DownFileDao.getInstance(getActivity())
							.getDoneAppState();
					downedNum1 = mList1.size();
					for (int m = 0; m < mList1.size(); m++) {
						{
							LogUtil.debug("name of mList1:"
									+ mList1.get(m).getName());
					for (int n = 0; n < allList.size(); n++) {

								if (mList1.get(m).getId() == allList.get(n)
										.getId()) {
									LogUtil.debug("name of appItemList1:"
											+ allList.get(n).getName());

									// Example: a finished record with state 1 sets a matching item
									// in state 2 to 4 and marks a change; an item already at 4 is
									// left alone.
									if (mList1.get(m).getState() == 0) {

										if (allList.get(n).getState() != 0) {
											allList.get(n).setState(0);
											isChange = true;
										}
									} else if (mList1.get(m).getState() == 1) {

										if (allList.get(n).getState() != 4) {
											allList.get(n).setState(4);
											isChange = true;
										}
									} else if (mList1.get(m).getState() == 3) {

										if (allList.get(n).getState() != 7) {
											allList.get(n).setState(7);
											isChange = true;
									}
								}
							}
									
								
								}

						}
					}

					List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
					mList2 = DownFileDao.getInstance(getActivity())
							.getDowningAppState();

					// In-progress states are applied after finished ones, so an id present in both
					// tables ends with the in-progress state.
					int size = allList.size();
					int size2 = mList2.size();
					downingNum1 = size2;
					for (int n = 0; n < size; n++) {

						for (int m = 0; m < size2; m++) {
							LogUtil.debug("name of mList2:"
									+ mList2.get(m).getName());
							if (mList2.get(m).getId() == allList.get(n).getId()) {

								LogUtil.debug("name of appItemList2:"
										+ allList.get(n).getName());
								if (allList.get(n).getState() != mList2.get(m)
										.getState()) {
									isChange = true;
								}
								allList.get(n).setState(mList2.get(m).getState());

							}

						}
					}

					// Changed counts catch downloads that finished or were removed even when no
					// listed item changed state.
					if (downingNum1 != downingNum2) {
						isChange = true;
						downingNum2 = downingNum1;
					}
					if (downedNum1 != downedNum2) {
						isChange = true;
						downedNum2 = downedNum1;
					}

					if (isChange == true) {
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
			} catch (Exception e1) {
				// On any exception a refresh is still posted, so rows already updated before the
				// failure are redrawn.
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



}
