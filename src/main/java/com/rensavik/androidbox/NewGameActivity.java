/*
 * Shows a paged list of the newest games, fetching pages of 30 with Volley on API levels above
 * HONEYCOMB_MR2 or through DataGeterImpl on a plain thread below that. Network answers arrive off
 * the main thread, so every view change is wrapped in a MessageHandler.HandlerMission and sent to
 * messageHandler on the main looper. The first page goes through getDataBackCall, which replaces
 * the list and builds the adapter; later pages, started when the list is scrolled to its end, go
 * through scrollDataBackCall, which appends. The static handler updates per-app download progress
 * rows by view tag, and onResume copies download states from DownFileDao onto the list items.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;

/**
 * 最新游戏Activity
 */
public class NewGameActivity extends Activity {

	private ImageView btnBack;
	private TextView title;
	private ImageView btnSearch;

	/**
	 * Static so that the static handler, which has no activity instance, can look up rows by tag;
	 * onDestroy nulls it.
	 */
	private static ListView listPlay;
	// 列表所有项数据源
	private List<AppListItemData> appItemList;
	private ImageView brokeView;
	private ProgressBar bar;
	private RelativeLayout rootView;
	private View loadMoreView;
	/** 鼠标滑动到尾部时的页数 */
	private int pageNumber = 1;
	/** 是否正在加载下一页 */
	private volatile boolean isLoadingMore = false;
	private LayoutInflater inflater; // 布局管理器
	private boolean isHaveNextPage = true;// "是否有下一页"的标记
	/**
	 * Guards against adding brokenNetView a second time; it is reset by the refresh click.
	 */
	private boolean isBrokenNetViewAdded = false;
	private View brokenNetView;

