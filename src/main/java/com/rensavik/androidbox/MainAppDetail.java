/*
 * Shows one app's detail screen: a ViewPager with a detail page, a comment page and, when the "zq"
 * extra is set and not "false", a third zone page. A title-bar button toggles a popup offering the
 * download list, favourite and share. onCreate copies the launching Intent's extras into fields
 * and into the static appData, inflates the popup, then runs FindView before intView, because
 * intView uses the widgets FindView binds. The same zq test sets the tab count, the tab spacing
 * and the branch onPageSelected takes. The static downloadSize, refreshed on each resume, decides
 * which of two download badges is visible.
 */
package com.rensavik.androidbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.adapter.MypagerAdapter;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.fragment.AppCommentFragment;
import com.rensavik.androidbox.fragment.AppDetailFragment;
import com.rensavik.androidbox.fragment.AppDetailFragmentTwo;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.sqlite.CollectDataDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/*
 * 包含详情 、 评论列表的 ，根据tag区分 用
 */
public class MainAppDetail extends FragmentActivity implements ViewPager.OnPageChangeListener {

    /**
     * Extras of the launching Intent; onCreate reads every value from it without a null check, so
     * the Intent must carry extras.
     */
    private Bundle bundle;// 取出数据集

    private TextView tv_detail, tv_comment;
    private TextView tv_zhuanqu;

    private ImageView btnBack,btnSearch;
    private TextView txtTitle;

    /**
     * Public static, so it holds the pager of the most recently created instance and can be
     * reached from other classes.
     */
    public static ViewPager viewpager;

    /**
     * Starts at 0, matching page 0 shown first; onPageSelected compares the new page with it
     * before overwriting it.
     */
    private int currentIndex;// 当前查看的fragment的position
    /**
     * Width of one tab: the screen width split by the tab count, e.g. a 1080 px screen gives 360
     * with three tabs and 540 with two.
     */
    private int moveDistance;// 移动的距离

    private AppDetailFragment appDetail;// 详情

    private AppCommentFragment appComment;// 评论列表

    private AppDetailFragmentTwo zoneFragment ;//专区

    private int appId;// 应用id

    private String imageUrl;// 图标地址

    private String name;// 名称

    private int grade;

    private String token;// token码

    private String packagename;// 包名

    private String typename;// 游戏类型

    /**
     * Only "AppComment" and "AppZq" are passed on to the detail page as they are; any other value,
     * null included, is passed as the string "null".
     */
    private String fragment;// 带不带评论 标记位

    /**
     * Any non-null value other than "false" counts as having a zone; that turns on the third tab,
     * the third page and the three-way spacing.
     */
    private String zq;// 判断是否有专区标记位

    private List<Fragment> fragmentsList;// 从这里面取出 fragment;

    private CollectDataDao collectDao;

    private PopupWindow pop;// 收藏和分享用

    private float size;

    /**
     * Built from an int extra, so a missing key gives "0"; the favourite handler parses it back
     * with Integer.parseInt.
     */
    private String classId;

    private ImageView shoucangimg;// 收藏图标

    private MessageHandler messageHandler;

    /**
     * Content view of the popup; both popup badges and buttons are looked up on it, not on the
     * activity layout.
     */
    private View window;// popwindow的view

    private DownloadReceive receive;

    /**
     * Broadcast action that the receiver registered in onCreate listens for.
     */
    public static final String action = "mainapp_download_notice";// 这个是下载的广播标记位

    private int didopp;// 不同来源

    /**
     * Static and shared across instances; it stays 0 until the first download-list callback, so no
     * badge shows before then.
     */
    public static int downloadSize = 0;

    /**
     * Badge on the title bar; it and pop_download_notice are handled so that at most one of them
     * is visible.
     */
    private ImageView iv_download_notice;

    /**
     * Badge inside the popup, used in place of the title-bar badge while the popup is open.
     */
    private ImageView pop_download_notice;

    public static String headTitle;
    
