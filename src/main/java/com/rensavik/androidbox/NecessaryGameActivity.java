/*
 * Shows a paged list of apps from the network and keeps each row's download state and progress in
 * step with the local download database. On newer API levels pages come through the shared Volley
 * queue and are parsed by NetAddress. On older levels a background thread fetches them through
 * DataGeterImpl. Both paths end in a GetDataBackcall that posts a HandlerMission to
 * messageHandler, so view changes happen on the main looper. The first page builds the adapter,
 * and later pages, requested when the list is scrolled to its end, are appended to appItemList.
 * The public static handler and listPlay let messages with what 100 update progress in visible
 * rows.
 */
package com.rensavik.androidbox;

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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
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

public class NecessaryGameActivity extends Activity {

	private TextView title;
	private ImageView btnBack;

	private LayoutInflater inflater;
	private View loadMoreView;

	/**
	 * Page index appended to the list URL by getUrl. It starts at 1 and only rises, by one for
	 * each scroll-triggered request.
	 */
	private int pageNumber = 1;

	private ImageView btnSearch;
	/**
	 * Static so the static handler can look up row views by tag. onDestroy clears it only while it
	 * still belongs to this instance.
	 */
	private static ListView listPlay;
	private List<AppListItemData> appItemList;

	public static AppListAdapter appListAdapter;
	private RequestQueue queue;
	private Handler messageHandler;

	/**
	 * Taken from element 1 of each callback payload. It decides whether the footer is shown and
	 * whether reaching the list's end requests another page.
	 */
	private boolean isHaveNextPage = true;
	private RelativeLayout rootView;
	private ImageView brokeView;
	private View brokenNetView;
	private boolean isBrokenNetViewAdded = false;

	private ProgressBar bar;

