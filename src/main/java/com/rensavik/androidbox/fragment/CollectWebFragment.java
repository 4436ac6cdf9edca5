/*
 * Shows the user's collected web entries in a swipeable list. onCreateView inflates the layout,
 * creates a Handler on the main looper and gets the DAO, then wires the views before starting the
 * load. A background thread queries the list and posts a HandlerMission message to that Handler,
 * which toggles the empty-result layout, attaches the adapter and hides the progress bar. Swipe
 * dismissals remove entries from the same shared list and refresh the adapter. onResume and
 * onPause report a matching page start and end to analytics.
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
import com.rensavik.androidbox.adapter.CollectWebAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.CollectDataDao;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 网点collect
 */
public class CollectWebFragment extends Fragment {

    private final static String TAG = "CollectWebFragment_SwipeListView";
    private View viewAppCollectweb;
    private CollectDataDao collectWebDao;
    private List<AppListItemData> collectwebAppList;
    private SwipeListView collectWebList;
    private CollectWebAdapter collectWebAdapter;
    private RelativeLayout layoutNoResult;
    private ProgressBar progressBar;
    private Handler messageHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewAppCollectweb = inflater.inflate(R.layout.fragment_collect_web, container, false);
        // Bound to the main looper so the posted mission's view updates are delivered on the UI
        // thread.
        messageHandler = new MessageHandler(Looper.getMainLooper());
        collectWebDao = CollectDataDao.getInstance(getActivity());
        // initView must run before initData, because the posted mission reads the view fields it
        // assigns.
        initView();
        initData();
        return viewAppCollectweb;
    }

    private void initView() {
        layoutNoResult = (RelativeLayout) viewAppCollectweb.findViewById(R.id.myweb_none_result_layout);
        progressBar = (ProgressBar) viewAppCollectweb.findViewById(R.id.progress_myweb);
        collectWebList = (SwipeListView) viewAppCollectweb.findViewById(R.id.listview_collectweb);
        // 获取屏幕大小
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 初始化左滑菜单开始位置
        int offset = dm.widthPixels - dm.widthPixels / 4;
        collectWebList.setOffsetLeft(offset);
        // 监听左滑菜单事件
        collectWebList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // Positions come in descending order, so removing the highest first keeps lower
                // indices valid, e.g. [5, 2] removes index 5 and then 2.
                for (int position : reverseSortedPositions) {
                    collectwebAppList.remove(position);
                }
                collectWebAdapter.notifyDataSetChanged();
            }
        });
    }

    public void initData() {
        new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread; the result is stored in the field shared with the
                // mission and the dismiss listener.
                collectwebAppList = collectWebDao.queryCollectWeb();
                // 在handler中的执行handlerMission
                Message msg = Message.obtain();
                msg.obj = new MessageHandler.HandlerMission() {
                    public void exec() {
                        try {
                            // A null or empty result only shows the no-result layout; no adapter
                            // is set in that case.
                            if (collectwebAppList == null || collectwebAppList.size() == 0) {
                                layoutNoResult.setVisibility(View.VISIBLE);
                            } else {
                                layoutNoResult.setVisibility(View.GONE);
                                collectWebAdapter = new CollectWebAdapter(getActivity(), collectwebAppList, collectWebList);
                                collectWebList.setAdapter(collectWebAdapter);
                            }
                            // Hidden in both branches, unless an exception is thrown first.
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            // Exceptions are only printed and swallowed.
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
        // The tag is cut at the first underscore, giving "CollectWebFragment"; onPause uses the
        // same name, so the start and end reports pair up.
        MobclickAgent.onPageStart(TAG.substring(0, TAG.indexOf("_")));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG.substring(0, TAG.indexOf("_")));
    }
}
