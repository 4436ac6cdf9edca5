/*
 * Keeps a static registry, keyed by app id, of (list view, adapter) pairs that display that app,
 * and uses it to flip the app's row from download state to installing state. Callers register
 * pairs with putItem; setDownDoneView then posts a task in msg.obj to a handler on the main
 * looper. When the task's exec runs, it visits each still-alive list, finds the child tagged
 * "DownloadBox" plus the app id, hides the download button and progress and shows the install and
 * installing buttons. init must run before setDownDoneView, since the handler field starts null.
 */
package com.rensavik.androidbox.adapter;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.gametools.MessageHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GamelistDownloadObjMap {

    /**
     * Lists only grow; no method here removes an entry, and items whose references have been
     * cleared are skipped when the task runs.
     */
    private static Map<Integer, List<Item>> map = new HashMap<Integer, List<Item>>();
    private static MessageHandler handler;

    public static class Item {
        /**
         * Weak references keep the registry from holding views and adapters alive; get() returns
         * null once they are collected.
         */
        private final WeakReference<ViewGroup> view;
        private final WeakReference<BaseAdapter> adapter;

        /**
         * An ArrayAdapter is accepted and stored as a BaseAdapter, which it extends.
         */
        public Item(ViewGroup view, ArrayAdapter adapter) {
            this.view = new WeakReference<ViewGroup>(view);
            this.adapter = new WeakReference<BaseAdapter>(adapter);
        }

        public ViewGroup getView() {
            return view.get();
        }

        public BaseAdapter getAdapter() {
            return adapter.get();
        }

    }

    //放对象到map中
    public static void putItem(int appId, ViewGroup view, ArrayAdapter adapter) {
        try {
            // The first registration for an app id creates its list; registering the same pair
            // again adds a second Item, so exec visits that view twice.
            if (!map.containsKey(appId)) {
                List<Item> itemList = new ArrayList<Item>();
                map.put(appId, itemList);
            }
            map.get(appId).add(new Item(view, adapter));
        } catch (Exception e) {
        }
    }

    public static void setDownDoneView(int appId) {
        //执行切换View
        try {
            if (map.containsKey(appId)) {
                Message msg = new Message();
                msg.obj = new MessageHandler.HandlerMission() {
                    // The field shadows the method parameter, so exec reads the value stored
                    // through setAppId; setAppId returns this so the task is built and configured
                    // in one expression.
                    private int appId;

                    public MessageHandler.HandlerMission setAppId(int appId) {
                        this.appId = appId;
                        return this;
                    }

                    @Override
                    public void exec() {
                        // The list is read when exec runs, so items added after posting are
                        // included.
                        List<Item> itemList = map.get(this.appId);
                        for (Item item : itemList) {
                            BaseAdapter adapter = item.getAdapter();
                            View listview = item.getView();
                            if (adapter != null && listview != null) {
                                // For app id 42 the tag searched is "DownloadBox42";
                                // findViewWithTag returns null if no row in the list currently
                                // carries it, and that list is then skipped.
                                View downloadBox = listview.findViewWithTag("DownloadBox" + appId);
                                if (downloadBox != null) {
                                    downloadBox.findViewById(R.id.online_game_download_btn).setVisibility(View.GONE);
                                    downloadBox.findViewById(R.id.online_game_install_btn).setVisibility(View.VISIBLE);
                                    //隐藏进度条 和显示安装中的字样
                                    downloadBox.findViewById(R.id.downloading_progress).setVisibility(View.GONE);
                                    downloadBox.findViewById(R.id.online_game_anzhuangzhong_btn).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }.setAppId(appId);
                // If init was never called, handler is null here; the resulting
                // NullPointerException is caught below and the update is dropped.
                handler.sendMessage(msg);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each call replaces the handler with a new one bound to the main looper.
     */
    public static synchronized void init() {
        handler = new MessageHandler(Looper.getMainLooper());
    }
}
