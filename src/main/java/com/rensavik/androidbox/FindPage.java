/*
 * Shows the user's login summary (avatar, name and points) and a set of tiles for daily check-in,
 * download management, the points card and uninstalling, plus a badge that counts download
 * records. onCreate reads the login state from the "phoneassist" SharedPreferences and binds views
 * and click handlers. onResume reads those preferences again, redraws the login area, then
 * recounts downloads and app updates. Network and package work runs on worker threads. Each result
 * is wrapped in a MessageHandler.HandlerMission, carried as Message.obj and sent to
 * messageHandler, which is built on the main Looper. The update results live in the static lists
 * rowDataList and ignoreDataList, which are rebuilt only while holding the FindPage.class lock.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.UpdateAppListItemData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.usermanager.UserInfoPage;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.usermanager.UserRegistPage;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能说明：绿色錾子活动页面
 */
public class FindPage extends Activity
{

    private LinearLayout mFindGPRS,mClean;
    private LinearLayout mDownload, mQianDao, mMyGift,
            mUninstall, mAppupdate, mFacesend, mUpdatetools, mBower;
    public static BadgeView mUpdatesize;
    /**
     * Badge on the download tile; onCreate hides it, and showDownloadNumBox shows it with the
     * count only when dnSize is above zero.
     */
    private BadgeView mDownloadsize;
    // 应用更新点点提示
    public static List<UpdateAppListItemData> rowDataList = new ArrayList<UpdateAppListItemData>();
    /**
     * Update entries whose package is on the DAO's ignore list; it is cleared and refilled, never
     * replaced, so any reference to this list stays the same object.
     */
    public static List<UpdateAppListItemData> ignoreDataList = new ArrayList<UpdateAppListItemData>();
    /**
     * Number of download records from the latest getDownProgressData callback; it is written on
     * the callback thread and read later inside the posted mission.
     */
    public static int dnSize = 0;
    /**
     * Shared Volley queue taken from MainApplication; initDownload adds its requests here.
     */
    private RequestQueue queue;
    private com.rensavik.androidbox.gametools.MessageHandler messageHandler;
    /**
     * Holds the login keys "uid" (-1 means logged out), "score" and "userName" in the
     * "phoneassist" file.
     */
    private SharedPreferences preferences;
    private ImageView mCode;
    public ImageView modeBtn;
    private ImageView userright;
    /**
     * Editor used by the check-in callback to store the new score; commit writes synchronously, so
     * the next onResume reads the stored value.
     */
    public SharedPreferences.Editor ed;
    /**
     * Snapshot taken in onCreate and read by initView and qiandao235; onResume and the check-in
     * handler read preferences again instead, so a login after creation only shows up there.
     */
    private int uid = -1;
    private String userName,money;
    private DownFileDao dao;
    private TextView tv_login,tv_reg,tv_userName,tv_userjf;
    public RelativeLayout rvlogin, rvnologin;
    /**
     * Counter that the update rebuild resets and fills; rsSize receives its final value.
     */
    public int upNum = 0;
    /**
     * Server list of updatable apps from the first query; on later resumes it is pruned in place,
     * so entries are never added back until a new query runs.
     */
    private List<AppListItemData> updateAppList;
    public int rsSize = 0;
    private DataGeterImpl dataGeter;
    private final String apkPageName="cn.seeddestiny.tools";
    /**
     * True until the first showUpdateNumBox call starts the server query; after that, calls only
     * reconcile updateAppList with the installed packages.
     */
    private boolean fristloading = true;
    public ImageView iv_usericon;

