/*
 * Lists the games stored in the local collection database in a swipeable list. onCreateView
 * creates a main-looper Handler and gets the CollectDataDao instance before calling initView and
 * then initData. initView finds the views, sets the swipe offset and handles dismiss gestures.
 * initData queries the DAO on a worker thread and sends a HandlerMission that either shows the
 * results or shows the no-result layout. Dismissing rows removes them from the in-memory list and
 * refreshes the adapter; onDismiss does not call the DAO.
 */
package com.rensavik.androidbox.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.CollectGameAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.CollectDataDao;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class CollectGameFragment extends Fragment {

	/**
	 * Null until the worker thread in initData assigns it; the posted mission and onDismiss both
	 * read this same field.
	 */
	private List<AppListItemData> collectgameAppList = null;
	private CollectDataDao collectGameDao;
	private View viewAppCollectgame;
	private SwipeListView collectGameList;
	private CollectGameAdapter collectGameAdapter;
	private RelativeLayout layoutNoResult;
	private ProgressBar progressBar;
	private static final String TAG = "CollectGameFragment_SwipeListView";
	private Handler messageHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewAppCollectgame = inflater.inflate(R.layout.fragment_collect_game,
				container, false);
		this.messageHandler = new MessageHandler(Looper.getMainLooper());
		// Must be set before initData, because the worker thread calls queryCollectGame on it.
		this.collectGameDao = CollectDataDao.getInstance(getActivity());
		// initView must run first: the mission from initData uses collectGameList, layoutNoResult
		// and progressBar.
		initView();
		initData();
		return viewAppCollectgame;
	}

	private void initView() {
		layoutNoResult = (RelativeLayout) viewAppCollectgame
				.findViewById(R.id.collectgame_none_result_layout);
		progressBar = (ProgressBar) viewAppCollectgame
				.findViewById(R.id.progress_collectgame);
		collectGameList = (SwipeListView) viewAppCollectgame
				.findViewById(R.id.collectgame_list_view);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// The offset is three quarters of the screen width; for example, 1080 px gives 1080 - 270
		// = 810.
		collectGameList.setOffsetLeft(screenW - screenW / 4);
		// Every callback here is empty except onDismiss.
		collectGameList.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {
			}

			@Override
			public void onChoiceEnded() {
			}

			@Override
			public void onFirstListItem() {
			}

			@Override
			public void onLastListItem() {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onClickFrontView(int position) {
			}

			@Override
			public void onChoiceStarted() {
			}

			@Override
			public void onClickBackView(int position) {
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// Positions arrive in descending order, so removing the highest first keeps lower
				// indices valid; for [5, 2], index 5 goes, then index 2. Because position is an
				// int, List.remove(int) removes by index rather than by value.
				for (int position : reverseSortedPositions) {
					collectgameAppList.remove(position);
				}
				// Redraws the list after the removals.
				collectGameAdapter.notifyDataSetChanged();
			}

		});
	}

	public void initData() {
		new Thread() {

			@Override
			public void run() {
				// 从本地数据库查询收藏的单机游戏
				collectgameAppList = collectGameDao.queryCollectGame();
				Message msg=Message.obtain();
				msg.obj=new MessageHandler.HandlerMission() {

					@Override
					public void exec() {
						try {
							// With a null or empty result no adapter is set and the no-result
							// layout is shown instead.
							if (collectgameAppList != null
									&& collectgameAppList.size() != 0) {
								collectGameAdapter = new CollectGameAdapter(getActivity(),collectgameAppList, collectGameList);
								collectGameList.setAdapter(collectGameAdapter);
							} else {
								layoutNoResult.setVisibility(View.VISIBLE);
							}
							// The progress bar is hidden in both branches.
							progressBar.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				messageHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("CollectGameFragment");
	}
	
	 @Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CollectGameFragment");
	}


}
