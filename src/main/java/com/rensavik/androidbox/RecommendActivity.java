/*
 * Shows two recommendation lists, one for the danji channel and one for the online channel, and
 * pages more rows into each as the user scrolls to the bottom. onCreate finds the views, attaches
 * the listeners and then starts a first-page load for each list. Each load runs DataGeterImpl on a
 * new thread. Its callback sends a mission to the main-looper messageHandler, which builds the
 * adapter or appends rows. The static handler and the static listOnline let outside code update
 * download buttons and progress bars in the online list while this screen exists. onDestroy clears
 * that shared list reference.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.AppListAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

public class RecommendActivity extends Activity {

	/**
	 * Items shown in each list. The first response replaces the list, and each later page is
	 * appended to the same list in place, so the existing adapter sees the new rows after
	 * notifyDataSetChanged.
	 */
	private List<AppListItemData> appItemListDanji;
	private List<AppListItemData> appItemListOnline;

	/**
	 * Page counters start at 1, which is the page the first request asks for.
	 */
	private int pageNoDanji = 1;
	private int pageNoOnline = 1;
	/**
	 * These flags stop the scroll listener from starting a second page load while one is already
	 * being started.
	 */
	private boolean canLoadMoreDanji=true;
	private boolean canLoadMoreOnline=true;
	/**
	 * This field is static so the static handler below can reach the online list. onDestroy sets
	 * it back to null.
	 */
	private static ListView listOnline;
	private ListView listDanii;

	private AppListAdapter danjiAdapter;
	private AppListAdapter onLineAdapter;

	private ImageView btnBack;
	private TextView txtTitle;
	private ImageView btnSearch;
	private TextView txtDanji;
	private TextView txtOnline;
	/**
	 * Set from each response's second element. Both stay false until the first page arrives, so
	 * scrolling cannot start a page load before then.
	 */
	private boolean nextDanji;
	private boolean nextOnline;

	private Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);

		// Built on the main looper, so missions sent from the network threads are handled on the
		// UI thread.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		// Views must be found before intView attaches listeners to them, and both steps must
		// finish before the first loads, whose missions use the lists.
		findView();
		intView();
		getDanji();
		getOnline();
	}

	private void findView() {

		txtTitle = (TextView) findViewById(R.id.title_img_view);
		btnBack = (ImageView) findViewById(R.id.back_btn);
		btnSearch = (ImageView) findViewById(R.id.menu_search);
		txtDanji = (TextView) findViewById(R.id.txt_danji);
		txtOnline = (TextView) findViewById(R.id.txt_online);
		listDanii = (ListView) findViewById(R.id.list_danji);
		listOnline = (ListView) findViewById(R.id.list_online);
	}

	private void intView() {
		txtTitle.setText("热游推荐");
		txtDanji.setText("单机推荐");
		txtOnline.setText("网游推荐");
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		scrollListGame();
		scrollListOnline();
	}

	/**
	 * Loads the first danji page on a new thread. The callback reads option as an array: element 0
	 * is the item list and element 1 says whether more pages exist.
	 */
	private void getDanji() {
		new Thread() {
			@Override
			public void run() {
				new DataGeterImpl().getListData(new String[][] { { "channel", "game" }, { "mod", "recommend" },
				                { "page", pageNoDanji + "" } }, new GetDataBackcall() {
					@Override
					public void backcall(Object option) {
						nextDanji=(boolean) ((Object[])option)[1];
						RecommendActivity.this.appItemListDanji = (List<AppListItemData>) ((Object[])option)[0];
						// The adapter and visibility changes are wrapped in a mission for
						// messageHandler, so they run on the main thread rather than on the
						// network thread.
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								// The previous adapter is passed into the new one. It is still
								// null on this first load.
								danjiAdapter = new AppListAdapter(RecommendActivity.this, RecommendActivity.this.appItemListDanji, listDanii,
								                RecommendActivity.this.danjiAdapter);
								RecommendActivity.this.listDanii.setAdapter(danjiAdapter);
								listDanii.setVisibility(View.VISIBLE);
							}
						};
						messageHandler.sendMessage(message);
					}

					@Override
					public void errorBackcall(Object option) {
						// A failure only writes a log line. The list stays hidden and unchanged,
						// and nextDanji keeps its value.
						LogUtil.debug("取数据失败");
					}
				},RecommendActivity.this);
			}
		}.start();
	}

	/**
	 * Same flow as getDanji, but for the online channel, its own page counter and its own adapter.
	 */
	private void getOnline() {
		new Thread() {
			@Override
			public void run() {
				new DataGeterImpl().getListData(new String[][] { { "channel", "online" }, { "mod", "recommend" },
				                { "page", pageNoOnline + "" } }, new GetDataBackcall() {

					@Override
					public void backcall(Object option) {
						nextOnline=(boolean) ((Object[])option)[1];
						RecommendActivity.this.appItemListOnline = (List<AppListItemData>) ((Object[])option)[0];

						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								// listOnline is static, and onDestroy may set it to null before
								// this mission runs. In that case the update is dropped.
								if (RecommendActivity.listOnline == null) {
									return;
								}
								onLineAdapter = new AppListAdapter(RecommendActivity.this, RecommendActivity.this.appItemListOnline, 
										              RecommendActivity.listOnline,
								                RecommendActivity.this.onLineAdapter);

								RecommendActivity.listOnline.setAdapter(RecommendActivity.this.onLineAdapter);
								RecommendActivity.listOnline.setVisibility(View.VISIBLE);
							}
						};
						messageHandler.sendMessage(message);
					}

					@Override
					public void errorBackcall(Object option) {
						LogUtil.debug("取数据失败");
					}
				},RecommendActivity.this);
			}
		}.start();
	}

	/**
	 * Loads another danji page when the scroll state changes while the last row is visible, no
	 * load is being started, and the last response said more pages exist.
	 */
	private void scrollListGame() {
		listDanii.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ((view.getLastVisiblePosition() == view.getCount() - 1)&&canLoadMoreDanji&&nextDanji) {
					LogUtil.debug("GameListPage 滑到底部了,准备加载中........");
					// The flag is lowered here on the UI thread before the worker starts, so a
					// second state change in quick succession cannot start another load.
					canLoadMoreDanji=false;
					new Thread() {
						@Override
						public void run() {
							RecommendActivity.this.canLoadMoreDanji=false;
							// The counter is raised before the request, so the first follow-up
							// asks for page 2. A failed request lowers it again, so the
							// next scroll asks for the same page.
							pageNoDanji++;
							new DataGeterImpl().getListData(new String[][] { { "channel", "game" },
									                { "mod", "recommend" }, { "page", pageNoDanji + "" } }, new GetDataBackcall() {
										@Override
										public void backcall(Object option) {
											nextDanji=(boolean) ((Object[])option)[1];
											Message message = Message.obtain();
											message.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													
													// New rows are appended to the list the adapter
													// already holds, and then the adapter is told to
													// redraw.
													RecommendActivity.this.appItemListDanji.addAll((List<AppListItemData>) ((Object[])option)[0]);
													RecommendActivity.this.danjiAdapter.notifyDataSetChanged();
												}
												
											};
											messageHandler.sendMessage(message);
										}

										@Override
										public void errorBackcall(Object option) {
											pageNoDanji--;
										}
									},RecommendActivity.this);
							// The flag is reopened once getListData returns, so the next
							// bottom-of-list scroll can ask for the following page.
							canLoadMoreDanji=true;
						}

					}.start();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

	}

	/**
	 * Mirror of scrollListGame for the online list, using pageNoOnline, canLoadMoreOnline,
	 * nextOnline and onLineAdapter.
	 */
	private void scrollListOnline() {
		listOnline.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if ((view.getLastVisiblePosition() == view.getCount() - 1)&&canLoadMoreOnline&&nextOnline) {
					LogUtil.debug("GameListPage 滑到底部了,准备加载中........");
					canLoadMoreOnline=false;
					new Thread() {
						@Override
						public void run() {
							RecommendActivity.this.canLoadMoreOnline=false;
							// Raised before the request and lowered again in errorBackcall, as for
							// the danji list.
							pageNoOnline++;
							new DataGeterImpl().getListData(new String[][] { { "channel", "online" },
									                { "mod", "recommend" }, { "page", pageNoOnline + "" } }, new GetDataBackcall() {
										@Override
										public void backcall(Object option) {
											nextOnline=(boolean) ((Object[])option)[1];
											Message message = Message.obtain();
											message.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													RecommendActivity.this.appItemListOnline.addAll((List<AppListItemData>) ((Object[])option)[0]);
													RecommendActivity.this.onLineAdapter.notifyDataSetChanged();
												}
											};
											messageHandler.sendMessage(message);
										}

										@Override
										public void errorBackcall(Object option) {
											pageNoOnline--;
										}
									},RecommendActivity.this);
							canLoadMoreOnline=true;
						}
					}.start();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Shared main-looper handler for download status. When a message's what is 100, msg.obj is
	 * read as a list of HandlerData. Each entry's app id is used to find tagged views in the
	 * online list. Entries whose views are not currently shown are skipped.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				List<HandlerData> data = (List<HandlerData>) msg.obj;
				if (data.size() > 0) {
					for (int i = 0; i < data.size(); i++) {
						// listOnline is null when no RecommendActivity holds it. In that case no
						// entry changes anything.
						if (listOnline != null) {
							View downloadBox = listOnline.findViewWithTag("DownloadBox"
							                + data.get(i).getAppId());

							if (downloadBox != null) {
								Button pauseButton = (Button) downloadBox.findViewById(R.id.download_btn_pause);
								Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
								// A download size of 0 shows the wait button and hides pause. Any
								// other size shows pause and hides wait. Each visibility is set
								// only when it differs from the current one.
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

							View showprogressbox = listOnline.findViewWithTag("numprogress"
							                + data.get(i).getAppId());
							if (showprogressbox != null) {
								if (showprogressbox.getVisibility() != View.VISIBLE) {
									showprogressbox.setVisibility(View.VISIBLE);
								}
								NumberProgressBar numberbar = (NumberProgressBar) showprogressbox.findViewById(R.id.numberbar1);
								long downloadSize = data.get(i).getDownsize();
								// Converts bytes to megabytes, then rounds half-up to two places.
								// For example, 1,500,000 bytes is 1.4305... MB and becomes 1.43.
								double sizeInMb = downloadSize / 1024.0 / 1024.0;
								BigDecimal sizeDecimal = new BigDecimal(sizeInMb);
								double roundedMb = sizeDecimal.setScale(2,
								                BigDecimal.ROUND_HALF_UP).doubleValue();
								if (numberbar != null) {
									numberbar.setTotalsize(roundedMb);
									// A size of 0 and a progress of 0 are both drawn as progress
									// 1. Otherwise the reported progress is used as is, so 45
									// stays 45.
									if (data.get(i).getDownsize() == 0) {
										numberbar.setProgress(1);
									} else {
										if (data.get(i).getProgress() == 0) {
											numberbar.setProgress(1);
										} else {
											numberbar.setProgress(data.get(i).getProgress());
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

	@Override
	protected void onResume() {
		super.onResume();
		// Records this screen's name in a shared static field of MainApplication.
		MainApplication.flag="RecommendActivity";
		// The page start and analytics resume calls pair with the page end and pause calls in
		// onPause.
		MobclickAgent.onPageStart("RecommendActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RecommendActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reference is cleared only when the static list belongs to this instance. A newer
		// RecommendActivity whose list has replaced it is left alone.
		if (listOnline != null && listOnline.getContext() == this) {
			listOnline = null;
		}
	}
}
