/*
 * Binds a list of AppListItemData to grid cells that show an icon, a name and one of several
 * download-state views, and wires each cell's buttons to DownloadMessionManager. getView first
 * picks the visible views synchronously from the item's cached state number. It then starts an
 * InstallStateThread that reads the installed package and the download records off the main
 * thread, and posts HandlerMission objects through messageHandler to correct the views and the
 * item's state. Every asynchronous view update checks that the cell's download box still carries
 * the tag "DownloadBox" plus the item id, because convertView reuse can rebind a cell to another
 * item before the update runs. The click handlers start or stop downloads on new threads and route
 * the StateListen callbacks back through the same handler, and the item state these missions write
 * is what the next getView reads.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.MyGridview;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Adapter over AppListItemData whose rows are inflated from R.layout.bestgeme. It must be built
 * with an Activity, since getView and the item click listener cast getContext() back to Activity.
 */
public class MygridViewadapter extends ArrayAdapter<AppListItemData> {
    /**
     * Grid the adapter belongs to. It is used both to install the item click listener and to find
     * the visible cell for an item by its "DownloadBox" tag when a callback needs the current row.
     */
    private final MyGridview gridView;

    /**
     * Download record store; InstallStateThread reads an item's downloaded record and its mission
     * record from it.
     */
    final DownFileDao downFileService;
    /**
     * Worker threads and download callbacks send Message objects whose obj is a HandlerMission
     * through this handler, so the view changes in those missions are handled on the main thread.
     */
    final MessageHandler messageHandler;

    private final RequestQueue requestQueue;
    /**
     * One ImageLoader per adapter, over the application-wide request queue, with a BitmapCache for
     * decoded icons. It is used only on platforms above HONEYCOMB_MR2.
     */
    private final ImageLoader imageLoader;
    private final PendingImages pendingImages = new PendingImages();
    /**
     * Static preference file read when the class is loaded, so MainApplication.gApp must already
     * be set by then. Its "install" entry chooses between ApkUtil.install and
     * PackageUtils.installSilent in the install click handler.
     */
    public static SharedPreferences sp = MainApplication.gApp.getSharedPreferences("phoneassist",Context.MODE_PRIVATE);

    /**
     * Overwritten on every getView call and read only within that call.
     */
    private ImageView imageView;
    /**
     * Item of the most recent getView call. The next call overwrites it, so listeners and
     * InstallStateThread copy the item into their own fields through setInputData or setData
     * instead of reading this field later.
     */
    AppListItemData appListItemData;

