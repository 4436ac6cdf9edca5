/*
 * Shows one category of apps as a paged list, fetching pages over the network and mirroring local
 * download records onto the rows. onCreate snapshots download counts, FindView binds views and
 * reads the intent's name, id and page type, IntView builds the title and category picker, and
 * initData loads page 1 or shows an offline view. Scrolling to the bottom requests the next page,
 * and picking another category resets paging through getchid and reloads with the list replaced.
 * Background callbacks hand UI work to messageHandler as HandlerMission objects, while the static
 * handler updates download buttons and progress bars in rows found by tag in the static listSub.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.AppListAdapter;
import com.rensavik.androidbox.adapter.onLineClassyAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.common.IBasePage;
import com.rensavik.androidbox.common.NetAddress;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyViewSubpage extends Activity implements IBasePage,
		AbsListView.OnScrollListener {
	/**
	 * Read from the intent extra "PageType"; it chooses the picker branch in IntView and is what
	 * getPageType returns.
	 */
	private int pageType = 0;
	private List<AppListItemData> appItemList;
	private Handler messageHandler;
	private TextView titleTextView;
	private ImageView btnBack;
	/**
	 * Static so the static handler can find row views; onDestroy clears it only while it still
	 * belongs to the instance being destroyed.
	 */
	private static ListView listSub;
	private GridView gameList, gameGrid;
	private ProgressBar viewLoadingTishi;// 加载进度条
	/**
	 * Replaced whole on a clearing load; each new adapter receives the previous one as its last
	 * constructor argument.
	 */
	public static AppListAdapter appListAdapter;
	/**
	 * One-based page sent as the "page" parameter; raised before each load-more request and reset
	 * to 1 by getchid.
	 */
	private int pageNo = 1;
	private boolean next = true;// 翻页是否还有下一页
	/**
	 * Cleared when a load-more starts and set again by every response and error callback, so
	 * scrolling keeps at most one page request pending.
	 */
	private boolean canLoadMore = true;// 是否允许加载控制开关
	private PopupWindow pop;
	private RequestQueue queue;
	/**
	 * Tags every Volley page request so a category switch or onDestroy can cancel them together.
	 */
	private final Object pageRequestTag = new Object();
	private View loadMoreView;
	/**
	 * Sent as the "type" parameter; taken from the intent extra "id" and replaced by getchid.
	 */
	private int classId;
	private String name;
	private int width;
	private int height;// 界面宽高信息,用于中央提示网络异常view
	private View brokenNetView;// 断网中央加载提示
	/**
	 * Picker entries for the online page; the current name is filtered out, and each entry needs a
	 * matching branch in getchid to change the category.
	 */
	private final String onLineClass[] = { "回合", "策略", "休闲", "角色", "即时", "模拟",
			"养成" };
	private final String gameClass[] = { "角色扮演", "动作游戏", "冒险游戏", "体育运动",
			"益智休闲", "棋牌游戏", "模拟经营", "策略战棋", "养成游戏", "射击游戏", "格斗游戏", "飞行游戏", "竞速游戏",
			"其他游戏", "" };
	private RelativeLayout layoutGameList;
	private ImageView ivOpen, ivClose;
	public static boolean isshow = false;
	/**
	 * Each *1 field holds the latest record count and each *2 field the count the list was last
	 * refreshed for; refuselist compares the pairs to detect records being added or removed.
	 */
	private int downingNum1 = 0;
	private int downingNum2 = 0;
	private int downedNum1 = 0;
	private int downedNum2 = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.classify_page_view_subpage);
		// Baselines are taken here, so the first refuselist flags a change only if the record
		// counts moved since creation.
		List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
		downingNum1 = downingList.size();
		downingNum2 = downingNum1;
		List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
		downedNum1 = doneList.size();
		downedNum2 = downedNum1;
		messageHandler = new MessageHandler(Looper.getMainLooper());
		queue = MainApplication.queue;
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）
		// Three quarters of the screen height; together with width it sizes the offline view when
		// it is added.
		height = (metric.heightPixels) * 3 / 4; // 屏幕高度（像素）,和游戏列表大小一致，出现全屏的效果
		FindView();
		IntView();
		// The first load appends to the empty list created in FindView, keeping the adapter
		// already attached.
		initData(layoutGameList, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appListAdapter = null;// 内存泄露？
		// A page that arrives after this would touch the cleared list.
		queue.cancelAll(pageRequestTag);
		// Drops pending missions so none runs against this destroyed activity's views.
		messageHandler.removeCallbacksAndMessages(null);
		// listSub is static, so another instance may have replaced it; only a list whose context
		// is this activity is cleared.
		if (listSub != null && listSub.getContext() == this) {
			listSub = null;
		}
	}

	private void FindView() {
		// The launching intent must carry extras; a null bundle makes the next line throw.
		Bundle bundle = getIntent().getExtras();
		name = bundle.getString("name");
		classId = bundle.getInt("id");
		NetAddress.getListGame(new String[][] { { "type", classId + "" },
				{ "page", pageNo + "" }, { "order", "weight" } });
		pageType = bundle.getInt("PageType"); // 游戏类型
		// 加载更多的尾部view
		loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more,
				null);
		titleTextView = (TextView) findViewById(R.id.title_img_view);
		// Tapping the base layout closes the online picker and makes the list clickable again.
		findViewById(R.id.base).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gameList.setVisibility(View.GONE);
				listSub.setClickable(true);
			}
		});
		gameList = (GridView) findViewById(R.id.danji_listview);
		gameGrid = (GridView) findViewById(R.id.danji_grid);
		gameGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listSub = (ListView) findViewById(R.id.classify_subpage_list_view);
		viewLoadingTishi = (ProgressBar) findViewById(R.id.loading_tishi);
		layoutGameList = (RelativeLayout) findViewById(R.id.game_list_layout);
		ivOpen = (ImageView) findViewById(R.id.iv_pull_open);
		ivClose = (ImageView) findViewById(R.id.iv_pull_close);
		// The list starts empty and is shared with the adapter, so later appends plus
		// notifyDataSetChanged show the new rows.
		appItemList = new ArrayList<AppListItemData>();
		appListAdapter = new AppListAdapter(this, appItemList, listSub,
				appListAdapter);

	}

	/**
	 * Also rerun after each category pick, so the title, the picker contents (which leave out the
	 * current name) and the listeners are rebuilt for the new name.
	 */
	private void IntView() {
		View.inflate(getApplicationContext(), R.layout.danji_pupop, null);
		View.inflate(getApplicationContext(), R.layout.danji_pupop, null);

		listSub.setFadingEdgeLength(0);// 不显示边框
		// Hidden until the first page arrives; the response mission shows it and hides the
		// spinner.
		listSub.setVisibility(View.GONE);
		listSub.setOnScrollListener(this);
		listSub.setAdapter(appListAdapter);
		btnBack = (ImageView) findViewById(R.id.back_btn);
		// Case 1 leaves the title and picker untouched; switch rules require the two DataTypeMap
		// constants to differ from 1.
		switch (pageType) {
		case 1:

			break;
		case DataTypeMap.PageType.SINGLE_GAME_PAGE:
			titleTextView.setText(name);
			List<String> game = new ArrayList<String>();
			for (int i = 0; i < this.gameClass.length; i++) {
				if (!this.gameClass[i].equals(name)) {
					game.add(this.gameClass[i]);

				}
			}
			titleTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The title toggles the grid; ivOpen shows while it is open and ivClose while
					// it is closed.
					if (gameGrid.isShown()) {
						gameGrid.setVisibility(View.GONE);
						ivClose.setVisibility(View.VISIBLE);
						ivOpen.setVisibility(View.GONE);
					} else {
						gameGrid.setVisibility(View.VISIBLE);
						ivClose.setVisibility(View.GONE);
						ivOpen.setVisibility(View.VISIBLE);
					}
				}
			});
			gameGrid.setAdapter(new onLineClassyAdapter(game,
					getApplicationContext()));
			gameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					String title = (String) gameGrid.getItemAtPosition(position);
					// Cancelling first stops a page of the old category from landing in the new
					// list. getchid must run before IntView so the rebuilt title and picker use
					// the new name, and the reload passes isclear true so the response replaces
					// the list.
					queue.cancelAll(pageRequestTag);
					gameList.setVisibility(View.GONE);
					getchid(title);
					IntView();
					Message message = Message.obtain();
					message.obj = new HandlerMission() {

						@Override
						public void exec() {
							initData(layoutGameList, true);
						}
					};
					messageHandler.sendMessage(message);
					gameGrid.setVisibility(View.GONE);
				}
			});

			break;
		case DataTypeMap.PageType.ONLINE_GAME_PAGE:
			List<String> online = new ArrayList<String>();
			for (int i = 0; i < this.onLineClass.length; i++) {
				if (!onLineClass[i].equals(name)) {
					online.add(onLineClass[i]);
				}
			}
			titleTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gameList.isShown()) {
						gameList.setVisibility(View.GONE);
						ivOpen.setVisibility(View.GONE);
						ivClose.setVisibility(View.VISIBLE);
					} else {
						gameList.setVisibility(View.VISIBLE);
						ivOpen.setVisibility(View.VISIBLE);
						ivClose.setVisibility(View.GONE);
					}
				}
			});
			titleTextView.setText(name);
			gameList.setAdapter(new onLineClassyAdapter(online,
					getApplicationContext()));
			gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					// Same sequence as the grid picker, except initData is called directly instead
					// of through messageHandler.
					gameList.setVisibility(View.GONE);
					queue.cancelAll(pageRequestTag);
					String title = (String) gameList.getItemAtPosition(position);
					getchid(title);
					IntView();
					initData(layoutGameList, true);

				}
			});
			break;
		default:
			titleTextView.setText("单机游戏");
			break;
		}
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 描述：网络请求数据，显示界面列表信息， 逻辑描述：进入页面正常情况，显示正在加载，网络异常则显示断网中央view， 断网情况点击刷新是否显示加载，
	 * 
	 */
	private void getNetInfo(final boolean isclear) {
		// Above HONEYCOMB_MR2 pages come through Volley; older versions use DataGeterImpl on a new
		// thread, a path that always appends and ignores isclear.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = NetAddress.getListGame(new String[][] {
					{ "type", classId + "" }, { "page", pageNo + "" } });
			JsonObjectRequest jr = new JsonObjectRequest(url, null,

			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					canLoadMore = true;
					try {
						next = response.getBoolean("next");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Clearing swaps in a new list object, so the mission below must build a new
					// adapter; the old one still holds the previous list.
					if (isclear) {
						appItemList = NetAddress.getAppList(response,
								getApplicationContext());
					} else {
						appItemList.addAll(NetAddress.getAppList(response,
								getApplicationContext()));
					}
					Message message = Message.obtain();
					message.obj = new HandlerMission() {
						@Override
						public void exec() {
							if (!next) {
								LogUtil.debug("pageno:" + pageNo + "移除 加载中...");
							}
							if (isclear) {
								appListAdapter = new AppListAdapter(
										ClassifyViewSubpage.this,
										appItemList, listSub, appListAdapter);
								listSub.setAdapter(appListAdapter);
							} else {
								// The adapter can be null after onDestroy, so the append refresh
								// is skipped then.
								if (appListAdapter != null) {
									appListAdapter.notifyDataSetChanged();
								}
							}
							listSub.setVisibility(View.VISIBLE);
							viewLoadingTishi.setVisibility(View.GONE);
						}
					};
					messageHandler.sendMessage(message);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// canLoadMore is restored, and the offline view's refresh button later retries
					// the same pageNo.
					Log.i("respore error", error.toString());
					canLoadMore = true;
					Message message = Message.obtain();
					message.obj = new HandlerMission() {
						@Override
						public void exec() {
							listSub.setVisibility(View.GONE);
							viewLoadingTishi.setVisibility(View.GONE);
							initBrokenNetView(layoutGameList);
							// The parent check keeps the reused offline view from being added
							// twice, which a ViewGroup refuses with an exception.
							if (brokenNetView != null && brokenNetView.getParent() == null) {
								layoutGameList.addView(brokenNetView,
										new ViewGroup.LayoutParams(width, height));
							}
						}
					};
					messageHandler.sendMessage(message);
				}
			}) {
				// The backoff multiplier of 0 keeps every attempt at 2000 ms, so one request can
				// take 11 attempts, about 22 seconds, before the error listener runs.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					// 超时2000毫秒,最多重试10次
					return retryPolicy;
				}
			};

			jr.setShouldCache(true);
			// The tag lets cancelAll(pageRequestTag) reach this request.
			jr.setTag(pageRequestTag);
			queue.add(jr);

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					new DataGeterImpl().getListData(new String[][] {
							{ "type", classId + "" }, { "page", pageNo + "" } },
							new GetDataBackcall() {

								@Override
								public void errorBackcall(Object option) {
									// On this path an error only re-enables loading; no offline
									// view is shown.
									canLoadMore = true;
								}

								@Override
								public void backcall(Object option) {
									// The callback option is an Object[] holding the item list at
									// index 0 and the Boolean "next" flag at index 1.
									next = (Boolean) ((Object[]) option)[1];
									canLoadMore = true;
									appItemList.addAll((List<AppListItemData>) ((Object[]) option)[0]);
									Message message = Message.obtain();
									message.obj = new HandlerMission() {
										@Override
										public void exec() {
											if (!next) {
												LogUtil.debug("pageno:" + pageNo
														+ "移除 加载中...");
											}
											appListAdapter.notifyDataSetChanged();
											listSub.setVisibility(View.VISIBLE);
											viewLoadingTishi
													.setVisibility(View.GONE);
										}
									};
									messageHandler.sendMessage(message);
								}
							}, ClassifyViewSubpage.this);
				}
			}).start();
		}

	}

	/**
	 * 其实界面只可能紧紧滑到底部,所以不用设置滑到顶部的加载逻辑
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs on every scroll state change while the last item is visible, so the guards below
		// keep repeated triggers from loading twice.
		if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
			// The cap stops at page 11: the check passes at pageNo 10 and raises it to 11, after
			// which no more pages load.
			if (canLoadMore && next && pageNo < 11) {// 判断是否滚动到底部开关重复滑到而造成的重复加载更多,是否到结尾
				LogUtil.debug("GameListPage 滑到底部了,准备加载中........");
				canLoadMore = false;// pageNo开关
				pageNo++;
				// The request is started from a new thread and always appends.
				new Thread() {
					public void run() {
						getNetInfo(false);
					};
				}.start();
			}

		}
	}

	@Override
	public int getPageType() {
		return pageType;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks the page hidden for code that reads isshow.
		queue.cancelAll(this);
		isshow = false;
	}

	private void initData(final RelativeLayout view, boolean isclear) {
		// Connectivity is checked before every load; when offline, the list and spinner are hidden
		// and the offline view is shown on the main looper.
		if (NetTool.isConnecting(ClassifyViewSubpage.this)) {// 判断是否有网络
			getNetInfo(isclear);
		} else {
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@Override
				public void exec() {
					listSub.setVisibility(View.GONE);
					viewLoadingTishi.setVisibility(View.GONE);
					initBrokenNetView(view);
					if (brokenNetView != null && brokenNetView.getParent() == null) {
						view.addView(brokenNetView, new ViewGroup.LayoutParams(width,
								height));
					}
				}
			};
			messageHandler.sendMessage(msg);
		}
	}

	private void initBrokenNetView(final RelativeLayout view) {
		// Inflated once and reused; its refresh listener keeps the layout passed on that first
		// call.
		if (brokenNetView == null) {
			brokenNetView = this.getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokenNetView.findViewById(R.id.broken_net_refresh)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listSub.setVisibility(View.VISIBLE);
							viewLoadingTishi.setVisibility(View.VISIBLE);
							// Refresh removes the offline view and retries, replacing the list
							// when the first page is retried.
							view.removeView(brokenNetView);
							initData(view, pageNo == 1);
						}
					});
		}
	}

	/**
	 * Handles what == 100 with a List<HandlerData> in obj; rows are looked up by tag in the
	 * current listSub, so apps without a row in it are skipped.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				Log.i("testhandle", "接收数据接收数据接收数据");
				List<HandlerData> progressList = (List<HandlerData>) msg.obj;
				if (progressList.size() > 0) {
					for (int i = 0; i < progressList.size(); i++) {
						if (listSub != null) {
							View view = listSub.findViewWithTag("DownloadBox"
									+ progressList.get(i).getAppId());
							if (view != null) {
								Button btnDown = (Button) view
										.findViewById(R.id.download_btn_pause);
								Button btnWaiting = (Button) view
										.findViewById(R.id.download_btn_wait);
								// A zero download size shows the waiting button in place of the
								// pause button; visibility is changed only when it differs.
								if (progressList.get(i).getDownsize() == 0) {

									if (btnWaiting.getVisibility() != View.VISIBLE) {
										btnWaiting.setVisibility(View.VISIBLE);
									}
									if (btnDown.getVisibility() != View.GONE) {
										btnDown.setVisibility(View.GONE);
									}
								} else {
									if (btnDown.getVisibility() != View.VISIBLE) {
										btnDown.setVisibility(View.VISIBLE);
									}
									if (btnWaiting.getVisibility() != View.GONE) {
										btnWaiting.setVisibility(View.GONE);
									}

								}
							}
							View progressBox = listSub.findViewWithTag("numprogress"
									+ progressList.get(i).getAppId());

							if (progressBox != null) {

								if (progressBox.getVisibility() != View.VISIBLE) {
									progressBox.setVisibility(View.VISIBLE);}
								NumberProgressBar bar = (NumberProgressBar) progressBox
										.findViewById(R.id.numberbar1);

								long size = progressList.get(i).getDownsize();
								// Bytes to megabytes rounded half-up to two places, e.g. 1,572,864
								// bytes gives 1.5 and 1,000,000 bytes gives 0.95.
								double sizeMb = new BigDecimal((double) size
										/ 1024 / 1024).setScale(2,
										BigDecimal.ROUND_HALF_UP)
										.doubleValue();
								if (bar != null) {
									bar.setTotalsize(sizeMb);
									// A zero size or zero progress is shown as progress 1 rather
									// than 0.
									if (progressList.get(i).getDownsize() == 0) {

										bar.setProgress(1);
									} else if (progressList.get(i).getProgress() == 0) {
										bar.setProgress(1);
									} else
										bar.setProgress(progressList.get(i)
												.getProgress());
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

	/**
	 * Sets both name and classId from a picker title; an unknown title leaves both unchanged and
	 * returns the current classId.
	 */
	private int getchid(String title) {
		if(title.equals("回合")){
			name="回合";
			classId=521;
		}else if (title.equals("策略")){
			name="策略";
			classId=522;
		}else if (title.equals("休闲")){
			name="休闲";
			classId=523;
		}else if (title.equals("角色")){
			name="角色";
			classId=571;
		}else if (title.equals("即时")){
			name="即时";
			classId=520;
		}else if (title.equals("模拟")){
			name="模拟";
			classId=576;
		}else if (title.equals("养成")){
			name="养成";
			classId=525;
		}else if (title.equals("角色扮演")) {
			name="角色扮演";
			classId = 161;
		} else if (title.equals("动作游戏")) {
			name="动作游戏";
			classId = 162;
		} else if (title.equals("冒险游戏")) {
			name="冒险游戏";
			classId = 163;
		} else if (title.equals("体育运动")) {
			name="体育运动";
			classId = 164;
		} else if (title.equals("益智休闲")) {
			name="益智休闲";
			classId = 165;
		} else if (title.equals("棋牌游戏")) {
			name="棋牌游戏";
			classId = 166;
		} else if (title.equals("模拟经营")) {
			name="模拟经营";
			classId = 167;
		} else if (title.equals("策略战棋")) {
			name="策略战棋";
			classId = 168;
		} else if (title.equals("养成游戏")) {
			name="养成游戏";
			classId = 169;
		} else if (title.equals("射击游戏")) {
			name="射击游戏";
			classId = 266;
		} else if (title.equals("格斗游戏")) {
			name="格斗游戏";
			classId = 267;
		} else if (title.equals("飞行游戏")) {
			name="飞行游戏";
			classId = 268;
		} else if (title.equals("其他游戏")) {
			name="其他游戏";
			classId = 271;
		} else if (title.equals("竞速游戏")) {
			name="竞速游戏";
			classId = 269;
		}
		// A new category restarts at page 1 and re-enables scroll loading.
		pageNo = 1;
		canLoadMore = true;
		return classId;
	}

	@Override
	protected void onResume() {
		super.onResume();

		MainApplication.flag = "ClassifyViewSubpage";
		isshow = true;
		// refuselist runs on a new thread with the list and adapter current at resume time.
		new Thread(new Runnable() {

			@Override
			public void run() {
				refuselist(appItemList, appListAdapter);
			}
		}).start();

		MobclickAgent.onPageStart("ClassifyViewSubpage");
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ClassifyViewSubpage");
		MobclickAgent.onPause(this);
	}

	private void refuselist(final List<AppListItemData> appItemList1,
			final ArrayAdapter<AppListItemData> adapter) {
		boolean isChange = false;
		// Only lists with more than one item and a named first item are checked.
		if ((appItemList1 != null) && appItemList1.size() > 1) {
			try {
				if (appItemList1.get(0).getName() != null) {
					List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
					downedNum1 = doneList.size();
					for (int i = 0; i < doneList.size(); i++) {
						LogUtil.debug("name of mList1:"
								+ doneList.get(i).getName());
						for (int j = 0; j < appItemList1.size(); j++) {

							if (doneList.get(i).getId() == appItemList1.get(j)
									.getId()) {
								LogUtil.debug("name of appItemList1:"
										+ appItemList1.get(j).getName());
								// Finished records map onto item states: 0 stays 0, 1 becomes 4
								// and 3 becomes 7; other record states leave the item unchanged.
								// For example, a record with state 3 for an item at state 4 sets
								// it to 7 and flags a change.
								if (doneList.get(i).getState() == 0) {
									if (appItemList1.get(j).getState() != 0) {
										appItemList1.get(j).setState(0);// 安装成功（为安装）
										isChange = true;
									}
								} else if (doneList.get(i).getState() == 1) {//已玩
									if (appItemList1.get(j).getState() != 4) {
										appItemList1.get(j).setState(4);
										isChange = true;
									}
								} else if (doneList.get(i).getState() == 3) {//更新
									if (appItemList1.get(j).getState() != 7) {
										appItemList1.get(j).setState(7);
										isChange = true;
									}
								}
							}
						}
					}

					List<DownMissonData> downingList = DownFileDao.getInstance(this)
							.getDowningAppState();
					int length1 = appItemList1.size();
					int length2 = downingList.size();
					downingNum1 = length2;
					// Records still downloading are applied after the finished ones, so their
					// state wins for any app present in both.
					for (int j = 0; j < length1; j++) {
						for (int i = 0; i < length2; i++) {
							LogUtil.debug("name of mList2:"
									+ downingList.get(i).getName());
							if (downingList.get(i).getId() == appItemList1.get(j)
									.getId()) {
								LogUtil.debug("name of appItemList2:"
										+ appItemList1.get(j).getName());

								if (appItemList1.get(j).getState() != downingList
										.get(i).getState()) {
									isChange = true;
								}
								// Items still downloading take the download record's state
								// unchanged, and a change sets isChange.
								appItemList1.get(j).setState(
										downingList.get(i).getState());

							}
						}
					}
					// A count change forces a refresh even when no row changed, e.g. a download
					// for an app not on this page finishing drops the downloading count from 2 to
					// 1.
					if (downingNum1 != downingNum2) {
						isChange = true;
						downingNum2 = downingNum1;
					}
					if (downedNum1 != downedNum2) {
						isChange = true;
						downedNum2 = downedNum1;
					}
					if (isChange) {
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
			} catch (Exception e) {
				// Any failure while reading records or updating items still posts a refresh.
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

}
