/*
 * Shows a paged list of featured games, syncs each row with local download records and updates row
 * progress as downloads run. onCreate reads task counts from DownFileDao, then FindView, intView
 * and initData run in order. The first page is fetched with Volley on API levels above 13, or on a
 * plain thread otherwise, and ends in getDataBackCall or showErrorView. Scrolling to the end loads
 * further pages into scrollDataBackCall. All view changes are wrapped in HandlerMission objects
 * sent to messageHandler on the main looper. The static listPlay and appListAdapter are shared
 * with the static handler, which receives progress messages.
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
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

/**
 * 游戏精选界面
 *
 */

public class ClassicActivity extends Activity {

	/**
	 * Static so the static handler can find row views by tag; onDestroy clears it only when it
	 * belongs to this instance.
	 */
	private static ListView listPlay;

	private View loadMoreView;
	private ImageView brokeView;
	private View brokenNetView;
	
	private RequestQueue queue;
	private Handler messageHandler;// 消息处理器
	private List<AppListItemData> appItemList;// 应用列表内容

	// 布局中的控件
	private TextView title;
	private ImageView btnSearch;// 搜索入口
	private ImageView btnBack; // 返回按钮

	public static AppListAdapter appListAdapter;
	/**
	 * Starts at 1 and is incremented before each scroll fetch; the Volley error listener
	 * decrements it so the same page is requested again next time.
	 */
	private int pageNumber = 1;
	/**
	 * Set from element 1 of each callback result; it decides whether the footer is shown and
	 * whether scrolling to the end fetches another page.
	 */
	private boolean isHaveNextPage = true;
	private RelativeLayout rootView;
	/**
	 * Set once the error view is attached and cleared by the refresh click, so repeated failures
	 * do not add the view again.
	 */
	private boolean addBroken = false;

	private ProgressBar bar;
	private LayoutInflater inflater;