    /**
     * The list passed in becomes the adapter's backing data. Resource id 0 is given to the
     * superclass because getView inflates its own layout.
     */
    public MygridViewadapter(Activity activity,List<AppListItemData> AppListItemDataList, MyGridview gridView) {
        super(activity, 0, AppListItemDataList);
        this.gridView = gridView;

        this.downFileService = DownFileDao.getInstance(activity);
        // Passing the main looper explicitly makes the handler deliver on the main thread
        // whichever thread constructs the adapter.
        this.messageHandler =new MessageHandler(Looper.getMainLooper());
        this.requestQueue = MainApplication.queue;
        this.imageLoader = new ImageLoader(requestQueue, new BitmapCache());

        // The adapter installs the grid's item click listener in its constructor. Any listener set
        // on gridView earlier is replaced.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions whose id is -1 are ignored; any other position is looked up with
                // getItem and opened in MainAppDetail with the item's fields as extras.
                if (id != -1) {
                    AppListItemData appListItemData = getItem(position);
                    Intent intent = new Intent(getContext(), MainAppDetail.class);
                    Bundle bundle = new Bundle();
                    // Whatever reads these extras has to use these exact keys, including the
                    // spelling of "verionCode" and the short keys "zq", "zt" and "ka".
                    bundle.putInt("id", appListItemData.getId());
                    bundle.putInt("did", appListItemData.getDid());
                    bundle.putString("zq", appListItemData.getZq());
                    bundle.putString("name", appListItemData.getName());
                    bundle.putString("imageUrl", appListItemData.getImageUrl());
                    bundle.putFloat("size", appListItemData.getSize());
                    bundle.putString("token", appListItemData.getToken());
                    bundle.putInt("grade", appListItemData.getGrade());
                    bundle.putString("version", appListItemData.getVersion());
                    bundle.putInt("classId", appListItemData.getClassId());
                    bundle.putString("packageName", appListItemData.getPackageName());
                    bundle.putInt("verionCode", appListItemData.getVerionCode());
                    bundle.putInt("state", appListItemData.getState());
                    bundle.putBoolean("zt",appListItemData.getZT());
                    bundle.putBoolean("ka",appListItemData.getKA());
                    bundle.putString("type",appListItemData.getTypename());
                    intent.putExtras(bundle);
                    ((Activity)getContext()).startActivity(intent);
                }
            }
        });

    }

    public View getView(int position, View convertView, ViewGroup parent) {

        appListItemData = getItem(position);
        // The cast holds because the constructor passed an Activity to the superclass as the
        // context.
        final Activity activity = (Activity) getContext();
        View rowView = convertView;
        final ViewCache viewCache;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // ViewCache is stored as the row tag for later reuse.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.bestgeme, null);

            // Each getter below is called once right after the ViewCache is built; the returned
            // views are not used here.
            viewCache = new ViewCache(rowView);
            rowView.setTag(viewCache);
            viewCache.getNameTextView();
            viewCache.getDownloadInstallView();
            viewCache.getDownloadBtn();
            viewCache.getDowningView();
            viewCache.getUpdateBtn();
            viewCache.getInstalledView();
            viewCache.getAnzhuangzhong();
            viewCache.getDownloadInstallView();
            viewCache.getIcoImgView();
            viewCache.getGiftHintView();
            viewCache.getWaiting();
        } else {
            // A recycled row still holds the ViewCache of the item it showed before, so every
            // listener and visibility below is set again for the current item.
            viewCache = (ViewCache) rowView.getTag();
        }
        String imageUrl= appListItemData.getImageUrl();

            imageView = viewCache.getIcoImgView();
        // Above HONEYCOMB_MR2 the Volley ImageLoader is used through pendingImages; on older
        // versions a new ShutterbugManager is created for each bind. In both paths a null URL
        // shows default_image directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (imageUrl != null) {
                // default_image serves both as the placeholder while loading and as the image on
                // error.
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.default_image, R.drawable.default_image);
                pendingImages.load(imageLoader, imageUrl, imageView, listener);
            } else {
                imageView.setImageResource(R.drawable.default_image);
            }
        } else {
            if (imageUrl != null) {
                ShutterbugManager shutter = new ShutterbugManager(activity);
                shutter.downloadCollect(imageUrl, imageView);
            } else {
                imageView.setImageResource(R.drawable.default_image);
            }

        }

        viewCache.getNameTextView().setText(appListItemData.getName());
        // The tag "DownloadBox" plus the item id, e.g. "DownloadBox12" for id 12, is the key every
        // later callback uses. gridView.findViewWithTag finds the cell currently showing that
        // item, and comparing it with viewCache's box tag tells whether this cell has since been
        // rebound to another item.
        viewCache.getDownloadBox().setTag("DownloadBox"+appListItemData.getId());
        viewCache.getDownloadBtn().setOnClickListener(new View.OnClickListener() {
            // Holds the item given at bind time. setInputData returns the listener itself, so it
            // can be filled and passed to setOnClickListener in one expression.
            private AppListItemData appData;
            public View.OnClickListener  setInputData(AppListItemData appData){
                this.appData = appData;
                return this;
            }
            @Override
            public void onClick(View v) {
                LogUtil.debug("DownloadBtn click");

                gridView.findViewWithTag("DownloadBox"+appData.getId());
                // Without a connection only a short toast is shown and no download thread starts.
                if (NetTool.isConnecting(activity)) {
                    // startNewDownloadMession and the statistics call run on a new thread, not on
                    // the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            // The StateListen callback may run on the manager's thread, so it only
                            // builds a HandlerMission and sends it; the view lookups happen in
                            // exec.
                            DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen(){
                                @Override
                                public void state(final String option) {
                                    // The option is final so the mission can read it when the
                                    // handler runs it later.
                                    Message msg = new Message();
                                    msg.obj = new MessageHandler.HandlerMission() {
                                        @Override
                                        public void exec() {
                                            // Looked up again at exec time. It is null when no
                                            // visible cell carries this item's tag, and then
                                            // nothing changes.
                                            View downloadBox = gridView.findViewWithTag("DownloadBox"+appData.getId());
                                            if(downloadBox!=null){
                                                // An option equal to "等待中" shows the wait view,
                                                // hides download_btn_xiazai and sets state 99, which
                                                // getView maps to the waiting view on the next bind.
                                                // Any other option shows a long toast and resets the
                                                // cell to the download button.
                                                if (option.equals("等待中")) {
                                                    downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                                                    downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
                                                    appData.setState(99);
                                                } else {
                                                        Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
                                                        // The reset is applied only if viewCache's box still
                                                        // carries this item's tag; a cell rebound to another
                                                        // item keeps its views.
                                                        if (("DownloadBox"+appData.getId()).equals(viewCache.getDownloadBox().getTag())) {
                                                        viewCache.getDownloadBtn().setVisibility(View.VISIBLE);         //下载游戏按钮
                                                        viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                                        viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
                                                        viewCache.getUpdateBtn().setVisibility(View.GONE);
                                                        viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                                        viewCache.getInstalledView().setVisibility(View.GONE);
                                                        viewCache.getzantingView().setVisibility(View.GONE);
                                                        viewCache.getWaiting().setVisibility(View.GONE);
                                                        }
                                                    }
                                            }
                                        }
                                    };
                                    // Sending from this callback thread is what moves the mission
                                    // onto the main looper.
                                    messageHandler.sendMessage(msg);
                                }
                            });
                            // Called after startNewDownloadMession returns, with the item id as a
                            // string and the item's token.
                            GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());
                        }
                    }.start();
                } else {
                    Toast.makeText(getContext(), "网络连接已经断开", Toast.LENGTH_SHORT).show();
                }
                // Runs on the main thread right after the thread is started, without waiting for
                // it, so the grid rebinds its cells from the states as they are at that moment.
                notifyDataSetChanged();
            }
        }.setInputData(appListItemData));

        // Clicking the progress view hides downloading_progress and shows download_btn_zanting in
        // the item's visible cell, then stops the mission for the item id on a new thread.
        viewCache.getDowningView().setOnClickListener(new View.OnClickListener(){
            private AppListItemData appData;
            public View.OnClickListener  setInputData(AppListItemData appData){
                this.appData = appData;
                return  this;
            }
            @Override

            public void onClick(View v) {
                // The cell is looked up by tag from the grid rather than taken from viewCache, so
                // the click acts on whichever cell shows this item at click time.
                View downloadBox = gridView.findViewWithTag("DownloadBox"+appData.getId());
                downloadBox.findViewById(R.id.downloading_progress).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.VISIBLE);
                new Thread(){
                    @Override
                    public void run() {
                        DownloadMessionManager.stopDownMisson(appData.getId());
                    }
                }.start();
            }
        }.setInputData(appListItemData));
        // Clicking the update button hides download_btn_gengxin and starts a download mission, as
        // the download button does. When the mission is not queued as waiting, the cell is reset
        // with the update button visible instead of the download button.
        viewCache.getUpdateBtn().setOnClickListener(new View.OnClickListener() {
            private AppListItemData appData;
            public View.OnClickListener setInputData(AppListItemData appData) {
                this.appData = appData;
                return this;
            }


            @Override
            public void onClick(View v) {
                LogUtil.debug("DownloadBtn click");
                // Called with the captured item before the mission thread starts.
                initCustomProgress(viewCache, appData, activity);
                View downloadBox = gridView.findViewWithTag("DownloadBox"+appData.getId());
                downloadBox.findViewById(R.id.download_btn_gengxin).setVisibility(View.GONE);
                new Thread() {
                    @Override
                    public void run() {
                        DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen(){
                            @Override
                            public void state(final String option) {

                                Message msg = new Message();
                                msg.obj = new MessageHandler.HandlerMission() {
                                    @Override
                                    public void exec() {
                                        View downloadBox = gridView.findViewWithTag("DownloadBox"+appData.getId());
                                        // The waiting case sets state 99 even when the item's cell
                                        // is not visible, so the next bind shows the waiting view;
                                        // only the view changes depend on a non-null downloadBox.
                                        if (option.equals("等待中")) {
                                            if (downloadBox != null) {
                                                downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
                                                downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                                            }
                                            appData.setState(99);
                                        } else {
                                            Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
                                            // Returns early when the cell has been rebound to a
                                            // different item, after the toast has already been
                                            // shown.
                                            if (!("DownloadBox"+appData.getId()).equals(viewCache.getDownloadBox().getTag())) return;
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                            viewCache.getDowningView().setVisibility(View.GONE);   //下载进度条
                                            viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getInstalledView().setVisibility(View.GONE);
                                            viewCache.getzantingView().setVisibility(View.GONE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                        }
                                    }
                                };
                                messageHandler.sendMessage(msg);
                            }

                        });
                        GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());
                    }
                }.start();
            }
        }.setInputData(appListItemData));
        // Clicking the zanting view swaps it for download_btn_wait at once and restarts the
        // mission. If the manager reports anything but "等待中", the cell goes back to showing only
        // the zanting view.
        viewCache.getzantingView().setOnClickListener( new View.OnClickListener() {
            private AppListItemData appData;
            public View.OnClickListener setInputData(AppListItemData appData) {
                this.appData = appData;
                return this;
            }
            @Override
            public void onClick(View v) {
                View downloadBox = gridView.findViewWithTag("DownloadBox"+appData.getId());
                downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen() {
                            @Override
                            public void state(final String option) {

                                Message msg = new Message();
                                msg.obj = new MessageHandler.HandlerMission() {
                                    @Override
                                    public void exec() {
                                        View downloadBox = gridView.findViewWithTag("DownloadBox"+appData.getId());
                                        if (option.equals("等待中")) {
                                            if (downloadBox != null) {
                                                downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
                                                downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                                            }
                                            appData.setState(99);
                                        } else {
                                            Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
                                            // This callback checks the tag before touching any
                                            // state view and returns early otherwise.
                                            if (!("DownloadBox"+appData.getId()).equals(viewCache.getDownloadBox().getTag())) return;
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                            viewCache.getDowningView().setVisibility(View.GONE);   //下载进度条
                                            viewCache.getUpdateBtn().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getInstalledView().setVisibility(View.GONE);
                                            viewCache.getzantingView().setVisibility(View.VISIBLE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                        }
                                    }
                                };
                                messageHandler.sendMessage(msg);
                            }
                        });
                        GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());
                    }
                }.start();
            }
        }.setInputData(appListItemData));
        // Launches the item's package through ApkUtil.runApp on a new thread.
        viewCache.getStartBtn().setOnClickListener(new View.OnClickListener() {
            private AppListItemData appData;
            public View.OnClickListener  setInputData(AppListItemData appData){
                this.appData = appData;
                return this;
            }
            @Override
            public void onClick(View v) {
                LogUtil.debug("Start Btn click");
                new Thread() {
                    @Override
                    public void run() {
                        ApkUtil.runApp(appData.getPackageName());
                    }
                }.start();

            }

        }.setInputData(appListItemData));

        // Hides all eight state views first, so each branch below only has to make its own view
        // visible. Without this, a recycled cell would keep the views of its earlier item.
        viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
        viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
        viewCache.getUpdateBtn().setVisibility(View.GONE);
        viewCache.getInstalledView().setVisibility(View.GONE);
        viewCache.getzantingView().setVisibility(View.GONE);
        viewCache.getAnzhuangzhong().setVisibility(View.GONE);
        viewCache.getDowningView().setVisibility(android.view.View.GONE);
        viewCache.getWaiting().setVisibility(View.GONE);
        // Read back from the box that was tagged for this item earlier in this call.
        String tag = (String)viewCache.getDownloadBox().getTag();

        if(tag.equals("DownloadBox"+appListItemData.getId())){
            // With a package name, the cached state picks the view. Example: an installed item
            // with state 0 shows the installed view, state 2 shows the zanting view, and state 0
            // for an app that is not installed matches no branch and shows the download button.
            if(appListItemData.getPackageName()!=null){
                PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getContext(), appListItemData.getPackageName());
                // The installed check applies only with state 0, so an installed app with state 6
                // still reaches the state 6 branch and shows the update button.
                if(appPackInfo!=null&&appListItemData.getState() == 0){
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.VISIBLE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                } else if(appListItemData.getState() == 7) {
                    viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                } else if (appListItemData.getState() == 6) {
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                } else if(appListItemData.getState() == 4){

                    viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);

                } else if(appListItemData.getState() == 2){
                    viewCache.getzantingView().setVisibility(View.VISIBLE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                }else if (appListItemData.getState() == 1){
                    Map<Integer, FileDownloader> fileDownloaderMap =  DownloadMessionManager.fileDownloaderMap;
                    // The process value is cast to int, so 42.9 sets progress 42.
                    viewCache.getDowningView().setProgress((int)appListItemData.getProcess());
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    // State 1 shows progress only once the FileDownloader registered for the item
                    // id has downloaded something. Example: a downloader with downloadSize 0, or
                    // no downloader at all, shows the waiting view instead of the progress bar.
                    if(fileDownloaderMap.get(appListItemData.getId())!=null){
                        if(fileDownloaderMap.get(appListItemData.getId()).downloadSize!=0){
                            viewCache.getDowningView().setVisibility(View.VISIBLE);
                            viewCache.getWaiting().setVisibility(View.GONE);
                        }else{
                            viewCache.getDowningView().setVisibility(View.GONE);
                            viewCache.getWaiting().setVisibility(View.VISIBLE);
                        }
                    }else{
                        viewCache.getDowningView().setVisibility(View.GONE);
                        viewCache.getWaiting().setVisibility(View.VISIBLE);
                    }
                }else if(appListItemData.getState() ==16){
                    viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                    viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                    viewCache.getDowningView().setVisibility(View.GONE);   //下载进度条
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                 } else if (appListItemData.getState() == 16) {
                viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                viewCache.getDowningView().setVisibility(View.GONE);   //下载进度条
                viewCache.getUpdateBtn().setVisibility(View.GONE);
                viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                viewCache.getInstalledView().setVisibility(View.GONE);
                viewCache.getzantingView().setVisibility(View.GONE);
                viewCache.getWaiting().setVisibility(View.GONE);
            } else if (appListItemData.getState() == 99){
                    viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                    viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                    viewCache.getDowningView().setVisibility(View.GONE);   //下载进度条
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.VISIBLE);
                } else {
                    viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                }
            }else{
                viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
                viewCache.getUpdateBtn().setVisibility(View.GONE);
                viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                viewCache.getInstalledView().setVisibility(View.GONE);
                viewCache.getzantingView().setVisibility(View.GONE);
                viewCache.getWaiting().setVisibility(View.GONE);
            }

        }else{
            viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
            viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
            viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
            viewCache.getUpdateBtn().setVisibility(View.GONE);
            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
            viewCache.getInstalledView().setVisibility(View.GONE);
            viewCache.getzantingView().setVisibility(View.GONE);
            viewCache.getWaiting().setVisibility(View.GONE);
        }

        //判断应用是否已经安装
        class InstallStateThread extends Thread{
            AppListItemData appData;
            ViewCache viewCache;
            ArrayAdapter<AppListItemData> adapter;
            /**
             * The item, the row's ViewCache and the adapter are stored before start, so the thread
             * keeps working with the item and cell of this bind even after getView runs again.
             */
            public Thread setData(AppListItemData appData,ViewCache viewCache,ArrayAdapter<AppListItemData>adapter){
                this.appData = appData;
                this.viewCache = viewCache;
                this.adapter = adapter;
                return this;
            }
            /**
             * Runs the package and record lookups off the main thread, then posts HandlerMission
             * messages. The branch follows the installed versionCode against the item's
             * verionCode: lower leads to the update flows, equal or higher to the installed view,
             * and no package to the download flows.
             */
            public void run(){
                // THREAD_PRIORITY_DISPLAY runs this worker above default priority, since its
                // results feed visible cells.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                // A null result means the package is not installed.
                final PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getContext(), appData.getPackageName());
                // Both records are read on every bind; in the branches below the downloaded record
                // takes precedence over the mission record.
                final AppData donefile = downFileService.getDownloadedData(appData.getId());
                final DownMissonData  downMissonData = downFileService.getDownMissonData(appData.getId());
                // Example: installed versionCode 5 and item verionCode 7 take this branch, while 7
                // against 7 takes the installed branch below.
                if (appPackInfo != null && appPackInfo.versionCode < appData.getVerionCode()) {


                    // A downloaded record for an outdated install shows Anzhuangzhong with state 7
                    // when the record's state is 3, and otherwise shows the install view with
                    // state 4.
                    if(donefile != null){
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox().getTag();
                                if(tag.equals("DownloadBox"+appData.getId())){
                                    if(donefile.getState()==3){
                                        appData.setState(7);
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                        viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
                                        viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
                                    }else{
                                        appData.setState(4);
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                        viewCache.getDownloadInstallView().setVisibility(View.VISIBLE); //下载完成，安装广告背景
                                        viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
                                    }
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }else if(downMissonData!=null){
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox().getTag();
                                if(tag.equals("DownloadBox"+appData.getId())) {
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                                    // The mission state is copied to the item first; the branches
                                    // below may overwrite it with 99 or 1.
                                    appData.setState(downMissonData.getState());
                                    if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
                                        viewCache.getzantingView().setVisibility(android.view.View.VISIBLE);
                                        viewCache.getDowningView().setVisibility(android.view.View.GONE);
                                        viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                    } else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
                                        // A WAITING record without a registered downloader keeps
                                        // the WAITING state value and shows the zanting view.
                                        if (DownloadMessionManager.fileDownloaderMap.get(appData.getId()) != null) {
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);  // 下载游戏按钮
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getWaiting().setVisibility(android.view.View.VISIBLE);
                                            appData.setState(99);
                                        } else {
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);  // 下载游戏按钮
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                            viewCache.getzantingView().setVisibility(android.view.View.VISIBLE);
                                        }
                                    } else {
                                        viewCache.getzantingView().setVisibility(android.view.View.GONE);
                                        // The downloader is looked up here by the record's app id,
                                        // while the WAITING branch above looks it up by the item
                                        // id.
                                        if (DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()) != null) {
                                            if (DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize > 0) {
                                                viewCache.getDowningView().setVisibility(android.view.View.VISIBLE);
                                                viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                            } else {

                                                viewCache.getWaiting().setVisibility(android.view.View.VISIBLE);
                                                viewCache.getDowningView().setVisibility(android.view.View.GONE);
                                            }
                                        } else {

                                            viewCache.getWaiting().setVisibility(android.view.View.VISIBLE);
                                            viewCache.getDowningView().setVisibility(android.view.View.GONE);
                                        }
                                        initCustomProgress(viewCache, appData, activity);
                                        appData.setState(1);
                                    }
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }else{//显示未下载更新界面
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox().getTag();
                                if(tag.equals("DownloadBox"+appData.getId())) {

                                    appData.setState(6);
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                    viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
                                    viewCache.getzantingView().setVisibility(android.view.View.GONE);
                                    viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }
                } else if (appPackInfo != null && appPackInfo.versionCode >= appData.getVerionCode()) {//显示已安装
                    Message msg = new Message();
                    msg.obj = new MessageHandler.HandlerMission() {
                        @Override
                        public void exec() {
                            if(donefile!=null){
                                DownFileDao df = DownFileDao.getInstance(activity);
                                df.updateDownloadedState(appData.getPackageName());
                            }
                            String tag = (String) viewCache.getDownloadBox().getTag();
                            if(tag.equals("DownloadBox"+appData.getId())) {
                                viewCache.getDownloadBtn().setVisibility(View.GONE); // 下载游戏按钮
                                viewCache.getInstalledView().setVisibility(View.VISIBLE);
                                viewCache.getzantingView().setVisibility(View.GONE);
                                viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                viewCache.getDowningView().setVisibility(View.GONE);
                                viewCache.getUpdateBtn().setVisibility(View.GONE);
                                viewCache.getzantingView().setVisibility(View.GONE);
                            }
                        }
                    };
                    messageHandler.sendMessage(msg);
                } else if (appPackInfo == null) {//未安装
                    if(donefile!=null) {
                        File tmpPath = new File(donefile.getApkPath());
                        // A record whose apk file is gone is deleted, the item state is reset to 0
                        // on this worker thread, and the mission shows the download button.
                        // Returning here skips the install listener below.
                        if (!tmpPath.exists()) {
                            DownFileDao df = DownFileDao.getInstance(activity);
                            df.deleteDownInstall(appData.getId());
                            appData.setState(0);

                            Message msg = new Message();
                            msg.obj = new MessageHandler.HandlerMission() {
                                @Override
                                public void exec() {
                                    String tag = (String) viewCache.getDownloadBox().getTag();
                                    if(tag.equals("DownloadBox"+appData.getId())) {
                                        viewCache.getDownloadBtn().setVisibility(View.VISIBLE);         //下载游戏按钮
                                        viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                        viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
                                        viewCache.getUpdateBtn().setVisibility(View.GONE);
                                        viewCache.getInstalledView().setVisibility(View.GONE);
                                        viewCache.getzantingView().setVisibility(View.GONE);
                                        viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                        viewCache.getWaiting().setVisibility(View.GONE);
                                    }
                                }
                            };
                            messageHandler.sendMessage(msg);
                            return;
                        }

                        // Posted when a downloaded record exists and its apk file is present. Its view choice comes from
                        // the record's state: 3 gives Anzhuangzhong (state 7), 16 gives no view
                        // (state 16), and anything else gives DownloadInstallView (state 4).
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox().getTag();
                                if(tag.equals("DownloadBox"+appData.getId())) {

                                    if(donefile.getState()==3){
                                        appData.setState(7);
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                        viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                        viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
                                        viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                    }else if(donefile.getState() == 16){
                                        appData.setState(16);
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                        viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                        viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                        viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                    }else{
                                        appData.setState(4);
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);         //下载游戏按钮
                                        viewCache.getDownloadInstallView().setVisibility(View.VISIBLE); //下载完成，安装广告背景
                                        viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                    }
                                }

                            }
                        };
                        messageHandler.sendMessage(msg);

                        // Sent as a separate mission after the view update. It replaces the click
                        // listener of this ViewCache's DownloadInstallView with one bound to the
                        // record's apk path, without a tag check.
                        Message installClickMsg = new Message();
                        installClickMsg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                viewCache.getDownloadInstallView().setOnClickListener(new View.OnClickListener() {
                                    String apkPath;
                                    // The apk path is read and logged when the mission runs, and
                                    // the listener keeps that string for every later click.
                                    public View.OnClickListener setData(String apkPath) {
                                        LogUtil.debug("apkPath: " + apkPath);
                                        this.apkPath = apkPath;
                                        return this;
                                    }
                                    @Override
                                    public void onClick(View v) {
                                        // The file is checked again at click time because it can
                                        // be removed after the cell was bound. A missing file
                                        // deletes the record, resets state 0 and restores the
                                        // download button, as the bind-time check does.
                                        File tmpPath = new File(apkPath);

                                        if (!tmpPath.exists()) {
                                            DownFileDao df = DownFileDao.getInstance(activity);
                                            df.deleteDownInstall(appData.getId());
                                            appData.setState(0);
                                            Message msg = new Message();
                                            msg.obj = new MessageHandler.HandlerMission() {
                                                @Override
                                                public void exec() {
                                                    String tag = (String) viewCache.getDownloadBox().getTag();
                                                    if(tag.equals("DownloadBox"+appData.getId())) {
                                                        viewCache.getDownloadBtn().setVisibility(View.VISIBLE);         //下载游戏按钮
                                                        viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                                        viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
                                                        viewCache.getUpdateBtn().setVisibility(View.GONE);
                                                        viewCache.getInstalledView().setVisibility(View.GONE);
                                                        viewCache.getzantingView().setVisibility(View.GONE);
                                                        viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                                        viewCache.getWaiting().setVisibility(View.GONE);
                                                    }
                                                }
                                            };
                                            messageHandler.sendMessage(msg);
                                            return;
                                        }

                                        // "mounted" is the value of Environment.MEDIA_MOUNTED.
                                        // With external storage mounted, a missing or empty
                                        // "install" preference leads to PackageUtils.installSilent
                                        // on a new thread, and any other value leads to
                                        // ApkUtil.install. Without mounted storage,
                                        // ApkUtil.install is used.
                                        if (Environment.getExternalStorageState().equals("mounted")){
                                            if(!sp.getString("install","").equals("")){
                                                ApkUtil.install(apkPath);
                                            }else{
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Receives the adapter, together with the
                                                        // item's package name and its downloaded record.
                                                        PackageUtils.installSilent(MainApplication.gApp, apkPath,appData.getPackageName(),donefile,adapter,null);
                                                    }
                                                }).start();
                                            }
                                        }else{
                                            ApkUtil.install(apkPath);
                                        }

                                    }
                                }.setData(donefile.getApkPath()));
                            }
                        };
                        messageHandler.sendMessage(installClickMsg);
                    } else if(downMissonData!=null){
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox().getTag();
                                if(tag.equals("DownloadBox"+appData.getId())) {
                                    appData.setState(downMissonData.getState());
                                    if(downMissonData.getState()==DataTypeMap.DownMissionState.PAUSE){
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);  // 下载游戏按钮
                                        viewCache.getzantingView().setVisibility(android.view.View.VISIBLE);
                                        viewCache.getDowningView().setVisibility(android.view.View.GONE);
                                        viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                    }else if(downMissonData.getState() == DataTypeMap.DownMissionState.WAITING){
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);  // 下载游戏按钮
                                        viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                        viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                        viewCache.getWaiting().setVisibility(android.view.View.VISIBLE);
                                    }else{
                                        viewCache.getzantingView().setVisibility(android.view.View.GONE);
                                        if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId())!=null){
                                            if(DownloadMessionManager.fileDownloaderMap.get(downMissonData.getAppId()).downloadSize>0){
                                                viewCache.getDowningView().setVisibility(android.view.View.VISIBLE);
                                                viewCache.getWaiting().setVisibility(android.view.View.GONE);
                                            }else{
                                                viewCache.getWaiting().setVisibility(android.view.View.VISIBLE);
                                                viewCache.getDowningView().setVisibility(android.view.View.GONE);
                                            }
                                        }else{
                                            viewCache.getWaiting().setVisibility(android.view.View.VISIBLE);
                                            viewCache.getDowningView().setVisibility(android.view.View.GONE);
                                        }
                                        initCustomProgress(viewCache, appData, activity);
                                        appData.setState(1);
                                    }
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }else{
                        // Sets state 0 before the tag check, so the item is reset even when its
                        // cell now shows another item.
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                appData.setState(0);
                                String tag = (String) viewCache.getDownloadBox().getTag();
                                if(tag.equals("DownloadBox"+appData.getId())) {
                                    viewCache.getDownloadBtn().setVisibility(View.VISIBLE);         //下载游戏按钮
                                    viewCache.getDownloadInstallView().setVisibility(View.GONE); //下载完成，安装广告背景
                                    viewCache.getDowningView().setVisibility(android.view.View.GONE);   //下载进度条
                                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                                    viewCache.getInstalledView().setVisibility(View.GONE);
                                    viewCache.getzantingView().setVisibility(View.GONE);
                                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                    viewCache.getWaiting().setVisibility(View.GONE);
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }
                }

            }
        }
        // One thread is started per bind, so each rebind during scrolling starts a new lookup. For
        // a rebound cell, the tag checks skip its view changes, while its state writes still apply
        // to its own item.
        InstallStateThread installStateThread = new InstallStateThread();
        installStateThread.setData(appListItemData,viewCache,this);
        installStateThread.start();

        // Passes the item id, the grid and this adapter to DownloadObjMap.putItem on every bind,
        // after the thread has started.
        DownloadObjMap.putItem(appListItemData.getId(), gridView, this);

        // Returns the bound row at once; the view changes from InstallStateThread arrive later
        // through messageHandler.
        return rowView;
    }

    final void initCustomProgress(ViewCache viewCache, AppListItemData appListItemData,Context context){
    }
}
