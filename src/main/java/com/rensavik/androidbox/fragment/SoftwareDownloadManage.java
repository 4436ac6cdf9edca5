/*
 * Runs the download-management screen: one ListView whose SectionedAdapter holds two sections,
 * downloads in progress and finished apps. Worker threads ask DataGeterImpl for both lists and
 * post the results to a main-looper Handler. Message 2 carries in-progress data, message 3
 * finished data, and message 1 sets the sectioned adapter on the list. firstLoad builds the
 * sections once per instance and loads once until onDestroy, and onResume refreshes through
 * startRefresh every time. The static fields expose the latest instance and its two section
 * adapters.
 */
package com.rensavik.androidbox.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.DownLoadingAdapter;
import com.rensavik.androidbox.adapter.DownedAdapter;
import com.rensavik.androidbox.adapter.SectionedAdapter;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理的Fragment
 */
public class SoftwareDownloadManage extends Fragment {

    /**
     * Set to the instance whose view was created last.
     */
    public static SoftwareDownloadManage software;
    private ListView list;
    private boolean isExit = false;
    private boolean isNext = false;
    private boolean frist = true;
    private boolean sectionsAdded = false;


    public static DownedAdapter downed;// 下载完成的适配器
    public static DownLoadingAdapter downingAdapter;// 下载中的适配器

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 sets the adapter on the list. Message 2 replaces the in-progress rows, and
            // message 3 replaces the finished rows.
            switch (msg.what) {
                case 1:
                    list.setAdapter(adapter);
                    isNext = false;
                    break;
                case 2:
                    try {
                        // Clears and refills the same list object that downingAdapter was built
                        // with, so the adapter sees the new rows. An exception here is swallowed
                        // and can leave the section empty.
                        downingList.clear();
                        downingList.addAll((List<DownMissonData>) msg.obj);
                        downingAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    break;
                case 3:
                    try {
                        // Same in-place replacement for the finished list that downed was built
                        // with.
                        downedList.clear();
                        downedList.addAll((List<AppData>) msg.obj);
                        downed.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    break;
            }
        }

    };
    /**
     * Each section header reuses convertView when one is given and inflates section_header only
     * when it is null. The caption is the section title passed to addSection.
     */
    SectionedAdapter adapter = new SectionedAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {

            RelativeLayout result = (RelativeLayout) convertView;

            if (convertView == null) {
                result = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.section_header,
                        null);
            }

            TextView txtTitle = (TextView) result.findViewById(R.id.text);

            txtTitle.setText(caption);

            return (result);
        }
    };

    /**
     * These two lists are handed to the adapters in firstLoad. They must be changed in place,
     * never reassigned.
     */
    private final List<AppData> downedList = new ArrayList<AppData>();// 下载完成数据源
    List<DownMissonData> downingList = new ArrayList<DownMissonData>();// 下载中数据源

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        software = this;
        View v = View.inflate(getActivity(), R.layout.section_main, null);
        list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 切换下载列表项目中的图片

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 调换正在下载的icon

                if (null != downingList && downingList.size() > 0
                        && position < downingList.size() + 1) {
                    // Rows are laid out as header 0, in-progress rows 1..n, header n+1, then
                    // finished rows n+2 and on. With n=3, position 2 maps to in-progress index 1.
                    int pos = position - 1;
                    downingAdapter.changeImageVisable(view, pos);
                }
                // 调换已经下载的icon
                if (null != downedList && downedList.size() > 0
                        && position >= downingList.size() + 2
                        && position < downingList.size() + downedList.size() + 2) {
                    // With 3 in-progress rows, position 5 maps to finished index 5-(3+2)=0.
                    int pos = position - (downingList.size() + 2);
                    downed.changeImageVisable(view, pos);
                }

            }
        });
        // Added sections and the first load run before the view is returned. onResume then starts
        // a second fetch through startRefresh.
        firstLoad();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.debug("onResume");
        // Cleared on resume and set on pause.
        isExit = false;

        // 更新程序数据
        startRefresh();
        MobclickAgent.onPageStart("SoftwareDownloadManage"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.debug("onPause");

        isExit = true;
        MobclickAgent.onPageEnd("SoftwareDownloadManage");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets firstLoad load the data again the next time this instance creates its view.
        frist = true;
    }

    /**
     * Posts message 1 first, then fetches both lists on a worker thread. Each result comes back as
     * message 3 or message 2.
     */
    public void startRefresh() {
        new Thread() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
                new DataGeterImpl().getDownloadedDatalist(getActivity(), null, new GetDataBackcall() {

                    @Override
                    public void errorBackcall(Object option) {
                    }

                    @Override
                    public void backcall(Object option) {
                        Message message = new Message();
                        message.what = 3;
                        message.obj = option;
                        handler.sendMessage(message);
                    }
                });
                // 用于获取正在下载列表的数据
                new DataGeterImpl().getDownProgressData(getActivity(), null, new GetDataBackcall() {

                    @Override
                    public void errorBackcall(Object option) {
                    }

                    @Override
                    public void backcall(Object option) {
                        Message message = new Message();
                        message.what = 2;
                        message.obj = option;
                        handler.sendMessage(message);
                    }
                });
            }
        }.start();

    }

    private void firstLoad() {
        // The sectioned adapter is a field, so this guard keeps sections from being added twice
        // when the view is created again. It also keeps the static adapters bound to this
        // instance's lists.
        if (!sectionsAdded) {
            sectionsAdded = true;
            // 正在下载
            downingAdapter = new DownLoadingAdapter(getActivity(), downingList);
            adapter.addSection("正在下载", downingAdapter);

            // 已经下载列表
            downed = new DownedAdapter(getActivity(), downedList);
            adapter.addSection("已下载", downed);
        }
        // Loads once until onDestroy resets frist.
        if (frist) {
            frist = false;

            new Thread() {
                @Override
                public void run() {

                    // Set on the worker thread and cleared when message 1 is handled.
                    isNext = true;
                    new DataGeterImpl().getDownloadedDatalist(getActivity(), null, new GetDataBackcall() {

                        @Override
                        public void errorBackcall(Object option) {
                        }

                        @Override
                        public void backcall(Object option) {
                            // Posted as message 3 so the list is replaced on the UI thread.
                            Message message = new Message();
                            message.what = 3;
                            message.obj = option;
                            handler.sendMessage(message);
                        }
                    });
                    // 用于获取正在下载列表的数据
                    new DataGeterImpl().getDownProgressData(getActivity(), null, new GetDataBackcall() {

                        @Override
                        public void errorBackcall(Object option) {
                        }

                        @Override
                        public void backcall(Object option) {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = option;
                            handler.sendMessage(message);

                        }
                    });
                    // Posted after both fetch calls return, so the list's adapter is set once both
                    // requests have been made.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }.start();
        }
    }

}