	/**
	 * Each "1" counter holds the latest count read from DownFileDao and each "2" counter the count
	 * last compared; refuselist forces a list refresh when they differ.
	 */
	private int downingNum1 = 0;
	private int downingNum2 = 0;
	private int downedNum1 = 0;
	private int downedNum2 = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crackgame);
		// Both pairs start equal, so refuselist reports a count change only when the number of
		// tasks differs from the count at startup.
		List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
		downingNum1 = downingList.size();
		downingNum2 = downingNum1;
		List<DownMissonData> doneList=DownFileDao.getInstance(this).getDoneAppState();
		downedNum1 = doneList.size();
		downedNum2 = downedNum1;
		queue = MainApplication.queue;
		// Callbacks and worker threads send their view work here as HandlerMission messages, which
		// queues it on the main looper.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		inflater = getLayoutInflater();

		// FindView must run first because intView uses listPlay and the buttons, and intView
		// finishes by calling initData.
		FindView();
		intView();
	}

	/**
	 * 控件查找
	 */
	private void FindView() {
		// Inflated once and reused: added as the footer when more pages exist, removed when the
		// last page arrives.
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		// 初始化所有控件
		rootView = (RelativeLayout) findViewById(R.id.root);
		title = (TextView) this.findViewById(R.id.classfiy_title);
		btnSearch = (ImageView) this.findViewById(R.id.search_btn);
		btnBack = (ImageView) this.findViewById(R.id.menu_back);
		listPlay = (ListView) this.findViewById(R.id.crack_list);
		bar = (ProgressBar) findViewById(R.id.progress_loading);

	
		title.setText("精选");// 更改title文字

	}

	/**
	 * 控件处理命令
	 */
	private void intView() {
		listPlay.setFadingEdgeLength(0);
		listPlay.setOnScrollListener(scrollListener);
		// The list stays hidden and the progress bar visible until the first page arrives or the
		// error view replaces them.
		listPlay.setVisibility(View.GONE);
		// 设置返回按钮的点击事件代理
		this.btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 设置搜索按钮的点击事件代理
		this.btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), SearchHelperActivity.class);
				startActivity(intent);
			}
		});
		this.initData();
	}

	/**
	 * 初始化数据
	 */

	private void initData() {
		// HONEYCOMB_MR2 is API 13, so only newer platforms use the Volley queue; older ones use a
		// thread with a connectivity check.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = getUrl();
			queue.add(new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							NetAddress.getNecessaryGameListData(getDataBackCall, response, ClassicActivity.this);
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
					// 2000 ms initial timeout, up to 10 retries, backoff multiplier 0. The error
					// view appears only after every retry has failed.
					return retryPolicy;
				}
			});

		} else {
			initData235(rootView);
		}
	}

	private String getUrl() {
		// For the first page this gives order=weight, channel=youxi, pageSize=30 and page=1; the
		// page value follows pageNumber.
		String[][] param = new String[][] { { "order", "weight" },
				{ "channel", "youxi" }, { "pageSize", "30" }, { "page", pageNumber + "" } };
		return NetAddress.getListGame(param);
	}

	/**
	 * 在API不大于13的情况下获取数据，不支持高版本的网络请求方式
	 */
	private void initData235(final RelativeLayout viewNoviciateCard) {
		new Thread() {
			public void run() {
				// Only this path checks connectivity first; on the Volley path a failed request
				// reaches the error listener instead.
				if (NetTool.isConnecting(ClassicActivity.this)) {
					fetchList(getDataBackCall);
				} else {
					showErrorView();
				}
			}
		}.start();
	}

	/**
	 * 初始化页面时获取数据
	 * 
	 * @param getDataCall 获取成功后的处理接口对象
	 */
	private void fetchList(GetDataBackcall callback) {
		// A new DataGeterImpl per call; its result goes to whichever callback is passed,
		// getDataBackCall for the first page or scrollDataBackCall for later ones.
		DataGeterImpl dataGeter = new DataGeterImpl();
		dataGeter.getNecessaryGameListData(callback, this);
	}

	/**
	 * 获取数据后处理数据的回掉接口
	 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
			showErrorView();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void backcall(Object option) {
			// The result must be an Object[] with the item list at index 0 and a Boolean next-page
			// flag at index 1, or these casts throw.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			appItemList = (List<AppListItemData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@Override
				public void exec() {
					// listPlay is null once onDestroy has run, so a late result is dropped instead
					// of touching detached views.
					if (listPlay == null) {
						return;
					}
					if (isHaveNextPage) {
						// The footer is added before setAdapter, which older platform versions
						// require for footers.
						listPlay.addFooterView(loadMoreView);
					}
					// The previous static adapter is passed to the new one, and the new adapter
					// becomes the one the static handler and refuselist see.
					appListAdapter = new AppListAdapter(ClassicActivity.this, appItemList, listPlay, appListAdapter);
					listPlay.setAdapter(appListAdapter);
					listPlay.setVisibility(View.VISIBLE);
					bar.setVisibility(View.GONE);
					// brokeView exists only after a failure built the error view; a later success
					// stops the refresh spin and detaches the error view.
					if (brokeView != null) {
						brokeView.clearAnimation();
						rootView.removeView(brokenNetView);
					}				}
			};
			messageHandler.sendMessage(msg);
		}
	};
	
	
	/**
	 * 网络连接失败，显示出错界面
	 */
	private void showErrorView() {
		Message msg = Message.obtain();
		msg.obj = new HandlerMission() {
			@Override
			public void exec() {
				try {
					// The whole mission is wrapped in try/catch so a failure while swapping views
					// only logs a stack trace.
					listPlay.setVisibility(View.GONE);
					bar.setVisibility(View.GONE);
					initBrokenNetView();
					if (!addBroken && brokenNetView.getParent() == null){
						// addBroken keeps the error view from being added to rootView twice. It is
						// sized to rootView's current width and height. The view stays attached
						// while a refresh runs, so a later failure only shows the toast again.
						rootView.addView(brokenNetView, new ViewGroup.LayoutParams(rootView.getWidth(), rootView.getHeight()));
						addBroken = true;
					}
					// The toast is shown on every failure, even when the error view is already
					// attached.
					Toast.makeText(ClassicActivity.this, "网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		messageHandler.sendMessage(msg);
	}
	
	private void initBrokenNetView() {
		// Built lazily once; the refresh click spins the icon, shows the list, clears addBroken
		// and repeats initData with the current pageNumber.
		if (brokenNetView == null) {
			brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView.findViewById(R.id.broken_net_refresh);
			brokeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtil.loadanim(brokeView, ClassicActivity.this,R.anim.xuanzhuan);
					listPlay.setVisibility(View.VISIBLE);
					addBroken = false;
					initData();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this screen's name in the shared MainApplication.flag while it is in the
		// foreground.
		MainApplication.flag="ClassicActivity";
		// Database reads run off the main thread; only the adapter refresh goes back through
		// messageHandler. On the first resume appItemList is still null, so nothing is synced.
		new Thread(new Runnable(){
			@Override
			public void run() {
				refuselist(appItemList, appListAdapter);
			}
		}).start();
		MobclickAgent.onPageStart("ClassicActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ClassicActivity");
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
		// Comparing the context keeps a newer instance's list and adapter from being cleared when
		// an older instance is destroyed.
		if (listPlay != null && listPlay.getContext() == this) {
			listPlay = null;
			appListAdapter = null;
		}
	}
	

	private void refuselist(List<AppListItemData> allList,
			ArrayAdapter<AppListItemData> adapter) {
		boolean isChange = false;
		if (allList != null) {
			try {
				// Syncing needs more than one item and a named first item; a list with a single
				// item is left as it is.
				if (allList.size() > 1 && allList.get(0).getName() != null) {
					List<DownMissonData> doneList = DownFileDao.getInstance(this).getDoneAppState();
					downedNum1 = doneList.size();
					// Done-task states map to item states 0 to 0, 1 to 4 and 3 to 7; other states
					// leave the item unchanged. For example, a done task in state 1 with the same
					// id as an item sets that item to 4.
					for (int m = 0; m < doneList.size(); m++) {
						LogUtil.debug("name of mList1:" + doneList.get(m).getName());

						for (int n = 0; n < allList.size(); n++) {
							if (doneList.get(m).getId() == allList.get(n)
									.getId()) {
								LogUtil.debug("name of appItemList1:"
										+ allList.get(n).getName());
								if (doneList.get(m).getState() == 0) {
									if (allList.get(n).getState() != 0) {
										allList.get(n).setState(0);
										isChange = true;
									}
								} else if (doneList.get(m).getState() == 1) {
									if (allList.get(n).getState() != 4) {
										allList.get(n).setState(4);
										isChange = true;
									}
								} else if (doneList.get(m).getState() == 3) {
									if (allList.get(n).getState() != 7) {
										allList.get(n).setState(7);
										isChange = true;
									}
								}

							}
						}
					}
					// Downloading tasks copy their state directly, and since this pass runs after
					// the done pass, a downloading entry overrides the done mapping for the same
					// id.
					List<DownMissonData> downingList = DownFileDao.getInstance(this).getDowningAppState();
					int listSize = allList.size();
					int downingSize = downingList.size();
					downingNum1 = downingSize;
					for (int n = 0; n < listSize; n++) {
						for (int m = 0; m < downingSize; m++) {
							LogUtil.debug("name of mList2:" + downingList.get(m).getName());
							if (downingList.get(m).getId() == allList.get(n)
									.getId()) {
								LogUtil.debug("name of appItemList2:"
										+ allList.get(n).getName());
								if (allList.get(n).getState() != downingList.get(m)
										.getState()) {
									isChange = true;
								}
								allList.get(n).setState(
										downingList.get(m).getState());
							}
						}
					}

					// A changed task count forces a refresh even when no item state changed, for
					// example when a task was removed.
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
				// Any exception during syncing still posts a refresh, so the list redraws with
				// whatever states were already set.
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
	 * Static, so download code can post to it without this activity's instance. Messages with what
	 * 100 carry a List<HandlerData>, and rows are found by the tag "DownloadBox" plus the app id,
	 * so rows not currently shown are skipped.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				Log.i("testhandle", "接收数据接收数据接收数据");
				List<HandlerData> listD = (List<HandlerData>) msg.obj;
				if (listD.size() > 0) {
					for (int j = 0; j < listD.size(); j++) {
						View child = null;
						if (listPlay != null) {
							child = listPlay.findViewWithTag("DownloadBox"
									+ listD.get(j).getAppId());
							if (child != null) {
								CustomProgress progressBar = (CustomProgress) child
										.findViewById(R.id.downloading_progress);
								Button btn_wait = (Button)child.findViewById(R.id.download_btn_wait);
								// A download size of 0 shows the wait button and hides the bar;
								// otherwise the bar shows progress, with 0 raised to 1 so it never
								// looks empty, for example 0 becomes 1 and 57 stays 57.
								if (listD.get(j).getDownsize() == 0) {
									if(btn_wait.getVisibility()!=View.VISIBLE){
										btn_wait.setVisibility(View.VISIBLE);
									}
									if(progressBar.getVisibility()!=View.GONE){
										progressBar.setVisibility(View.GONE);
									}
								} else {
									if(btn_wait.getVisibility()!=View.GONE){
										btn_wait.setVisibility(View.GONE);
									}
									if(progressBar.getVisibility()!=View.VISIBLE){
										progressBar.setVisibility(View.VISIBLE);
									}
									
									if (listD.get(j).getProgress() == 0) {
										progressBar.setProgress(1);
									} else {
										progressBar.setProgress(listD.get(j).getProgress());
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
	
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires when scrolling stops with the last row, including the footer, visible and more pages exist.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1 && isHaveNextPage) {
				// The page number advances before the request, so getUrl asks for the next page.
				pageNumber++;
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					final String url = getUrl();
					queue.add(new JsonObjectRequest(url, null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									NetAddress.getNecessaryGameListData(scrollDataBackCall, response, ClassicActivity.this);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									pageNumber--;
									Toast.makeText(ClassicActivity.this, "数据访问有异常, 请稍后再试", Toast.LENGTH_LONG).show();
								}
							}) {
						private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

						@Override
						public RetryPolicy getRetryPolicy() {
							return retryPolicy;
						}
					});
				}else{
					new Thread() {
						public void run() {
							// On older platforms the next page is fetched through fetchList with
							// scrollDataBackCall as the receiver.
							fetchList(scrollDataBackCall);
						}
					}.start();
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
		}
		@SuppressWarnings("unchecked")
		@Override
		public void backcall(Object option) {
			// Same result layout as the first page: index 0 holds the new items and index 1 the
			// next-page flag.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@Override
				public void exec() {
					if (listPlay == null) {
						return;
					}
					if (!isHaveNextPage) {
						// The footer is removed once the server reports no further pages, which
						// also stops further scroll loads through isHaveNextPage.
						listPlay.removeFooterView(loadMoreView);
					}
					// The new page is appended to appItemList and the shared adapter is notified,
					// so later pages extend the first list instead of replacing it.
					appItemList.addAll((List<AppListItemData>) ((Object[]) option)[0]);
					appListAdapter.notifyDataSetChanged();
				}
			};
			messageHandler.sendMessage(msg);
		}
	};

}