	/**
	 * The 1 counters hold the latest number of in-progress and finished downloads read from the
	 * database, and the 2 counters hold the last number acted on. When a pair differs, refuselist
	 * forces a list refresh even if no row's state changed. onCreate overwrites all four, so the
	 * initial 1 in downedNum2 does not survive.
	 */
	private int downingNum1 = 0;
	private int downingNum2 = 0;
	private int downedNum1 = 0;
	private int downedNum2 = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crackgame);

		// Seeding both counters of each pair from the database means the first refuselist
		// refreshes only for changes made after this screen opened.
		DownFileDao dao = DownFileDao.getInstance(NecessaryGameActivity.this);
		List<DownMissonData> downingList = dao.getDowningAppState();
		downingNum1 = downingList.size();
		downingNum2 = downingNum1;

		List<DownMissonData> doneList = dao.getDoneAppState();
		downedNum1 = doneList.size();
		downedNum2 = downedNum1;

		queue = MainApplication.queue;
		// Every message this activity sends to messageHandler carries a HandlerMission in obj
		// rather than a what code.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		inflater = this.getLayoutInflater();

		// FindView must run first, because intView and the initial load use the views it looks up.
		FindView();
		intView();
	}

	private void FindView() {
		// Inflated once and reused as the list footer for every page load.
		loadMoreView = inflater.inflate(R.layout.load_more, null);

		rootView = (RelativeLayout) findViewById(R.id.root);
		title = (TextView) findViewById(R.id.classfiy_title);
		btnSearch = (ImageView) findViewById(R.id.search_btn);
		btnBack = (ImageView) findViewById(R.id.menu_back);
		listPlay = (ListView) findViewById(R.id.crack_list);
		bar = (ProgressBar) findViewById(R.id.progress_loading);

		title.setText("必玩");

	}

	private void intView() {
		listPlay.setFadingEdgeLength(0);
		listPlay.setOnScrollListener(scrollListener);
		// The list stays hidden and the progress bar stays visible until the first page arrives or
		// the error view replaces both.
		listPlay.setVisibility(View.GONE);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NecessaryGameActivity.this.finish();
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SearchHelperActivity.class);
				startActivity(intent);
			}
		});

		initData();
	}

	// 初始化数据
	private void initData() {
		// API levels above HONEYCOMB_MR2 use the Volley path. Lower levels fetch on a plain thread
		// through initData235.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = getUrl();
			queue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					NetAddress.getNecessaryGameListData(getDataBackCall, response, NecessaryGameActivity.this);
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
					// 2000 ms timeout, up to 10 retries, and a backoff multiplier of 0, so every
					// retry waits the same 2 s. That is up to 11 attempts, about 22 s, before
					// showErrorView runs.
					return retryPolicy;
				}
			});
		} else {
			initData235(rootView);
		}
	}

	// 完整URL
	private String getUrl() {
		// With pageNumber 3, the result is the base list URL followed by "&page=3".
		return NetAddress.getNecessaryListGameUrl() + "&page=" + pageNumber;
	}

	// loads the list on a background thread for older API levels
	private void initData235(RelativeLayout viewNoviciateCard) {
		// The connectivity check runs off the main thread. With no connection, no request is made
		// and only the error view is posted.
		new Thread() {
			@Override
			public void run() {
				if (NetTool.isConnecting(NecessaryGameActivity.this)) {
					fetchList(getDataBackCall);
				} else {
					showErrorView();
				}
			}
		}.start();
	}

	private void fetchList(GetDataBackcall callback) {
		new DataGeterImpl().getNecessaryGameListData(callback, NecessaryGameActivity.this);
	}

	// to deal with data
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {

		@Override
		public void backcall(Object option) {
			// The payload is an Object[] with the item list at index 0 and the has-next flag at
			// index 1. Both fields are set on the callback's thread before the mission is posted,
			// and exec reads them later on the main looper.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			appItemList = (List<AppListItemData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@Override
				public void exec() {
					// listPlay is null after onDestroy, so a response that arrives late is
					// dropped.
					if (listPlay == null) {
						return;
					}
					if (isHaveNextPage) {
						// The footer is added before setAdapter, so it appears below the first
						// page's rows.
						listPlay.addFooterView(loadMoreView);
					}
					// A new adapter is built on every first-page load, including a load started
					// from the retry view. The previous static adapter is passed along as the last
					// argument.
					appListAdapter = new AppListAdapter(NecessaryGameActivity.this, appItemList, listPlay,
							appListAdapter);
					listPlay.setAdapter(appListAdapter);
					listPlay.setVisibility(View.VISIBLE);
					bar.setVisibility(View.GONE);

					// brokeView exists only once the error view has been built, so this branch
					// removes the retry view after a reload succeeds.
					if (brokeView != null) {
						brokeView.clearAnimation();
						rootView.removeView(brokenNetView);
						isBrokenNetViewAdded = false;
					}
				}
			};
			messageHandler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option) {
			showErrorView();
		}
	};

	/**
	 * Callers include the Volley error listener, the background fetch thread and the data
	 * callbacks. Posting the work makes the view changes happen on the main looper in each case.
	 */
	private void showErrorView() {
		Message msg = Message.obtain();
		msg.obj = new HandlerMission() {
			@Override
			public void exec() {
				try {
					listPlay.setVisibility(View.GONE);
					bar.setVisibility(View.GONE);
					initBrokenNetView();
					// The flag keeps brokenNetView from being added to rootView twice. A view that
					// already has a parent cannot be added again. A successful reload clears the
					// flag.
					if (!isBrokenNetViewAdded) {
						// The error view is sized to rootView's current width and height, so it
						// covers the whole screen area.
						rootView.addView(brokenNetView, new ViewGroup.LayoutParams(rootView.getWidth(), rootView
								.getHeight()));
						isBrokenNetViewAdded = true;
					}
					Toast.makeText(NecessaryGameActivity.this, "网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		messageHandler.sendMessage(msg);
	}

	private void initBrokenNetView() {
		// The retry view and its click handler are built only once and reused on later failures.
		if (brokenNetView == null) {
			brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView.findViewById(R.id.broken_net_refresh);

			brokeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The retry spins the icon, shows the list and repeats initData with the
					// current pageNumber. A successful response then removes the error view.
					AnimationUtil.loadanim(brokeView, NecessaryGameActivity.this, R.anim.xuanzhuan);
					listPlay.setVisibility(View.VISIBLE);
					initData();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refuselist is posted to the main looper, where the list items are also read and
		// appended. Before the first load appItemList is null and nothing happens.
		MainApplication.flag = "NecessaryGameActivity";
		// refuselist is posted to the main looper, where the list items are also read and
		// appended. Before the first load appItemList is null and nothing happens.
		messageHandler.post(new Runnable() {
			public void run() {
				refuselist(appItemList, appListAdapter);
			}
		});
		MobclickAgent.onPageStart("NecessaryGameActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NecessaryGameActivity");
		MobclickAgent.onPause(this);
	}

	// 清楚访问队列
	@Override
	protected void onStop() {
		super.onStop();
		// The request queue is shared, so only requests matching this activity as a tag are
		// cancelled.
		queue.cancelAll(NecessaryGameActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static fields are cleared only while they still belong to this screen.
		if (listPlay != null && listPlay.getContext() == this) {
			listPlay = null;
		}
		if (appListAdapter != null && appListAdapter.getContext() == this) {
			appListAdapter = null;
		}
	}

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A new page is requested only when scrolling stops with the last position visible and
			// another page exists. The count includes the footer: with 20 rows plus the footer,
			// getCount is 21, so position 20, the footer, must be visible.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == (view.getCount() - 1) && (isHaveNextPage)) {
				// The page number rises before the request is sent. The request URL and any
				// failure both use the new value.
				pageNumber++;
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					String url = getUrl();

					JsonObjectRequest jsonObjReqest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							NetAddress.getNecessaryGameListData(scrollDataBackCall, response,
									NecessaryGameActivity.this);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A failed later page shows only a toast. The list and the footer stay
							// as they are.
							Toast.makeText(NecessaryGameActivity.this, "数据访问有异常, 请稍后再试", Toast.LENGTH_LONG).show();
						}
					}) {
						private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

						@Override
						public RetryPolicy getRetryPolicy() {
							return retryPolicy;
						}
					};
					queue.add(jsonObjReqest);
				} else {
					new Thread() {
						@Override
						public void run() {
							// This path calls the same fetchList as the first load, with
							// scrollDataBackCall so results are appended.
							fetchList(scrollDataBackCall);
						}
					}.start();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};
	private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {

		@Override
		public void backcall(Object option) {
			// Unlike getDataBackCall, this callback keeps the existing adapter and adds the new
			// items to appItemList.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@Override
				public void exec() {
					if (listPlay == null) {
						return;
					}
					// When the server reports no next page, the footer is removed, and the scroll
					// listener stops requesting pages because isHaveNextPage is false.
					if (!isHaveNextPage) {
						listPlay.removeFooterView(loadMoreView);
					}
					appItemList.addAll((List<AppListItemData>) ((Object[]) option)[0]);
					appListAdapter.notifyDataSetChanged();
				}
			};
			messageHandler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option) {

		}
	};

	/**
	 * Copies download states from the database onto matching list items by id and posts one
	 * adapter refresh if anything changed. A finished record's state is mapped: 0 becomes 0, 1
	 * becomes 4 and 3 becomes 7, and other values leave the item alone. In-progress records are
	 * applied afterwards and copy their state directly, so they win for an id present in both
	 * lists. Only lists with more than one item and a named first item are checked.
	 */
	private void refuselist(List<AppListItemData> appItemList1, final ArrayAdapter<AppListItemData> adapter) {
		if (appItemList1 != null) {
			boolean isChange = false;
			List<DownMissonData> doneList = new ArrayList<DownMissonData>();
			List<DownMissonData> downingList = new ArrayList<DownMissonData>();
			try {
				if (appItemList1.size() > 1 && appItemList1.get(0).getName() != null) {
					DownFileDao dao = DownFileDao.getInstance(NecessaryGameActivity.this);

					doneList = dao.getDoneAppState();
					downedNum1 = doneList.size();
					for (int k = 0; k < doneList.size(); k++) {
						LogUtil.debug("name of mList1:" + doneList.get(k).getName());
						for (int j = 0; j < appItemList1.size(); j++) {
							if (doneList.get(k).getId() == appItemList1.get(j).getId()) {
								LogUtil.debug("name of appItemList1:" + appItemList1.get(j).getName());
								if (doneList.get(k).getState() == 0) {
									if (appItemList1.get(j).getState() != 0) {
										isChange = true;
										appItemList1.get(j).setState(0);
									}
								} else if (doneList.get(k).getState() == 1) {
									if (appItemList1.get(j).getState() != 4) {
										isChange = true;
										appItemList1.get(j).setState(4);
									}
								} else {
									if (doneList.get(k).getState() == 3) {
										if (appItemList1.get(j).getState() != 7) {
											isChange = true;
											appItemList1.get(j).setState(7);
										}
									}
								}
							}
						}
					}
					downingList = dao.getDowningAppState();
					int itemCount = appItemList1.size();
					int downingCount = downingList.size();
					downingNum1 = downingCount;
					for (int j = 0; j < itemCount; j++) {
						for (int k = 0; k < downingCount; k++) {
							LogUtil.debug("name of mList2:" + downingList.get(k).getName());
							if (downingList.get(k).getId() == appItemList1.get(j).getId()) {

								LogUtil.debug("name of appItemList2:" + appItemList1.get(j).getName());
								if (appItemList1.get(j).getState() != downingList.get(k).getState()) {
									isChange = true;
								}
								appItemList1.get(j).setState(downingList.get(k).getState());
							}
						}
					}
					// A change in either record count also forces a refresh, covering records
					// whose items are not on the list.
					if (downingNum1 != downingNum2) {
						isChange = true;
						downingNum2 = downingNum1;
					}
					if (downedNum1 != downedNum2) {
						isChange = true;
						downedNum2 = downedNum1;
					}
					if (isChange) {
						// The refresh is posted rather than run inline, so notifyDataSetChanged
						// runs on the main looper after the current work.
						Message message = Message.obtain();
						message.obj = new HandlerMission() {
							@Override
							public void exec() {
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						};
						messageHandler.sendMessage(message);
					}
				}
			} catch (Exception e1) {
				// After any exception while matching, the adapter is refreshed anyway, so the rows
				// show whatever states were already set.
				Message message = Message.obtain();
				message.obj = new HandlerMission() {
					@Override
					public void exec() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				};
				messageHandler.sendMessage(message);
			}
		}
	}

	/**
	 * On what 100, obj is a list of HandlerData. For each entry, the row views are found by the
	 * tags "DownloadBox" and "numprogress" joined with the app id, and rows that are not on screen
	 * are skipped.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				List<HandlerData> list = (List<HandlerData>) msg.obj;
				if (list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						Log.i("testhandle", (list.get(i).getProgress() + list.get(i).getAppId()) + "");
						if (listPlay != null) {
							View downloadBox = listPlay.findViewWithTag("DownloadBox" + list.get(i).getAppId());
							if (downloadBox != null) {
								Button pauseButton = (Button) downloadBox.findViewById(R.id.download_btn_pause);
								Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
								// A download size of 0 shows the wait button and hides pause. Any
								// other size does the reverse. Visibility is set only when it
								// differs from the target.
								if (list.get(i).getDownsize() == 0) {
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
							View showprogressbox = listPlay.findViewWithTag("numprogress" + list.get(i).getAppId());
							if (showprogressbox != null) {
								if (showprogressbox.getVisibility() != View.VISIBLE) {
									showprogressbox.setVisibility(View.VISIBLE);
								}
								NumberProgressBar mNumberProgressBar = (NumberProgressBar) showprogressbox
										.findViewById(R.id.numberbar1);
								long downloadSize = list.get(i).getDownsize();
								// The byte count is converted to megabytes and rounded half-up to
								// two places. For example, 1,000,000 bytes gives 976.5625 KB, then
								// 0.9537 MB, then 0.95, and 3,145,728 bytes gives exactly 3.00.
								double sizeInKb = (double) downloadSize / 1024, sizeInMb = sizeInKb / 1024;
								BigDecimal sizeDecimal = new BigDecimal(sizeInMb);
								double roundedMb = sizeDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								if (mNumberProgressBar != null) {
									mNumberProgressBar.setTotalsize(roundedMb);
									// The bar shows at least 1 whenever the size or the reported
									// progress is zero, so it never displays 0.
									if (list.get(i).getDownsize() == 0) {
										mNumberProgressBar.setProgress(1);
									} else {
										if (list.get(i).getProgress() == 0) {
											mNumberProgressBar.setProgress(1);
										} else {
											mNumberProgressBar.setProgress(list.get(i).getProgress());
										}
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

}