    /**
     * Static; onCreate fills it from the extras and the favourite handler replaces it with a new
     * object before inserting it.
     */
    public static AppListItemData appData;// 收藏的数据集

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainappdetail);
        // Inflated once per activity and reused for every popup showing.
        window = View.inflate(getApplicationContext() , R.layout.popubwindow, null);
        pop = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background drawable is set so that touches outside the popup and the back key can
        // dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | // 软键盘被调节为隐藏状态
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // 软键盘弹出时调整界面大小
        // Bound to the main looper so that work sent from the download-list callback is queued on
        // the UI thread.
        messageHandler = new MessageHandler(Looper.getMainLooper());
        bundle = this.getIntent().getExtras();// 接收bundle包
        // Bundle.getInt returns 0 for a missing key, so an absent id becomes app 0.
        appId = bundle.getInt("id");// 主要是传送id
        didopp= bundle.getInt("did");//不同来源
        name = bundle.getString("name");
        fragment = bundle.getString("fragment");// 是否要插入评论框tag标示
        headTitle = name;
        imageUrl = bundle.getString("imageUrl");
        grade = bundle.getInt("grade");
        token = bundle.getString("token");
        packagename = bundle.getString("packageName");
        // Most rows put the type name as "typename", some (the 精选 grid, "-1" callers) as "type".
        typename = bundle.getString("typename", bundle.getString("type"));
        size = bundle.getFloat("size");
        zq = bundle.getString("zq");
        // A missing "classId" yields "0" here, which later parses back to 0.
        classId = bundle.getInt("classId") + "";
        // Built from the raw extras; its type name is the one resolved above, with "typename"
        // preferred over "type".
        appData = new AppListItemData();
        appData.setId(bundle.getInt("id"));
        appData.setName(bundle.getString("name"));
        appData.setImageUrl(bundle.getString("imageUrl"));
        appData.setSize(bundle.getFloat("size"));
        appData.setToken(bundle.getString("token"));
        appData.setVersion(bundle.getString("version"));
        appData.setPackageName(bundle.getString("packageName"));
        appData.setVerionCode(bundle.getInt("verionCode"));
        appData.setZT(bundle.getBoolean("zt"));
        appData.setKA(bundle.getBoolean("ka"));
        appData.setTypename(typename);
        collectDao = CollectDataDao.getInstance(this);// 数据库
        // Must run before intView, which sets text, listeners and colours on the views bound here.
        FindView();// findviewbyid
        intView();// 设置view里数据
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        receive = new DownloadReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        filter.addAction(action);
        this.registerReceiver(receive, filter);
    }

    /**
     * 初始化控件
     */
    private void FindView() {
        btnBack = (ImageView) findViewById(R.id.back_btn);
        btnSearch = (ImageView) findViewById(R.id.menu_search);
        txtTitle = (TextView) findViewById(R.id.title_img_view);
        viewpager = (ViewPager) findViewById(R.id.vPager);
        tv_detail = (TextView) findViewById(R.id.tv_app_detail);
        tv_comment = (TextView) findViewById(R.id.tv_app_comment);
        tv_zhuanqu = (TextView) findViewById(R.id.tv_app_zhuanqu);
        // The zone tab is shown under the same zq rule that adds the zone page, so a visible tab
        // always has a page at index 2.
        if (zq != null && !zq.equals("false")) {
            tv_zhuanqu.setVisibility(View.VISIBLE);
        } else {
            tv_zhuanqu.setVisibility(View.GONE);
        }
        iv_download_notice = (ImageView) findViewById(R.id.iv_download_notice);
        // Taken from the popup's view because this badge sits inside the popup.
        pop_download_notice = (ImageView) window
                .findViewById(R.id.pop_download_notice);
    }

    /**
     * 加载数据到里面 (初始化data)
     */
    private void intView() {
        txtTitle.setText(name);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w_screen = dm.widthPixels;
        // With a zone there are three equal tabs, otherwise two, e.g. 720 px gives 240 or 360.
        if (zq != null && !zq.equals("false")) {
            moveDistance = w_screen / 3;
        } else {
            moveDistance = w_screen / 2;
        }
        fragmentsList = new ArrayList<Fragment>();
        appDetail = new AppDetailFragment();
        // One bundle is shared by the detail and zone pages; it is final because the favourite
        // click handler reads id, size, version, zt and ka from it later.
        final Bundle args = new Bundle();
        args.putSerializable("did", didopp);
        args.putSerializable("id", appId);
        args.putSerializable("icon", imageUrl);
        args.putSerializable("name", name);
        args.putSerializable("grade", grade);
        args.putSerializable("type", typename);
        args.putSerializable("size", size);
        args.putSerializable("zq", zq);
        args.putSerializable("classId", classId);
        args.putSerializable("token", token);
        args.putSerializable("packagename", packagename);
        args.putSerializable("version", appData.getVersion());// 版本号
        args.putSerializable("verionCode", appData.getVersionCode());// 编号
        args.putSerializable("zt",appData.getZT());
        args.putSerializable("ka",appData.getKA());

        // Normalises the tag so the detail page always receives one of three strings.
        if (fragment != null && fragment.equals("AppComment")) {
            args.putSerializable("fragment", "AppComment");
        } else if (fragment != null && fragment.equals("AppZq")) {
            args.putSerializable("fragment", "AppZq");
        } else {
            args.putSerializable("fragment", "null");
        }
        appComment = new AppCommentFragment();
        // The comment page needs only the id and name, so it gets its own small bundle.
        Bundle commentArgs = new Bundle();// 专门针对评论列表
        commentArgs.putSerializable("id", appId);
        commentArgs.putSerializable("name", name);
        appDetail.setArguments(args);
        appComment.setArguments(commentArgs);
        // Insertion order fixes the page indexes: 0 detail, 1 comments, 2 zone. The tab clicks and
        // onPageSelected depend on these indexes.
        fragmentsList.add(appDetail);
        fragmentsList.add(appComment);
        if (zq != null && !zq.equals("false")) {
            zoneFragment = new AppDetailFragmentTwo();
            zoneFragment.setArguments(args);
            fragmentsList.add(zoneFragment);
        }
        MypagerAdapter mAdapter = new MypagerAdapter(
                this.getSupportFragmentManager(), fragmentsList);
        viewpager.setAdapter(mAdapter);
        viewpager.setOnPageChangeListener(this);
        // The first tab is highlighted by hand, since onPageSelected is not called for the page
        // shown at start.
        tv_detail.setTextColor(0xFF3981DD);// 先把第一个设置颜色
        tv_detail.setBackgroundResource(R.drawable.collect_tab_curbg);// 设置背景

        tv_detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                viewpager.setCurrentItem(0);
            }
        });
        tv_zhuanqu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Index 2 exists only when the zone page was added; otherwise this tab is hidden.
                viewpager.setCurrentItem(2);
            }
        });
        tv_comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                viewpager.setCurrentItem(1);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainAppDetail.this.finish();
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the popup moves a showing popup badge back to the title bar, or hides
                // both when nothing is downloading, then dismisses.
                if (pop.isShowing()) {
                    if (downloadSize > 0) {
                        if (pop_download_notice.getVisibility() == View.VISIBLE) {
                            iv_download_notice.setVisibility(View.VISIBLE);
                            pop_download_notice.setVisibility(View.GONE);
                        }
                    } else {
                        iv_download_notice.setVisibility(View.GONE);
                        pop_download_notice.setVisibility(View.GONE);
                    }
                    pop.dismiss();
                } else {
                    // Opening the popup moves a showing title-bar badge into the popup, so only
                    // one badge is visible at a time.
                    if (downloadSize > 0) {
                        if (iv_download_notice.getVisibility() == View.VISIBLE) {
                            pop_download_notice.setVisibility(View.VISIBLE);
                            iv_download_notice.setVisibility(View.GONE);
                        }
                    } else {
                        iv_download_notice.setVisibility(View.GONE);
                        pop_download_notice.setVisibility(View.GONE);
                    }
                    // Shown under the search button, raised by 1 px.
                    pop.showAsDropDown(v, 0, -1);
                }
            }
        });

        // Outside touches and the back key close the popup without this click handler, so the
        // badge rule is repeated here for those cases.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (downloadSize > 0) {
                    if (pop_download_notice.getVisibility() == View.VISIBLE) {
                        iv_download_notice.setVisibility(View.VISIBLE);
                        pop_download_notice.setVisibility(View.GONE);
                    }
                } else {
                    iv_download_notice.setVisibility(View.GONE);
                    pop_download_notice.setVisibility(View.GONE);
                }
            }
        });
        // Opens DownLoadActivity and closes the popup.
        window.findViewById(R.id.commite).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainAppDetail.this,
                                DownLoadActivity.class);
                        startActivity(intent);
                        pop.dismiss();
                    }
                });
        // The favourite icon starts from the database: any stored row for this id means already
        // collected.
        shoucangimg = (ImageView) window.findViewById(R.id.shoucangview);
        // 从数据库中的获取
        if (CollectDataDao.getInstance(getApplicationContext())
                .queryCollectGameById(args.getInt("id")).size() != 0) {// 这是已经收藏过的
            shoucangimg.setBackgroundResource(R.drawable.alreadly_shpucang);
        } else {
            shoucangimg.setBackgroundResource(R.drawable.gprs_neizhishoucang);
        }

        window.findViewById(R.id.shoucang).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 从数据库中取出来
                        if (CollectDataDao.getInstance(getApplicationContext())
                                .queryCollectGameById(args.getInt("id")).size() != 0) {// 已经收藏过的
                            CollectDataDao.getInstance(getApplicationContext())
                                    .delete(args.getInt("id"));
                            Toast.makeText(getApplicationContext(), "取消收藏",
                                    Toast.LENGTH_SHORT).show();
                            shoucangimg.setBackgroundResource(R.drawable.gprs_neizhishoucang);
                        } else {
                            // The boolean flags are stored as 1 or 0, e.g. zt true gives 1.
                            int ztFlag = args.getBoolean("zt") ? 1 : 0;
                            int kaFlag = args.getBoolean("ka") ? 1 : 0;
                            appData = new AppListItemData();
                            appData.setId(args.getInt("id"));
                            appData.setDid(didopp);
                            appData.setName(name);
                            appData.setImageUrl(imageUrl);
                            appData.setSize(args.getFloat("size"));
                            appData.setToken(token);
                            appData.setVersion(args.getString("version"));
                            appData.setPackageName(packagename);
                            appData.setVerionCode(args.getInt("verionCode"));
                            appData.setZts(ztFlag);
                            appData.setZq(zq);
                            appData.setKas(kaFlag);
                            appData.setShorttitle("");
                            appData.setGrade(grade);
                            // classId came from an int, so parsing it back gives that int.
                            appData.setClassId(Integer.parseInt(classId));
                            appData.setLitpic("");
                            appData.setState(args.getInt("state"));
                            // The type name comes from AppDetailFragment's static field, not from
                            // this activity's own typename.
                            appData.setTypename(AppDetailFragment.typename);// 从详情那拿数据过来
                            // Inserts the new object, which also replaces the static appData.
                            collectDao.insertGame(appData);
                            Toast.makeText(getApplicationContext(), "收藏成功",
                                    Toast.LENGTH_SHORT).show();
                            shoucangimg
                                    .setBackgroundResource(R.drawable.alreadly_shpucang);
                        }
                        pop.dismiss();
                    }
                });
        window.findViewById(R.id.share).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                        // Appends AppDetailFragment.urlForSdk to the share text when it is set;
                        // otherwise uses a fixed text with the site name.
                        if (AppDetailFragment.urlForSdk != null) {
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    "我在盒子手游助手（appbox.example）发现了"
                                            + name
                                            + "，觉得很好，推荐一下！"
                                            + AppDetailFragment.urlForSdk);

                        } else {
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    "我在盒子手游助手（appbox.example）发现了" + name
                                            + "，觉得很好，推荐一下！www.appbox.example");

                        }
                        // Sends plain text through the system chooser, titled with this activity's
                        // title.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, getTitle()));
                        pop.dismiss();
                    }
                });
    }

    /**
     * Asks DataGeterImpl for the download list; the callback stores its size in downloadSize and
     * sends the badge update to messageHandler. The error callback is empty, so after a failure
     * downloadSize keeps its old value.
     */
    private void showDownloadNumBox() {
        final DataGeterImpl geter = new DataGeterImpl();
        geter.getDownProgressData(this, null,
                new GetDataBackcall() {

                    @Override
                    public void errorBackcall(Object option) {
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void backcall(Object option) {
                        List<AppData> list = (List<AppData>) option;
                        downloadSize = list.size();
                        // The update is wrapped in a HandlerMission and sent to messageHandler,
                        // which runs on the main looper, so the views are changed there whichever
                        // thread delivered the callback.
                        Message message = Message.obtain();
                        message.obj = new HandlerMission() {
                            @Override
                            public void exec() {
                                // Same badge rule as elsewhere: with downloads, show the popup
                                // badge while the popup is open and the title-bar badge otherwise;
                                // with none, hide both.
                                if (downloadSize > 0) {
                                    if (pop.isShowing()) {
                                        iv_download_notice
                                                .setVisibility(View.GONE);
                                        pop_download_notice
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        iv_download_notice
                                                .setVisibility(View.VISIBLE);
                                        pop_download_notice
                                                .setVisibility(View.GONE);
                                    }
                                } else {
                                    iv_download_notice.setVisibility(View.GONE);
                                    pop_download_notice.setVisibility(View.GONE);
                                }
                            }
                        };
                        messageHandler.sendMessage(message);
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs on every return to the foreground, e.g. coming back from DownLoadActivity, so the
        // badge reflects the latest download count.
        showDownloadNumBox();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call so the analytics session for this screen is
        // closed.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Reacts to a page change by greying the previously selected tabs and highlighting the new
     * one. With a zone, all three tabs are handled; without one, only pages 0 and 1 occur. For
     * example, moving from 0 to 1 with a zone greys detail and zone and highlights comments, and a
     * TranslateAnimation is built from 0 to moveDistance.
     */
    @Override
    public void onPageSelected(int position) {
        Animation animation = null;
        if (zq != null && !zq.equals("false")) {
            switch (position) {
                case 0:
                    if (1 == currentIndex) {
                        animation = new TranslateAnimation(moveDistance, 0, 0, 0);
                        tv_comment.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_comment.setBackgroundColor(Color.WHITE);
                        tv_zhuanqu.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_zhuanqu.setBackgroundColor(Color.WHITE);
                    } else if (2 == currentIndex) {
                        animation = new TranslateAnimation(0, 0, moveDistance, 0);
                        tv_comment.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_comment.setBackgroundColor(Color.WHITE);
                        tv_zhuanqu.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_zhuanqu.setBackgroundColor(Color.WHITE);
                    }
                    tv_detail.setTextColor(getResources().getColor(
                            R.color.phoneassist_head));// 选中的标签
                    tv_detail.setBackgroundResource(R.drawable.collect_tab_curbg);
                    break;
                case 1:
                    if (currentIndex == 0) {
                        animation = new TranslateAnimation(0, moveDistance, 0, 0);
                        tv_detail.setTextColor(getResources().getColor(
                                R.color.deep_grey));
                        tv_detail.setBackgroundColor(Color.WHITE);
                        tv_zhuanqu.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_zhuanqu.setBackgroundColor(Color.WHITE);
                    } else if (2 == currentIndex) {
                        animation = new TranslateAnimation(0, 0, moveDistance, 0);
                        tv_detail.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_detail.setBackgroundColor(Color.WHITE);
                        tv_zhuanqu.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_zhuanqu.setBackgroundColor(Color.WHITE);

                    }
                    tv_comment.setTextColor(getResources().getColor(
                            R.color.phoneassist_head));// 选中的标签
                    tv_comment.setBackgroundResource(R.drawable.collect_tab_curbg);

                    break;
                case 2:
                    if (currentIndex == 0) {
                        animation = new TranslateAnimation(0, 0, moveDistance, 0);
                        tv_detail.setTextColor(getResources().getColor(
                                R.color.deep_grey));
                        tv_detail.setBackgroundColor(Color.WHITE);
                        tv_comment.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_comment.setBackgroundColor(Color.WHITE);
                    } else if (1 == currentIndex) {
                        animation = new TranslateAnimation(0, moveDistance, 0, 0);
                        tv_detail.setTextColor(getResources().getColor(
                                R.color.deep_grey));
                        tv_detail.setBackgroundColor(Color.WHITE);
                        tv_comment.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_comment.setBackgroundColor(Color.WHITE);

                    }
                    tv_zhuanqu.setTextColor(getResources().getColor(
                            R.color.phoneassist_head));// 选中的标签
                    tv_zhuanqu.setBackgroundResource(R.drawable.collect_tab_curbg);

                    break;
            }
            // Updated only after the switch, because each case reads the previous page index to
            // choose what to reset.
            currentIndex = position;
            if (animation != null) {
                animation.setFillAfter(true);
                animation.setDuration(300);
            }
        } else {
            // Two-tab layout: only the detail and comment tabs change, since no zone page exists.
            switch (position) {
                case 0:
                    if (1 == currentIndex) {
                        animation = new TranslateAnimation(moveDistance, 0, 0, 0);
                        tv_comment.setTextColor(getResources().getColor(
                                R.color.deep_grey));// 这个变为深灰色
                        tv_comment.setBackgroundColor(Color.WHITE);
                    }
                    tv_detail.setTextColor(getResources().getColor(
                            R.color.phoneassist_head));// 选中的标签
                    tv_detail.setBackgroundResource(R.drawable.collect_tab_curbg);
                    break;
                case 1:
                    if (currentIndex == 0) {
                        animation = new TranslateAnimation(0, moveDistance, 0, 0);
                        tv_detail.setTextColor(getResources().getColor(
                                R.color.deep_grey));
                        tv_detail.setBackgroundColor(Color.WHITE);
                    }
                    tv_comment.setTextColor(getResources().getColor(
                            R.color.phoneassist_head));// 选中的标签
                    tv_comment.setBackgroundResource(R.drawable.collect_tab_curbg);

                    break;
            }
            // Same update as in the three-tab branch, done after the previous index has been read.
            currentIndex = position;
            if (animation != null) {
                animation.setFillAfter(true);
                animation.setDuration(300);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; leaving the receiver registered after destroy
        // would leak it.
        this.unregisterReceiver(receive);
    }

    /**
     * Re-applies the badge rule when a download broadcast arrives, using the current downloadSize
     * without fetching the list again.
     */
    class DownloadReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action before acting, even though the filter registers only this one
            // action.
            if (intent.getAction().equals(action)) {
                if (downloadSize > 0) {
                    if (pop.isShowing()) {// 弹窗显示时更新弹窗里的提示
                        iv_download_notice.setVisibility(View.GONE);
                        pop_download_notice.setVisibility(View.VISIBLE);
                    } else {
                        iv_download_notice.setVisibility(View.VISIBLE);
                        pop_download_notice.setVisibility(View.GONE);
                    }
                } else {// 没有就干掉
                    iv_download_notice.setVisibility(View.GONE);
                    pop_download_notice.setVisibility(View.GONE);
                }
            }
        }
    }
}