	private Handler messageHandler;// 万能Handler
	private RequestQueue queue;
	public static AppListAdapter appListAdapter;
	/**
	 * downingNum1 and downedNum1 hold the latest record counts, downingNum2 and downedNum2 the
	 * counts last seen; refuselist forces a refresh when a pair differs.
	 */
	private int downingNum1 = 0;
	private int downingNum2 = 0;
	private int downedNum1 = 0;
	private int downedNum2 = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crackgame);

		// Counts are taken here so that the first refuselist only reports a change if download
		// records changed after the screen opened.
		List<DownMissonData> downingList = DownFileDao.getInstance(this)
				.getDowningAppState();
		downingNum1 = downingList.size();
		downingNum2 = downingNum1;
		List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
		downedNum1 = doneList.size();
		downedNum2 = downedNum1;
		queue = MainApplication.queue;
		// Bound to the main looper so missions sent from Volley or worker threads run where views
		// may be touched.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		this.inflater = this.getLayoutInflater();
		FindView();
		intView();
	}

	private void FindView() {
		loadMoreView = inflater.inflate(R.layout.load_more, null); // 获取"正在加载"视图
		rootView = (RelativeLayout) findViewById(R.id.root);
		title = (TextView) findViewById(R.id.classfiy_title);
		btnSearch = (ImageView) findViewById(R.id.search_btn);
		btnBack = (ImageView) findViewById(R.id.menu_back);
		listPlay = (ListView) findViewById(R.id.crack_list);
		bar = (ProgressBar) findViewById(R.id.progress_loading);
		title.setText("最新");
	}

	private void intView() {
		// 过渡效果
		listPlay.setFadingEdgeLength(0);
		listPlay.setOnScrollListener(scrollListener);
		listPlay.setVisibility(View.GONE);

		// 返回键
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 搜索键
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						SearchHelperActivity.class));
			}
		});
		initData();
	}

	private void initData() {
		// Above HONEYCOMB_MR2 the request goes through the shared Volley queue; otherwise a worker
		// thread checks connectivity and fetches.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = getUrl();
			JsonObjectRequest volleyRequest = new JsonObjectRequest(
					url,
					null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							NetAddress
									.getNecessaryGameListData(
											getDataBackCall, response,
											NewGameActivity.this);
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
					// 2000 ms timeout, up to 10 retries. With a backoff multiplier of 0,
					// Volley keeps the same timeout on each retry, so a dead server
					// leads to the error view once the retries run out.
					return retryPolicy;
				}
			};
			queue.add(volleyRequest);
		} else {
			initData235(rootView);
		}
	}

	private String getUrl() {
		// Query arguments for the list request: channel "youxi", 30 items per page, the page.
		String[][] angsNames = { { "channel", "youxi" }, { "pageSize", "30" }, { "page", pageNumber + "" } };
		return NetAddress.getListGame(angsNames);
	}

	/**
	 * The network check and fetch run on a new thread, and both outcomes reach the UI only through
	 * messageHandler.
	 */
	private void initData235(final RelativeLayout viewNoviciateCard) {
		new Thread() {
			@Override
			public void run() {
				// 有网络时
				if (NetTool.isConnecting(NewGameActivity.this)) {
					// The result comes back through getDataBackCall's backcall or errorBackcall.
					fetchList(getDataBackCall);
				} else {
					// 网络状态不好
					showErrorView();
				}
			}
		}.start();
	}

	private void fetchList(GetDataBackcall callback) {
		new DataGeterImpl().getNecessaryGameListData(callback,
				NewGameActivity.this);
	}

	/**
	 * 显示错误界面
	 */
	private void showErrorView() {
		// Callable from Volley listeners, worker threads and errorBackcall, so the UI work is sent
		// as a mission rather than done here.
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {

			public void exec() {
				try {
					listPlay.setVisibility(View.GONE);
					bar.setVisibility(View.GONE);
					initBrokenNetView();
					// The flag and the parent check stop brokenNetView from being added to rootView
					// twice; a view that already has a parent cannot be added again. The refresh click clears it.
					if (!isBrokenNetViewAdded && brokenNetView.getParent() == null) {
						rootView.addView(brokenNetView,
								new ViewGroup.LayoutParams(rootView.getWidth(), rootView
										.getHeight()));
						isBrokenNetViewAdded = true;
					}
					Toast.makeText(NewGameActivity.this,
							"网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		messageHandler.sendMessage(msg);
	}

	/**
	 * 初始化BrokenNetView
	 */
	private void initBrokenNetView() {
		// Inflated once and reused, so repeated failures share one error view and one click
		// listener.
		if (brokenNetView == null) {
			brokenNetView = getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView
					.findViewById(R.id.broken_net_refresh);
			brokeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Spins the refresh icon and retries the current page; the error view stays
					// attached until a successful load removes it.
					AnimationUtil.loadanim(brokeView, NewGameActivity.this,
							R.anim.xuanzhuan);
					listPlay.setVisibility(View.VISIBLE);
					isBrokenNetViewAdded = false;
					initData();
				}
			});
		}
	}

	/**
	 * Messages with what 100 carry a List of HandlerData; each entry is matched to its list row
	 * through the tags "DownloadBox" and "numprogress" plus the app id, and rows not on screen are
	 * skipped because findViewWithTag returns null.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// 刷新数据消息
			switch (msg.what) {
			case 100: {
				List<HandlerData> msgs = (List<HandlerData>) msg.obj;
				if (msgs.size() > 0) {
					for (int i = 0; i < msgs.size(); i++) {
						if (listPlay != null) {
							// 哪一个应用在下载
							View downloadBox = listPlay.findViewWithTag("DownloadBox"
									+ msgs.get(i).getAppId());
							if (downloadBox != null) {
								Button pauseButton = (Button) downloadBox
										.findViewById(R.id.download_btn_pause);
								Button waitButton = (Button) downloadBox
										.findViewById(R.id.download_btn_wait);
								// A size of 0 shows the wait button in place of the pause
								// button; any other size shows the reverse.
								if (msgs.get(i).getDownsize() == 0) {
									// Visibility is only set when it differs, avoiding needless
									// layout passes on every progress message.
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
							View showprogressbox = listPlay.findViewWithTag("numprogress"
									+ msgs.get(i).getAppId());
							if (showprogressbox != null) {
								if (showprogressbox.getVisibility() != View.VISIBLE)
									showprogressbox.setVisibility(View.VISIBLE);
								NumberProgressBar np = (NumberProgressBar) showprogressbox
										.findViewById(R.id.numberbar1);
								double sizeMb;
								long downsize = msgs.get(i).getDownsize();
								// Bytes to megabytes rounded half-up to two places, e.g. 1572864
								// bytes gives 1.5, and 1000000 gives 0.9536... which rounds to
								// 0.95.
								BigDecimal sizeDecimal = new BigDecimal(downsize / 1024.0 / 1024.0);
								sizeMb = sizeDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
										.doubleValue();
								if (np != null) {
									np.setTotalsize(sizeMb);
									// A size or progress of 0 still shows a progress of 1, so the
									// bar never looks empty once the box is visible.
									if (msgs.get(i).getDownsize() == 0) {
										np.setProgress(1);
									} else if (msgs.get(i).getProgress() == 0) {
										np.setProgress(1);
									} else {
										np.setProgress(msgs.get(i)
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
		}
	};

	/**
	 * 滑动监听
	 */
	private final  AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 到达底部。并且有下一页
			if (view.getLastVisiblePosition() == view.getCount() - 1
					&& isHaveNextPage && !isLoadingMore) {
				isLoadingMore = true;
				// Incremented before getUrl so the URL asks for the next page.
				pageNumber++;
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					String url = getUrl();
					JsonObjectRequest volleyRequest = new JsonObjectRequest(
							url,
							null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									NetAddress.getNecessaryGameListData(
											scrollDataBackCall, response,
											NewGameActivity.this);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Rolls back the page and the loading flag so the next scroll
									// to the end retries the same page.
									pageNumber--;
									isLoadingMore = false;
									Toast.makeText(NewGameActivity.this,
											"数据访问有异常, 请稍后再试", Toast.LENGTH_LONG)
											.show();
								}
							}) {
						private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

						@Override
						public RetryPolicy getRetryPolicy() {
							return retryPolicy;
						}
					};
					queue.add(volleyRequest);
				} else {
					new Thread() {
						public void run() {
							fetchList(scrollDataBackCall);
						};
					}.start();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * 向下滑动时请求数据回调
	 */
	private final  GetDataBackcall scrollDataBackCall = new GetDataBackcall() {

		@Override
		public void errorBackcall(Object option) {
			// Same rollback as the Volley error path.
			pageNumber--;
			isLoadingMore = false;
		}

		@Override
		public void backcall(final Object option) {
			// The callback's argument is an Object array holding the item list at index 0 and the
			// has-next-page Boolean at index 1.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			Message m = Message.obtain();
			m.obj = new MessageHandler.HandlerMission() {

				@Override
				public void exec() {
					if (listPlay == null) {
						return;
					}
					// 无下一页是,移除'正在加载条'
					if (!isHaveNextPage) {
						// Once the footer is gone and isHaveNextPage is false, no further page
						// loads start.
						listPlay.removeFooterView(loadMoreView); // 移除视图
					}
					// Appends to the same list the adapter was built on, so notifyDataSetChanged
					// shows the new rows.
					appItemList.addAll((List<AppListItemData>) ((Object[]) option)[0]);
					appListAdapter.notifyDataSetChanged();
					// Cleared only after the append on the main thread, so another scroll cannot
					// start a load mid-append.
					isLoadingMore = false;
				}
			};
			messageHandler.sendMessage(m);

		}
	};

	@SuppressWarnings("unchecked")
	private final  GetDataBackcall getDataBackCall = new GetDataBackcall() {

		@Override
		public void backcall(final Object listInfo) {
			isHaveNextPage = (Boolean) ((Object[]) listInfo)[1];
			// The first page replaces the list outright, which is why this callback also rebuilds
			// the adapter.
			appItemList = (List<AppListItemData>) ((Object[]) listInfo)[0];
			Message m = Message.obtain();
			m.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					if (listPlay == null) {
						return;
					}
					if (isHaveNextPage) {
						// The footer is added before setAdapter, which older ListView versions
						// require.
						listPlay.addFooterView(loadMoreView); // 添加"加载中"布局
					}
					// The previous adapter is handed to the new one, which is why onDestroy
					// releases the statics.
					appListAdapter = new AppListAdapter(NewGameActivity.this,
							appItemList, listPlay, appListAdapter);
					listPlay.setAdapter(appListAdapter);
					listPlay.setVisibility(View.VISIBLE);
					bar.setVisibility(View.GONE);
					// brokeView exists only if the error view was ever shown; after a successful
					// retry this stops the spin and removes the error view.
					if (brokeView != null) {
						brokeView.clearAnimation();
						rootView.removeView(brokenNetView);
					}
				}
			};
			messageHandler.sendMessage(m);
		}

		@Override
		public void errorBackcall(Object option) {
			showErrorView();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.flag="NewGameActivity";
		// Posted to the main thread, so item states are changed there alongside the other list
		// work, and the adapter refresh is posted after it.
		messageHandler.post(new Runnable() {// 刷新列表
					@Override
					public void run() {
						// Before the first page arrives appItemList is null and refuselist returns
						// at once.
						refuselist(appItemList, appListAdapter);
					}
				});
		MobclickAgent.onPageStart("NewGameActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewGameActivity");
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
		// Each new adapter holds the one before it, so the statics are let go here, while they
		// still belong to this screen; a late answer then finds no list.
		if (listPlay != null && listPlay.getContext() == this) {
			listPlay = null;
			appListAdapter = null;
		}
	}

	/**
	 * 刷新列表
	 * 
	 * @param allList
	 *            app集合
	 * @param adapter
	 *            适配器
	 */
	private void refuselist(List<AppListItemData> allList,
			final ArrayAdapter<AppListItemData> adapter) {
		try {
			boolean isChange = false;// 主页面刷新控制开关，只要这个为true就刷新
			// Lists that are null, hold at most one item, or whose first item has no name are left
			// untouched.
			if (allList == null || allList.size() <= 1
					|| allList.get(0).getName() == null) {
				return;
			}
			// Finished download records map onto item states: record state 0 gives 0, 1 gives 4, 3
			// gives 7, and any other state leaves the item as it is; for example, a record with
			// state 1 and id 5 sets item 5 to 4.
			List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
			downedNum1 = doneList.size();
			for (int i = 0; i < doneList.size(); i++) {
				LogUtil.debug("name of mList1:" + doneList.get(i).getName());
				for (int j = 0; j < allList.size(); j++) {
					if (doneList.get(i).getId() == allList.get(j).getId()) {
						LogUtil.debug("name of appItemList1:"
								+ allList.get(j).getName());
						if (doneList.get(i).getState() == 0) {
							if (allList.get(j).getState() != 0) {
								allList.get(j).setState(0);
								isChange = true;
							}
						} else if (doneList.get(i).getState() == 1) {
							if (allList.get(j).getState() != 4) {
								allList.get(j).setState(4);
								isChange = true;
							}
						} else if (doneList.get(i).getState() == 3) {
							if (allList.get(j).getState() != 7) {
								allList.get(j).setState(7);
								isChange = true;
							}
						}
						
					}
				}
			}
			// In-progress records copy their state straight onto matching items and run after the
			// finished records, so for an id present in both, the in-progress state wins.
			List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
			downingNum1 = downingList.size();
			for (int j = 0, size = allList.size(), size2 = downingList.size(); j < size; j++) {
				for (int i = 0; i < size2; i++) {
					LogUtil.debug("name of mList2:" + downingList.get(i).getName());
					if (downingList.get(i).getId() == allList.get(j).getId()) {
						LogUtil.debug("name of appItemList2:"
								+ allList.get(j).getName());
						if (allList.get(j).getState() != downingList.get(i)
								.getState()) {
							isChange = true;
						}
						allList.get(j).setState(downingList.get(i).getState());
					}
				}
			}
			// A change in either record count forces a refresh even when no matching item changed,
			// such as when a record is deleted.
			if (downingNum1 != downingNum2) {
				isChange = true;
				downingNum2 = downingNum1;
			}
			if (downedNum1 != downedNum2) {
				isChange = true;
				downedNum2 = downedNum1;
			}

			if (isChange) {
				// 需要刷新时发送消息
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {

					@Override
					public void exec() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				};
				messageHandler.sendMessage(message);
			}
		} catch (Exception e) {
			// On any exception the adapter is still refreshed, so the list reflects whatever
			// states were set before the failure.
			Message message = Message.obtain();
			message.obj = new MessageHandler.HandlerMission() {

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