    /**
     * Initialisation order matters: preferences must be loaded before initView reads uid, userName
     * and money, and modeBtn must be bound before initView, because the logged-out branch decodes
     * its icon through modeBtn.getResources().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findmain);
        queue = MainApplication.queue;
        messageHandler = new com.rensavik.androidbox.gametools.MessageHandler(
                Looper.getMainLooper());
        // 获取登陆信息
        preferences = getSharedPreferences("phoneassist", MODE_PRIVATE);
        // -1 is the logged-out marker that every login check in this class compares against.
        uid = preferences.getInt("uid",-1);
        // The score is kept as a string with "0" as the default when the key is absent; an empty
        // stored string still passes through, which is why initView checks isEmpty.
        money=preferences.getString("score","0");
        userName=preferences.getString("userName","");
        ed = preferences.edit(); // 用ed.clear()可以清空所有的东西
        Log.e("test", "money:----------" + money);
        // 后初始化
        dao = DownFileDao.getInstance(this);
        dataGeter = new DataGeterImpl();
        // Reports the app start to the push SDK each time this activity is created.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

        mFindGPRS = null;

        mClean = null;//清理缓存（垃圾图标），隐藏

        mDownload = (LinearLayout) super.findViewById(R.id.rl_find_downloads);
        mQianDao = (LinearLayout) super.findViewById(R.id.rl_find_qiandao);//签到
        mMyGift = (LinearLayout) super.findViewById(R.id.rl_find_mygift);
        mUninstall = (LinearLayout) super.findViewById(R.id.rl_find_uninstall);

        mAppupdate = null;
        mFacesend = null;
        mUpdatetools = null;

        // 下载个数提醒点点
        mDownloadsize = (BadgeView) super.findViewById(R.id.icon_find_downloads);
        // Hidden until showDownloadNumBox reports more than zero records, so a count of zero never
        // shows an empty badge.
        mDownloadsize.setVisibility(View.GONE);
        mBower = null;

        //侧边栏按钮,
        modeBtn = (ImageView) findViewById(R.id.menu_cebianlan);
        modeBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Sends a broadcast with a custom action instead of opening a view directly;
                // whichever receiver is registered for that action reacts to it.
                sendBroadcast(new Intent().setAction("cn.gamedog.OPENLEFTMENU"));
            }
        });
        // initView must run first, because initListener attaches the shared listener to tv_login,
        // tv_reg and userright, which only initView binds.
        initView();//绿色錾子
        initListener();//绿色錾子监听
        //每日签到
        mQianDao.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Reads uid from preferences again rather than from the field, so a login finished
                // after onCreate allows check-in.
                if (preferences.getInt("uid", -1) != -1) {
                    // The request runs off the main thread; every UI change from its callback goes
                    // through messageHandler.
                    new Thread(){
                        public void run() {
                            //签到，记录用户活动
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String curDate = sdf.format(new Date()); // 当期日期
                            DataGeterImpl dataGeter = new DataGeterImpl();
                            // Every value is sent as a string: the current uid, acttype "1",
                            // updateflag "1" and today's date.
                            String params[][] = new String[][] { { "uid", String.valueOf(preferences.getInt("uid", -1)) },
                                    { "acttype", String.valueOf(1) }, { "updateflag", String.valueOf(1) },
                                    { "recorddate", curDate } };
                            dataGeter.getUserAct(params, new com.rensavik.androidbox.webinterface.GetDataBackcall()
                            {
                                @Override
                                public void errorBackcall(Object option) {
                                }

                                @Override
                                public void backcall(Object option) {
                                    // A non-null result is taken as the new points total, which is
                                    // shown and stored; a null result means the server refused,
                                    // shown as "already checked in today". errorBackcall is empty,
                                    // so a failed request changes nothing on screen.
                                    final String result = (String) option;
                                    if (result != null) {
                                        Message msg = Message.obtain();
                                        msg.obj = new MessageHandler.HandlerMission() {

                                            @Override
                                            public void exec() {
                                                tv_userjf.setText(result + "");
                                                // Stored under "score" so that onResume, which reads
                                                // this key, shows the same total later.
                                                ed.putString("score", result);
                                                ed.commit();
                                                Toast.makeText(FindPage.this,
                                                        "签到成功，已获得本日签到积分！" + result, Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        messageHandler.sendMessage(msg);
                                    } else {
                                        final Message msg = Message.obtain();
                                        msg.obj = new MessageHandler.HandlerMission() {
                                            @Override
                                            public void exec() {
                                                Toast.makeText(FindPage.this, "您今天已经签到了！",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        messageHandler.sendMessage(msg);
                                    }
                                }
                            }, FindPage.this);
                        };
                    }.start();

                } else {

                    // This branch already runs on the main thread from the click, but the toast
                    // still goes through the handler like the others.
                    final Message msg = Message.obtain();
                    msg.obj = new MessageHandler.HandlerMission()
                    {
                        @Override
                        public void exec()
                        {
                            Toast.makeText(FindPage.this,
                                    "请先登录，如未注册，请先注册!", Toast.LENGTH_SHORT).show();
                        }
                    };
                    messageHandler.sendMessage(msg);
                }
            }

        });
        // 下载管理
        mDownload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(FindPage.this, DownLoadActivity.class));
            }
        });

        mMyGift.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A logged-in user opens MyCardPage; anyone else is sent to the login page
                // instead.
                if (preferences.getInt("uid", -1) != -1)
                {
                    // 如果登陆了，就是跳转到我的积分
                    startActivity(new Intent(FindPage.this, MyCardPage.class));
                }
                else
                {
                    //没有登陆，直接跳转至登陆界面
                    startActivity(new Intent(FindPage.this, UserLoginPage.class));
                }
            }
        });

        mUninstall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(FindPage.this, UnstallActivity.class));
            }
        });

    }

    // 登录上面的布局
    private void initView()
    {
        // Chooses between the logged-in layout (rvlogin) and the logged-out one (rvnologin) using
        // the uid snapshot from onCreate, then fills in the name and points text.
        iv_usericon=(ImageView) findViewById(R.id.iv_find_usericon);
        userright=(ImageView) findViewById(R.id.userright);
        tv_userName=(TextView) findViewById(R.id.tv_find_username);
        tv_userjf=(TextView) findViewById(R.id.tv_find_userjf);
        // 添加登录后的布局
        rvlogin = (RelativeLayout) findViewById(R.id.rvlogin);

        // 添加未登录的布局，注册与登录的点击事件
        rvnologin = (RelativeLayout) findViewById(R.id.rvnologin);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_reg= (TextView) findViewById(R.id.tv_reg);
        Log.e("user", "uid:"+uid+"userName:"+userName+"money:"+money+(uid!=-1));
        if(uid!=-1){
            // Loads the avatar from the URL that NetAddress builds for this uid.
            ImageGetForHttp.showUserFace(iv_usericon, NetAddress.getUserInfoFace(uid));
            rvnologin.setVisibility(View.GONE);
            rvlogin.setVisibility(View.VISIBLE);

        }else{
            // 使用用户没有登录的时候，直接显示默认的提示信息
            Bitmap bmp = BitmapFactory.decodeResource(modeBtn.getResources(),
                    R.drawable.default_user_icon);
            iv_usericon.setImageBitmap(bmp);
            rvnologin.setVisibility(View.VISIBLE);
            rvlogin.setVisibility(View.GONE);
        }
        //设置用户名
        tv_userName.setText(userName);
        //设置用户积分
        if(!money.isEmpty()){
            tv_userjf.setText(money);
        }else{
            tv_userjf.setText("0");
        }

    }

    // 登录区域的监听事件
    private void initListener()
    {
        // All three views share one listener that dispatches on the view id.
        tv_login.setOnClickListener(listener);
        tv_reg.setOnClickListener(listener);
        userright.setOnClickListener(listener);
    }

    private final View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = null;
            // An id outside these three cases leaves intent null and starts nothing.
            switch (v.getId())
            {
                case R.id.tv_login:
                    // 如果没有登录，点击跳转到登录界面

                    intent = new Intent(FindPage.this, UserLoginPage.class);
                    startActivity(intent);
                    break;
                case R.id.tv_reg:
                    // 跳转到注册界面

                    intent = new Intent(FindPage.this, UserRegistPage.class);
                    startActivity(intent);
                    break;
                case R.id.userright:
                    // 跳转到用户信息详情界面

                    intent = new Intent(FindPage.this, UserInfoPage.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Sends a score update with the field uid and scoretype "1". Unlike the check-in tile handler,
     * it only shows a toast and neither updates tv_userjf nor stores a score.
     */
    private void  qiandao235(){
        DataGeterImpl dataGeter = new DataGeterImpl();
        dataGeter.updateScoreWithParams(new String[][]
                        {
                                { "uid", String.valueOf(uid) },
                                { "scoretype", "1" } },
                new GetDataBackcall()
                {

                    @Override
                    public void errorBackcall(Object option) {
                        Message msg = Message.obtain();
                        msg.obj = new MessageHandler.HandlerMission()
                        {
                            @Override
                            public void exec() {

                                Toast.makeText(FindPage.this,
                                        "签到失败，请重新登录签到！",
                                        Toast.LENGTH_SHORT).show();

                            }

                        };
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void backcall(Object option) {

                        Message msg = Message.obtain();
                        msg.obj = new MessageHandler.HandlerMission()
                        {
                            @Override
                            public void exec() {

                                Toast.makeText(FindPage.this,
                                        "签到成功，已获取每日签到积分,您可以点击头像查看当前积分!",
                                        Toast.LENGTH_LONG).show();

                            }

                        };
                        messageHandler.sendMessage(msg);
                    }
                },FindPage.this);
    }

    private String getUrl(String keyword) {
        // Builds a list query with an empty channel, the encoded keyword and page "1".
        return NetAddress.getNewFullUrl1("m=Android&a=lists",new String[][] { { "channel",""},
                { "keyword", initEncode(keyword) }, { "page", "1" } });
    }
    /**
     * URL-encodes the keyword as UTF-8, for example "a b" becomes "a+b". UTF-8 is a charset every
     * Java runtime must support, so the catch returns the empty string only in theory.
     */
    private String initEncode(String keyword)
    {
        String keywordEncode = "";
        try
        {
            keywordEncode = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return keywordEncode;
    }

    /**
     * Receives parsed list data from NetAddress.getListData; option is expected to be an Object[]
     * whose first element is a List<AppListItemData>.
     */
    private GetDataBackcall getDataBackCall = new GetDataBackcall() {
        @Override
        public void backcall(Object option) {
            // Stored in a field rather than a local, so the mission iterates whatever list the
            // field holds when exec runs.
            appItemList = (List<AppListItemData>) ((Object[]) option)[0];
            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {
                @Override
                public void exec() {
                    // Each item gets its own thread that starts the download, opens
                    // DownLoadActivity and sends the statistics call, so startActivity runs once
                    // per item in the list.
                    for (final AppListItemData data : appItemList) {
                        new Thread() {
                            public void run() {
                                final StateListen statelisten = new StateListen() {
                                    @Override
                                    public void state(String str) {
                                    }
                                };
                                // The state listener is empty, so progress reports from the
                                // download manager are dropped here.
                                DownloadMessionManager.startNewDownloadMession(data, FindPage.this, statelisten);
                                startActivity(new Intent(FindPage.this, DownLoadActivity.class));
                                GetApkInfoOnPhone.sendTongji(FindPage.this, data.getId() + "", data.getToken());
                            };
                        }.start();
                    }
                }
            };
            messageHandler.sendMessage(message);
        }

        @Override
        public void errorBackcall(Object option) {
            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {
                @Override
                public void exec() {

                    Toast.makeText(FindPage.this, "网络异常，下载失败!", Toast.LENGTH_SHORT).show();

                }
            };
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Sends a JSON request (a null body makes JsonObjectRequest use GET) and passes the response
     * to NetAddress.getListData, which reports through getDataBackCall; a Volley error is ignored.
     */
    private void initDownload(String keyword) {
        final String url = getUrl(keyword);
        queue.add(new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        NetAddress.getListData(getDataBackCall, response, FindPage.this);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // Each attempt times out after 2000 ms and there are up to 10 retries; with a backoff
            // multiplier of 0 the timeout never grows, so 11 attempts can take about 22 s before
            // failing.
            private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

            @Override
            public RetryPolicy getRetryPolicy() {
                return retryPolicy;
            }
        });
    }
    private List<AppListItemData> appItemList;
    //下载数目
    private void showDownloadNumBox()
    {

        // Asks for the download progress records with a null second argument; the callback must
        // receive a non-null List<AppData>, because its size is read directly.
        new DataGeterImpl().getDownProgressData(this,null, new GetDataBackcall()
        {
            @Override
            public void errorBackcall(Object option)
            {
            }
            @Override
            public void backcall(Object option)
            {
                List<AppData> downloads = (List<AppData>) option;
                dnSize = downloads.size();
                Message message = Message.obtain();
                message.obj = new MessageHandler.HandlerMission() {
                    @Override
                    public void exec() {
                        // For example, 3 records show "3" on the badge, while 0 hides it.
                        if (dnSize > 0) {

                            mDownloadsize.setVisibility(View.VISIBLE);
                            mDownloadsize.setText(dnSize + "");
                        } else {
                            mDownloadsize.setVisibility(View.GONE);
                        }
                    }

                };
                messageHandler.sendMessage(message);
            }
        });

    }


   //更新个数
    private void showUpdateNumBox()
    {
        // The first call asks the server which installed apps have updates. Later calls make no
        // network request and only trim the stored result against the packages installed now.
        if (fristloading)
        {
            new Thread() {
                @Override
                public void run() {
                    // Maps each installed non-system package name to its PackageInfo, so server
                    // rows can be matched by package name.
                    List<PackageInfo> installAppList = PackageTool.getInstalledNonSysAppList(FindPage.this);
                    final Map<String, PackageInfo> installAppsMap = new HashMap<String, PackageInfo>();
                    for (PackageInfo packageInfo : installAppList) {
                        installAppsMap.put(packageInfo.packageName, packageInfo);
                    }
                    dataGeter.getUpdateApps(installAppList, new GetDataBackcall() {

                        @Override
                        public void errorBackcall(Object option) {
                        }

                        @Override
                        public void backcall(Object option) {
                            // Locked on FindPage.class so this rebuild and the resume-time rebuild
                            // never interleave while they clear and refill the shared static
                            // lists.
                            synchronized (FindPage.class) {
                            updateAppList = (List<AppListItemData>) option;
                            List<String> ignoreUpdateList = dao.getIgnoreUpdateList();
                            if (rowDataList != null && rowDataList.size() > 0) {
                                rowDataList.clear();//清空集合
                            }
                            if (ignoreDataList != null && ignoreDataList.size() > 0) {
                                ignoreDataList.clear();//清空集合
                            }
                            upNum = 0;

                            // Ignored packages are removed from the map, so the two containsKey
                            // checks skip them. Example: the server offers A and B, both
                            // installed, and B is ignored; this gives ignoreDataList [B],
                            // rowDataList [A] and upNum 1.
                            for (AppListItemData rowData : updateAppList) {
                                if (ignoreUpdateList != null && ignoreUpdateList.size() > 0) {

                                    for (String ignorePackageName : ignoreUpdateList) {
                                        //判断是否需要忽略更新
                                        if (ignorePackageName.equals(rowData.getPackageName())) {
                                            // An ignored package that is not installed still gets
                                            // an entry, with a null PackageInfo, because
                                            // HashMap.get returns null for a missing key.
                                            ignoreDataList.add(new UpdateAppListItemData(
                                                    ignorePackageName, installAppsMap.get(ignorePackageName), rowData));
                                            installAppsMap.remove(ignorePackageName);
                                        }
                                    }
                                }
                                if (installAppsMap.containsKey(rowData.getPackageName())) {
                                    upNum++;
                                }
                                if (installAppsMap.containsKey(rowData.getPackageName())) {

                                    rowDataList.add(new UpdateAppListItemData(rowData.getPackageName(),
                                            installAppsMap.get(rowData.getPackageName()), rowData));
                                }
                            }
                            rsSize = upNum;
                            }

                            Message message = Message.obtain();
                            message.obj = new MessageHandler.HandlerMission() {
                                @Override
                                public void exec() {
                                }
                            };
                            messageHandler.sendMessage(message);
                        }
                    },FindPage.this);
                }
            }.start();
            // Cleared as soon as the thread starts, not when the reply arrives; a resume before
            // the reply finds updateAppList null, and the else branch then does nothing.
            fristloading = false;

        } else
        {
            // Drops updates that are now installed, then rebuilds the same two lists. Example: the
            // server offered A at versionCode 5; once the installed A reports 5, the entry is
            // removed and upNum drops by one.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (FindPage.class)
                    {
                    if (updateAppList != null)
                    {
                        List<AppListItemData> upToDateApps = new ArrayList<AppListItemData>();
                        List<PackageInfo> installAppList = PackageTool.getInstalledNonSysAppList(FindPage.this);
                        final Map<String, PackageInfo> installAppsMap = new HashMap<String, PackageInfo>();
                        for (PackageInfo packageInfo : installAppList)
                        {
                            installAppsMap.put(packageInfo.packageName, packageInfo);
                            // Compares every installed package with every stored update, so the
                            // work grows with the product of the two list sizes.
                            for (AppListItemData info : updateAppList)
                            {
                                if (packageInfo.packageName.equals(info.getPackageName())
                                        && info.getVersionCode() == packageInfo.versionCode)
                                {
                                    upToDateApps.add(info);
                                }
                            }
                        }
                        // Removes the entries from the stored list itself, so later resumes start
                        // from the pruned list.
                        updateAppList.removeAll(upToDateApps);

                        // The ignore list is read again on each resume, so ignore changes made
                        // since the last resume take effect.
                        List<String> ignoreUpdateList = dao.getIgnoreUpdateList();
                        if (rowDataList != null && rowDataList.size() > 0)
                        {
                            rowDataList.clear();
                        }
                        if (ignoreDataList != null && ignoreDataList.size() > 0)
                        {
                            ignoreDataList.clear();
                        }
                        upNum = 0;

                        for (AppListItemData rowData : updateAppList)
                        {
                            if (ignoreUpdateList != null && ignoreUpdateList.size() > 0)
                            {
                                for (String ignorePackageName : ignoreUpdateList)
                                {
                                    if (ignorePackageName.equals(rowData.getPackageName()))
                                    {

                                        ignoreDataList.add(new UpdateAppListItemData(ignorePackageName,
                                                installAppsMap.get(ignorePackageName), rowData));
                                        installAppsMap.remove(ignorePackageName);
                                    }
                                }
                            }
                            // An offered app that has since been uninstalled is missing from the
                            // map, so it is neither counted nor listed, yet it stays in
                            // updateAppList.
                            if (installAppsMap.containsKey(rowData.getPackageName()))
                            {
                                upNum++;
                            }
                            if (installAppsMap.containsKey(rowData.getPackageName()))
                            {

                                rowDataList.add(new UpdateAppListItemData(rowData.getPackageName(),
                                        installAppsMap.get(rowData.getPackageName()), rowData));
                            }
                        }
                        rsSize = upNum;

                        Message message = Message.obtain();
                        message.obj = new MessageHandler.HandlerMission()
                        {
                            @Override
                            public void exec()
                            {
                            }
                        };
                        messageHandler.sendMessage(message);
                    }
                    }
                }
            }).start();
        }

    }
   //  判断  文件   是否 已经安装  （判断包名是否）
    private boolean checkAPP(Context context,String appName) {
        // Returns true when PackageManager resolves the name. GET_UNINSTALLED_PACKAGES also
        // matches packages that were uninstalled but kept their data. A null or empty name returns
        // false without a lookup.
        boolean appInstalled = false;
        if (appName != null && !"".equals(appName)) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(appName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);//这个参数决定了当应用未安装的时候，也返回
                System.out.println("iPhone packageName info:" + info);
                appInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                appInstalled = false;
            }
        } else {
            appInstalled = false;
        }
        return appInstalled;
    }
    /**
     * Scans at most 30 entries from getRunningServices and stops at the first whose package equals
     * apkPackName; an empty list returns false.
     */
    private boolean hasRunningService (Context context,String apkPackName) {
        boolean found = false;
        // "activity" is the string value of Context.ACTIVITY_SERVICE.
        ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        List<ActivityManager.RunningServiceInfo> myList = activityManager.getRunningServices(30);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getPackageName();
            if (mName.equals(apkPackName)) {
                found = true;
                break;
            }
        }
        return found;
    }
    private void startTools(final Context context,final String apkPageName){
        // Shows a toast and returns if a service from that package is already running; otherwise
        // the launch happens on a worker thread.
        boolean isRun=hasRunningService(context, apkPageName);
        if(isRun){
            Toast.makeText(context, "修改器已经在运行!", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread() {
            public void run() {
                Intent intent =context.getPackageManager().getLaunchIntentForPackage(apkPageName);
                // A null launch intent means the package is missing or has no launcher activity,
                // and in that case nothing is started.
                if (intent != null) {//判断包名
                    context.startActivity(intent);
                }
            }
        }.start();

    }
    /**
     * 生命周期的onresume方法
     */
    @Override
    public void onResume()
    {
        // Reads every login value from preferences again rather than from the fields set in
        // onCreate, so a login, logout or score change on another screen shows up on return.
        super.onResume();

        // The side-menu button shows the user's avatar when logged in and the settings drawable
        // when logged out.
        if (preferences.getInt("uid", -1) != -1) {
            // 使用用户登录之后，显示用户头像
            ImageGetForHttp.showUserFace(modeBtn, NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
        } else {
            // 使用用户没有登录的时候，直接显示默认的提示信息
            Bitmap bmp = BitmapFactory.decodeResource(modeBtn.getResources(),
                    R.drawable.setting);
            modeBtn.setImageBitmap(bmp);
        }
        //更新UI
        if (preferences.getInt("uid", -1) != -1) {
            ImageGetForHttp.showUserFace(iv_usericon, NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
            rvnologin.setVisibility(View.GONE);
            rvlogin.setVisibility(View.VISIBLE);
        }else{
            // 使用用户没有登录的时候，直接显示默认的提示信息
            Bitmap bmp = BitmapFactory.decodeResource(modeBtn.getResources(),
                    R.drawable.default_user_icon);
            iv_usericon.setImageBitmap(bmp);
            rvnologin.setVisibility(View.VISIBLE);
            rvlogin.setVisibility(View.GONE);
        }
        //设置用户积分
        if(!preferences.getString("score", "0").isEmpty()){
            tv_userjf.setText(preferences.getString("score","0"));
        }else{
            tv_userjf.setText("0");
        }
        tv_userName.setText(preferences.getString("userName", ""));
        Log.e("我是登录后的", "score:"+preferences.getString("score", "0")+"!!"+preferences.getString("userName", ""));
        // The download badge queries again on every resume; the update count contacts the server
        // only on the first resume.
        showDownloadNumBox();
        showUpdateNumBox();
        // Page and session tracking start here and must stay paired with the onPageEnd and onPause
        // calls in onPause.
        MobclickAgent.onPageStart("FindPage"); //统计页面
        MobclickAgent.onResume(this);          //统计时长

    }

    /**
     * Ends the page and session tracking that onResume started, under the same "FindPage" page
     * name.
     */
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("FindPage");
        MobclickAgent.onPause(this);
    }
}
