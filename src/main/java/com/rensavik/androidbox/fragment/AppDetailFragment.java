/*
 * Shows one app's detail tab and drives its download, update, install, open and uninstall
 * controls. onCreateView copies the fragment arguments into fields and appData, getNetInfo
 * requests the full detail, and intView binds the views and starts the recommended-app and
 * strategy requests. Gift data (getCard, falling back to getGift) is requested only after the
 * detail has been applied. Above API 13 requests go through the shared Volley queue; below it they
 * run on worker threads with DataGeterImpl and ShutterbugManager. Results reach the views as
 * HandlerMission messages on messageHandler, and reFush picks the button layout from DownFileDao
 * records and the installed package version.
 */
package com.rensavik.androidbox.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.rensavik.androidbox.AppNewsDetailPage;
import com.rensavik.androidbox.GalleryActivity;
import com.rensavik.androidbox.GameForGiftListPage;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.ActivationCodeAdapter;
import com.rensavik.androidbox.adapter.ImageAdapter;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.cache.ShutterbugManager.ShutterbugManagerListener;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppDetailListData;
import com.rensavik.androidbox.common.AppGiftNoData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.GetPhoneInfo;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.view.DrawableCenterTextView;
import com.rensavik.androidbox.view.HorizontalListView;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shown as a page of the detail ViewPager. It keeps per-app state in instance fields but
 * holds the screenshot arrays, typename and urlForSdk statically, so whichever instance applies a
 * detail response last overwrites them for all readers.
 */
public class AppDetailFragment extends Fragment {
	private int appId; // 应用ID
	private String name; // 应用名称
	private String packagename; // 包名
	private String imageurl; // 图标URL
	/**
	 * Size in megabytes, first from the "size" argument and later replaced by the number parsed
	 * from the detail's size text. findview hides the whole download area when it is negative, and
	 * it is passed to the progress bars.
	 */
	private float size; // 应用大小
	/**
	 * Static so other classes can read it without an instance. It is set from the arguments,
	 * overwritten by the detail response, and passed on as "type" to the strategy screen.
	 */
	public static String typename; // 应用类型
	private int grade; // 应用等级
	private ImageView imageIcon; // 图标
	private ImageView imageGrade; // 等级
	private TextView txtName; // 名称
	private TextView txtType; // 类型
	private TextView txtYun; // 运营
	private TextView txtVersion; // 版本
	private TextView txtSize; // 大小
	private TextView txtDesc; // 描述
	public HorizontalListView gallery; // 图片列表
	private ScrollView scrollView; // 滚动视图
	private ProgressBar bar;
	private final boolean isfocus = false;
	private RelativeLayout viewAppDetail;
	private BitmapCache imageCache; // 图片池
	private ViewPager viewPager;
	/**
	 * Keeps brokenNetView from being added to the root twice when the detail request fails
	 * repeatedly; the refresh tap resets it before retrying.
	 */
	private boolean isBrokenNetViewAdded = false;
	private View brokenNetView; // 断网时显示的视图
	private ImageView brokeView; // 断网视图中的刷新图标
	private Gson gson;
	private Handler messageHandler;
	/**
	 * Screenshot URLs from the latest detail response, held statically together with imgBitmaps so
	 * the gallery screen and this tab read the same arrays.
	 */
	private static String[] imgUrlString; // 图片URL
	/**
	 * Holds one slot per URL in imgUrlString. Each slot stays null until its image loads and is
	 * then filled in place, after which the small and large adapters are notified.
	 */
	private static Bitmap[] imgBitmaps; // 显示的图片
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	private final List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	private ListView listGift;
	private LinearLayout linContent;
	private List<AppGiftNoData> appGiftNoDataList;
	private ActivationCodeAdapter appGiftNoListAdapter;
	private RelativeLayout lincontent2;
	private ImageView show_more;
	private LinearLayout show_more_lin;
	/**
	 * True while the description is cut to four lines; the show-more handler in findview flips it.
	 */
	private boolean descCollapsed = true;
	/**
	 * Page URL from the detail response, kept statically for other screens to read.
	 */
	public static String urlForSdk;
	private CyanSdk sdk;
	private LinearLayout lin;
	private long topicId = 0;
	private String ziliaoflag;
	Html.ImageGetter getter;
	private DownFileDao downFileDao;
	/**
	 * Set in onCreateView and cleared by showData the first time the tab becomes visible.
	 */
	private boolean isInit;
	private TextView numGiftSize;
	private DrawableCenterTextView dwbButton; // 下载按钮
	private DrawableCenterTextView upButton; // 更新按钮
	private DrawableCenterTextView insButton; // 安装按钮
	/**
	 * Gift-list id. It starts from the "did" argument and is replaced by the detail's value before
	 * getCard and getGift build their request URLs.
	 */
	private int did;
	/**
	 * Gift count from the detail response. It is shown on the new-card badge, and a count of 0
	 * hides that badge.
	 */
	private int kacount;
	private RelativeLayout relDownload, relNewCard;
	private LinearLayout linGift;
	private ImageLoader imageLoader;
	/**
	 * Keeps the progress-polling loop in downloading running; swPause and onPause set it false to
	 * end the loop.
	 */
	private boolean isFresh = false;
	/**
	 * Last mission record read from DownFileDao. Worker threads in downloading, swStart, swPause
	 * and reFush each write it right before they use it.
	 */
	private DownMissonData downMissonData = null; // 下载对象
	private RelativeLayout dwingRelativeLayout;
	private RelativeLayout paseRelativeLayout;
	private RelativeLayout insRelativeLayout;
	private DrawableCenterTextView openButton; // 打开按钮
	private ImageButton star;
	private ImageButton pause;
	private ImageButton cancelpa;
	private ImageButton canceldw;
	/**
	 * Points to whichever progress bar is active: downloading assigns the one in the downloading
	 * layout, and swPause the one in the paused layout.
	 */
	private CustomProgress progress = null; // 进度条
	/**
	 * Byte totals captured by swPause from the live downloader; the delete dialog resets both to
	 * 0.
	 */
	private long fileSize = 0;
	private long fileDownloadSize = 0;
	private AppDetailListData appDetailData;
	private String classId;
	public AppListItemData appData;
	private String token;
	/**
	 * Receives the parsed new-card gift list from getCard; a request or parse error there falls
	 * back to getGift.
	 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {

		@Override
		public void errorBackcall(Object option) {
			getGift();

		}

		@Override
		public void backcall(Object option) {

			try {
				// option is expected to be an Object array with the gift list at index 0. Any
				// other shape throws and is caught below, so nothing is shown.
				final List<AppGiftNoData> giftDataList = (List<AppGiftNoData>) ((Object[]) option)[0];
				Message msg = Message.obtain();
				msg.obj = new HandlerMission() {

					@Override
					public void exec() {
						// An empty list leaves the new-card block as it was laid out.
						if (giftDataList.size() > 0) {
							RelativeLayout lincontent = (RelativeLayout) viewAppDetail
									.findViewById(R.id.gift_content);
							lincontent.setVisibility(View.GONE);
							relNewCard.setVisibility(View.VISIBLE);
							linGift.setVisibility(View.VISIBLE);
							ImageView image = (ImageView) viewAppDetail
									.findViewById(R.id.noviciate_card_item_ico_img);
							TextView title = (TextView) viewAppDetail
									.findViewById(R.id.noviciate_card_item_name_tv);
							numGiftSize = (TextView) viewAppDetail
									.findViewById(R.id.numtext);
							// Uses the same split as the header icon: Volley's ImageLoader above
							// API 13 and ShutterbugManager below; a null URL shows the default
							// image.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
								if (imageurl != null) {

									try {
										imageCache = new BitmapCache();
										imageLoader = new ImageLoader(queue,
												imageCache);
										ImageListener listener = ImageLoader
												.getImageListener(image,
														R.drawable.default_image,
														R.drawable.default_image);
										imageLoader.get(imageurl, listener);

									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {
									image.setImageResource(R.drawable.default_image);
								}
							} else {
								if (imageurl != null) {
									shuttManager.download(imageurl, image);
								} else {
									image.setImageResource(R.drawable.default_image);
								}
							}

							title.setText(name);
							numGiftSize.setText("" + kacount);

							// A count of 0 hides the badge and gift row again, even though the
							// list was non-empty.
							if (kacount == 0) {

								relNewCard.setVisibility(View.GONE);
								linGift.setVisibility(View.GONE);
							}

							// The tap packs the current did, name, icon, id and count into a
							// GameForGiftData so the gift list screen can load this game's gifts.
							relNewCard
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													getActivity(),
													GameForGiftListPage.class);
											Bundle bundle = new Bundle();
											GameForGiftData gameForGiftData = new GameForGiftData();
											gameForGiftData.setDid(did);
											gameForGiftData.setName(name);
											gameForGiftData.setImageUrl(imageurl);
											gameForGiftData.setId(appId);
											gameForGiftData
													.setGiftNumber(kacount);
											bundle.putSerializable(
													"gameForGiftData",
													gameForGiftData);
											intent.putExtras(bundle);
											startActivity(intent);
										}
									});

						}
					}

				};
				// Posted so the view changes run on messageHandler's main looper, not on whichever
				// thread called backcall.
				messageHandler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Shared app-wide Volley queue from MainApplication; onStop cancels requests in it that are
	 * tagged with this fragment.
	 */
	private RequestQueue queue;
	/**
	 * Image downloader used below API 13 in place of Volley's ImageLoader. It is created in
	 * intView, so the icon, recommendation and screenshot loads on older devices depend on intView
	 * having run.
	 */
	private ShutterbugManager shuttManager;
    /**
     * One click handler for all download-area buttons, dispatched on view id. Download, update and
     * resume first check connectivity and show a no-network toast instead of acting. Install,
     * pause, cancel, open and uninstall act without that check.
     */
    private final View.OnClickListener  listener =new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 免费下载
			case R.id.sw_dw_free:
				if(NetTool.isConnecting(getActivity().getApplicationContext())){
					downloadSw(); // 下载
				}else if(getActivity() != null){
					Toast.makeText(getActivity().getApplicationContext(), "当前无网络连接", Toast.LENGTH_SHORT).show();
				}
				break;
			// 更新
			case R.id.sw_dw_update:

				if(NetTool.isConnecting(getActivity().getApplicationContext())){
					swUpdate();
				}else if(getActivity() != null){
					Toast.makeText(getActivity().getApplicationContext(), "当前无网络连接", Toast.LENGTH_SHORT).show();
				}
				break;
			// 安装
			case R.id.sw_dw_install:

				swInstall();
				break;
			case R.id.sw_pause:
				swPause();// 暂停
				break;
			// The cancel buttons in the downloading layout and in the paused layout both go
			// through the confirm dialog in swCancel.
			case R.id.sw_cancel_dw:
				swCancel();
				break;
			case R.id.sw_start:
				if(NetTool.isConnecting(getActivity().getApplicationContext())){
					swStart();// 开始
				}else if(getActivity() != null){
					Toast.makeText(getActivity().getApplicationContext(), "当前无网络连接", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.sw_cancel_pa:
				swCancel();
				break;
			case R.id.sw_open:
				swOpen();
				break;
			case R.id.sw_uninstall:
				swUninstall();
				break;

			default:
				break;
			}
		
	 }
    };

	/**
	 * The framework recreates fragments through a public no-argument constructor, so all input
	 * arrives through getArguments instead.
	 */
	public AppDetailFragment() {

	}

	/**
	 * Static accessors for the shared screenshot arrays. They hand out the same array references,
	 * so a write through one reader is seen by every other.
	 */
	public static String[] getImgUrlString() {
		return imgUrlString;
	}

	public static void setImgUrlString(String[] imgUrlString) {
		AppDetailFragment.imgUrlString = imgUrlString;
	}

	public static Bitmap[] getImgBitmaps() {
		return imgBitmaps;
	}

	public static void setImgBitmaps(Bitmap[] imgBitmaps) {
		AppDetailFragment.imgBitmaps = imgBitmaps;
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every HandlerMission message in this class goes to this handler. It is bound to the main
		// looper, so its handling runs on the UI thread, where views may be changed.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		sdk = CyanSdk.getInstance(getActivity());
		// The queue must be set before getNetInfo and intView start adding requests to it below.
		queue = MainApplication.queue;
		downFileDao = DownFileDao.getInstance(getActivity());
		isInit = true;
		gson = new Gson();
		viewAppDetail = (RelativeLayout) inflater.inflate(
				R.layout.appdetailfragment, container, false);

		lin = (LinearLayout) viewAppDetail.findViewById(R.id.contain);
		// Arguments are required in practice: without them appData stays null, and reFush, the
		// download buttons and open and uninstall all read it.
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Each numeric key must be present. getSerializable returns null for a missing key,
			// and the unboxing cast then throws.
			appId = (Integer) bundle.getSerializable("id"); // AppId
			did = (Integer) bundle.getSerializable("did"); // didId
			imageurl = (String) bundle.getSerializable("icon"); // icon
			name = (String) bundle.getSerializable("name"); // name
			grade = (Integer) bundle.getSerializable("grade"); // grade
			typename = (String) bundle.getSerializable("type"); // type
			size = (Float) bundle.getSerializable("size"); // size
			classId = (String) bundle.getSerializable("classId");// classID
			packagename = (String) bundle.getSerializable("packagename"); // packagename
			token = (String) bundle.getSerializable("token"); // token
			// The "fragment" argument selects the starting page of the activity's pager:
			// "AppComment" selects page 1 and "AppZq" page 2. Any other value leaves the page
			// unchanged, and the value must not be null.
			String fragment=(String) bundle.getSerializable("fragment");
			if(fragment.equals("AppComment")){
				if(MainAppDetail.viewpager!=null){
					MainAppDetail.viewpager.setCurrentItem(1);	
			    }
			}else if(fragment.equals("AppZq")){
				if(MainAppDetail.viewpager!=null){
					MainAppDetail.viewpager.setCurrentItem(2);	
			    }
			}

			// appData is this fragment's app, which downloadSw, swOpen, swUninstall and reFush
			// act on.
			appData = new AppListItemData();
			appData.setId(appId);
			appData.setDid(did);
			appData.setName(name);
			appData.setImageUrl(imageurl);
			appData.setSize(size);
			appData.setToken(token);
			appData.setZq((String) bundle.getSerializable("zq"));
			appData.setVersion((String) bundle.getSerializable("version"));
			appData.setPackageName(packagename);
			appData.setVerionCode((Integer) bundle
					.getSerializable("verionCode"));
			appData.setZT((Boolean) bundle.getSerializable("zt"));
			appData.setKA((Boolean) bundle.getSerializable("ka"));
			appData.setTypename(typename);
		}
		// getNetInfo only queues work. Its view updates arrive later through the handler, after
		// intView below has bound the views and created imageLoader.
		getNetInfo(viewAppDetail); // 加载网络

		intView();

		return viewAppDetail;
	}

	/**
	 * 初始化应用详情布局
	 */
	private void intView() {
		// findview must run first, because every later step writes into the views it binds.
		findview();
		shuttManager = new ShutterbugManager(getActivity());
		// Above API 13 the icon goes through a fresh BitmapCache-backed ImageLoader, which
		// getNetInfo and getRecommend later reuse. Older devices download it with
		// ShutterbugManager, and a null URL shows the default image.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {

			try {
				imageCache = new BitmapCache();
				imageLoader = new ImageLoader(queue, imageCache);
				ImageListener listener = ImageLoader.getImageListener(imageIcon,
						R.drawable.default_image, R.drawable.default_image);
				imageLoader.get(imageurl, listener);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			if (imageurl != null) {
				shuttManager.download(imageurl, imageIcon);
			} else {
				imageIcon.setImageResource(R.drawable.default_image);
			}
		}

		// Both requests start only after imageLoader exists, because their callbacks load images
		// through it.
		getRecommend();
		getStrategy();
		txtName.setText(name);
		txtType.setText(typename);
		txtSize.setText(size + "M");

		// Grades 0 to 4 each pick their own star drawable; any other value, including a negative
		// one, falls to the grade-5 drawable. Example: grade 7 shows app_grade_5_9.
		if (grade == 0) {
			imageGrade.setImageResource(R.drawable.app_grade_0_9);
		} else if (grade == 1) {
			imageGrade.setImageResource(R.drawable.app_grade_1_9);
		} else if (grade == 2) {
			imageGrade.setImageResource(R.drawable.app_grade_2_9);
		} else if (grade == 3) {
			imageGrade.setImageResource(R.drawable.app_grade_3_9);
		} else if (grade == 4) {
			imageGrade.setImageResource(R.drawable.app_grade_4_9);
		} else {
			imageGrade.setImageResource(R.drawable.app_grade_5_9);
		}
	}
    /**
     * Strategy list from the latest response. The title click listeners read it when tapped, not
     * when they are created, so they follow any later reload.
     */
    private  List<AppNewsListData>appNewsList;
    private void getStrategy(){
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
    		// Asks for page 1 of "gonglue" news for this app id.
    		String url = NetAddress.getAppStr(new String[][] { { "aid",""+appId},{"type","gonglue"},{"page", "1" }});
			
			StringRequest sq = new StringRequest(url,
					new Listener<String>() {

						@Override
						public void onResponse(String response) {
							String json = new String(response);
							try {
								TextView other = (TextView) viewAppDetail
										.findViewById(R.id.othertitle);
								TextView other1 = (TextView) viewAppDetail
										.findViewById(R.id.othertitle1);
								TextView other2 = (TextView) viewAppDetail
										.findViewById(R.id.othertitle2);
								JSONObject rs = new JSONObject(json);
								appNewsList = NetAddress
										.getAppStrData(rs);
								// A null or empty list leaves the whole strategy section hidden.
								if(appNewsList!=null){								
								if(appNewsList.size() !=0){								
							 viewAppDetail.findViewById(R.id.gongluetitle).setVisibility(View.VISIBLE);
							 viewAppDetail.findViewById(R.id.gonglue_content).setVisibility(View.VISIBLE);
							// Shows one row per item, up to three. Example: with two items, rows 0
							// and 1 become visible and get their titles, and the third row stays
							// hidden.
							if (appNewsList.size()>=3) {
								viewAppDetail .findViewById(R.id.otherview).setVisibility(
										View.VISIBLE);
								viewAppDetail .findViewById(R.id.otherview1).setVisibility(
										View.VISIBLE);
								viewAppDetail .findViewById(R.id.otherview2).setVisibility(
										View.VISIBLE);
								other.setText(appNewsList.get(0).getTitle());
								other1.setText(appNewsList.get(1).getTitle());
								other2.setText(appNewsList.get(2).getTitle());
							 } else if (appNewsList.size() == 2) {
								viewAppDetail .findViewById(R.id.otherview).setVisibility(
										View.VISIBLE);
								viewAppDetail .findViewById(R.id.otherview1).setVisibility(
										View.VISIBLE);
								other.setText(appNewsList.get(0).getTitle());
								other1.setText(appNewsList.get(1).getTitle());
							} else if (appNewsList.size() == 1) {
								viewAppDetail .findViewById(R.id.otherview).setVisibility(
										View.VISIBLE);
								other.setText(appNewsList.get(0).getTitle());
							}
							
							// The three listeners are set whatever the list size, but only visible
							// rows can be tapped. Each opens AppNewsDetailPage with that item's id
							// and the app name.
							other.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AppNewsListData appNewsListData = appNewsList
											.get(0);
									Intent intent = new Intent(
											getActivity(),
											AppNewsDetailPage.class);
									Bundle bundle = new Bundle();
									bundle.putInt("aid",
											appNewsListData.getId());
									bundle.putString("name", name);

									intent.putExtras(bundle);
									getActivity()
											.startActivity(
													intent);
								}

								
							});
							other1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AppNewsListData appNewsListData = appNewsList
											.get(1);
									Intent intent = new Intent(
											getActivity(),
											AppNewsDetailPage.class);
									Bundle bundle = new Bundle();
									bundle.putInt("aid",
											appNewsListData.getId());
									bundle.putString("name", name);
									intent.putExtras(bundle);
									getActivity()
											.startActivity(
													intent);
								}

							});
							other2.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										AppNewsListData appNewsListData = appNewsList
												.get(2);
										Intent intent = new Intent(
												getActivity(),
												AppNewsDetailPage.class);
										Bundle bundle = new Bundle();
										bundle.putInt(
												"aid",
												appNewsListData.getId());
										bundle.putString("name",
												name);
										
										intent.putExtras(bundle);
										getActivity()
												.startActivity(
														intent);
									}

								});
							
							// The "more" button passes this app's id, name, icon, type, size,
							// package and token along so the full strategy list can be shown.
							Button lookother = (Button) viewAppDetail
									.findViewById(R.id.looks);
							lookother.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											getActivity(),
											AppStrategyFragment.class);
									Bundle bundleStrate = new Bundle();
									bundleStrate.putInt("id", appId);
									bundleStrate.putString("name", name);
									bundleStrate.putString("image",
											imageurl);
									bundleStrate.putString("type",
											AppDetailFragment.typename);
									bundleStrate.putFloat("size", size);
									bundleStrate.putString(
											"packagename",
											packagename);
									bundleStrate.putString("token",
											token);
									intent.putExtras(bundleStrate);
									getActivity().startActivity(
											intent);
								}
							});
								     }
								  }
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new ErrorListener() {
						// A failure only shows a toast; the section stays hidden.
						@Override
						public void onErrorResponse(VolleyError error) {
							Message msg = new Message();
							msg.obj = new HandlerMission() {
								@Override
								public void exec() {
									if (getActivity() != null) {
										Toast.makeText(
												getActivity(),
												"读取攻略失败,请检查网络是否正常!",
												Toast.LENGTH_LONG).show();
									}
								}
							};
							messageHandler.sendMessage(msg);
						}
					}) {

				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					// Each attempt waits 2000 ms, and a backoff multiplier of 0 keeps that
					// constant. With 10 retries a request can make up to 11 attempts, about 22 s,
					// before the error listener runs.
					return retryPolicy;
				}

			};
			// Volley may answer this request from its cache.
			sq.setShouldCache(true);
			queue.add(sq);
		}else {
			// Below API 14 the same list is fetched on a worker thread with DataGeterImpl, and
			// results are posted to the handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
			      // With no connection this thread ends without posting anything, so the section
			      // stays hidden and no toast appears.
			      if (NetTool.isConnecting(getActivity())) {
					new DataGeterImpl()
							.getNewsListData(
									new String[][] {
											{ "aid", ""+appId},{"type","gonglue"},	{ "page", "1" } },
									new GetDataBackcall() {
										@Override
										public void errorBackcall(Object option) {
											Message message = Message
													.obtain();
											message.obj = new HandlerMission() {
												@Override
												public void exec() {
													if (getActivity() != null) {
														Toast.makeText(
																getActivity(),
																"读取攻略失败,请检查网络是否正常!",
																Toast.LENGTH_LONG)
																.show();
													}
												}
											};
											messageHandler
													.sendMessage(message);
										}

										@Override
										public void backcall(final Object option) {
											Message message = Message.obtain();
											message.obj = new HandlerMission() {
												@Override
												public void exec() {
													// The list is assigned inside exec, so it changes on
													// the main thread, where the click listeners read
													// it.
													appNewsList = (List<AppNewsListData>) ((Object[]) option)[0];
													TextView other = (TextView) viewAppDetail
															.findViewById(R.id.othertitle);
													TextView other1 = (TextView) viewAppDetail
															.findViewById(R.id.othertitle1);
													TextView other2 = (TextView) viewAppDetail
															.findViewById(R.id.othertitle2);
								                     if(appNewsList!=null){								
								                       if(appNewsList.size() !=0){				
														viewAppDetail.findViewById(R.id.gongluetitle).setVisibility(View.VISIBLE);
														viewAppDetail.findViewById(R.id.gonglue_content).setVisibility(View.VISIBLE);
														
														if (appNewsList.size()>=3) {
															viewAppDetail .findViewById(R.id.otherview).setVisibility(
																	View.VISIBLE);
															viewAppDetail .findViewById(R.id.otherview1).setVisibility(
																	View.VISIBLE);
															viewAppDetail .findViewById(R.id.otherview2).setVisibility(
																	View.VISIBLE);
															other.setText(appNewsList.get(0).getTitle());
															other1.setText(appNewsList.get(1).getTitle());
															other2.setText(appNewsList.get(2).getTitle());
														 } else if (appNewsList.size() == 2) {
															viewAppDetail .findViewById(R.id.otherview).setVisibility(
																	View.VISIBLE);
															viewAppDetail .findViewById(R.id.otherview1).setVisibility(
																	View.VISIBLE);
															other.setText(appNewsList.get(0).getTitle());
															other1.setText(appNewsList.get(1).getTitle());
														} else if (appNewsList.size() == 1) {
															other.setText(appNewsList.get(0).getTitle());
															viewAppDetail .findViewById(R.id.otherview).setVisibility(
																	View.VISIBLE);
														}
														
														other.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(View v) {
																	AppNewsListData appNewsListData = appNewsList
																			.get(0);
																	Intent intent = new Intent(
																			getActivity(),
																			AppNewsDetailPage.class);
																	Bundle bundle = new Bundle();
																	bundle.putInt("aid",
																			appNewsListData.getId());
																	bundle.putString("name", name);

																	intent.putExtras(bundle);
																	getActivity()
																			.startActivity(
																					intent);
																}

															});
															other1.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(View v) {
																	AppNewsListData appNewsListData = appNewsList
																			.get(1);
																	Intent intent = new Intent(
																			getActivity(),
																			AppNewsDetailPage.class);
																	Bundle bundle = new Bundle();
																	bundle.putInt("aid",
																			appNewsListData.getId());
																	bundle.putString("name", name);
																	intent.putExtras(bundle);
																	getActivity()
																			.startActivity(
																					intent);
																}

															});
															other2.setOnClickListener(new View.OnClickListener() {

																	@Override
																	public void onClick(
																			View v) {
																		AppNewsListData appNewsListData = appNewsList
																				.get(2);
																		Intent intent = new Intent(
																				getActivity(),
																				AppNewsDetailPage.class);
																		Bundle bundle = new Bundle();
																		bundle.putInt(
																				"aid",
																				appNewsListData.getId());
																		bundle.putString("name",
																				name);
																		
																		intent.putExtras(bundle);
																		getActivity()
																				.startActivity(
																						intent);
																	}

																});
															
															Button lookother = (Button) viewAppDetail
																	.findViewById(R.id.looks);
															lookother.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(View v) {
																	Intent intent = new Intent(
																			getActivity(),
																			AppStrategyFragment.class);
																	Bundle bundleStrate = new Bundle();
																	bundleStrate.putInt("id", appId);
																	bundleStrate.putString("name", name);
																	bundleStrate.putString("image",
																			imageurl);
																	bundleStrate.putString("type",
																			AppDetailFragment.typename);
																	bundleStrate.putFloat("size", size);
																	bundleStrate.putString(
																			"packagename",
																			packagename);
																	bundleStrate.putString("token",
																			token);
																	intent.putExtras(bundleStrate);
																	getActivity().startActivity(
																			intent);
																}
															});
										                 }
										                }
												}
											};
											messageHandler
													.sendMessage(message);
										}
									}, getActivity());
				    }
				}}).start();
			}
		
    }

	/**
	 * Requests the new-card gift list for the current did. getDataBackCall shows it, and any
	 * failure goes on to getGift.
	 */
	private void getCard() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Uses the did set by the detail response, which is why getNetInfo calls this only
			// after applying that response.
			String url = NetAddress.getNewFullUrl("m=apizhushou&a=lists",
					new String[][] { { "did", "" + did }, { "page", "1" } });
			JsonObjectRequest jq = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Parsing hands either the result or the error to getDataBackCall, so
							// both outcomes end there.
							NetAddress.getCardGiftListData(getDataBackCall,
									response);
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							getGift();
						}
					}) {
				// Uses the same constant 2000 ms timeout and 10 retries as the strategy request,
				// so up to 11 attempts run before getGift is tried.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			};
			queue.add(jq);

		} else {
			// Below API 14 the fetch runs on a worker thread and reports through the same
			// getDataBackCall.
			new Thread(new Runnable() {
				@Override
				public void run() {
					new DataGeterImpl().getCardGiftListData(
							new String[][] { { "did", "" + did },
									{ "page", "1" } }, getDataBackCall,
							getActivity());
				}
			}).start();
		}
	}

	/**
	 * Fallback gift request: fetches the activation-code list for did and sizes listGift to show
	 * at most three rows.
	 */
	private void getGift() {
		String url = NetAddress.getDetailCard(new String[][] { { "m",
				"apizhushou" }, { "a", "lists" },
				 { "did", "" + did },
				{ "page", "1" } });
		JsonObjectRequest jq = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The list is parsed on the delivery thread and is then only read inside
						// the posted mission.
						appGiftNoDataList =  NetAddress.getDetailCardList(response);
						Message message = Message.obtain();
						message.obj = new HandlerMission() {
							@Override
							public void exec() {
								// 折叠
								try {
									ViewGroup.LayoutParams layout = listGift
											.getLayoutParams();
									// The list height is fixed at 64 dp per visible row. Example:
									// three or more codes show only the first three at 192 dp, two
									// codes get 128 dp and one code gets 64 dp.
									if (appGiftNoDataList.size() >= 3) {
										
									if (getActivity() != null&& appGiftNoDataList.subList(0, 3) != null&&listGift!=null){
										appGiftNoListAdapter = new ActivationCodeAdapter(
												getActivity(),
												appGiftNoDataList.subList(0, 3),
												listGift);
										layout.height = GetPhoneInfo
												.dip2px(getActivity(), 192);
										listGift.setLayoutParams(layout);
											linGift.setVisibility(View.VISIBLE);
											listGift.setAdapter(appGiftNoListAdapter);
									 }
									} else if (appGiftNoDataList.size() == 1) {
										layout.height = GetPhoneInfo
												.dip2px(getActivity(), 64);
										try {
											appGiftNoListAdapter = new ActivationCodeAdapter(
													getActivity(),
													appGiftNoDataList, listGift);
											listGift.setLayoutParams(layout);
											 linGift
														.setVisibility(View.VISIBLE);
											listGift.setAdapter(appGiftNoListAdapter);
										} catch (Exception e) {
											e.printStackTrace();
										}

									} else if (appGiftNoDataList.size() == 2) {

										try {

											layout.height = GetPhoneInfo
													.dip2px(getActivity()
															.getApplicationContext(),
															128);
											appGiftNoListAdapter = new ActivationCodeAdapter(
													getActivity(),
													appGiftNoDataList, listGift);
											listGift.setLayoutParams(layout);
											 linGift
														.setVisibility(View.VISIBLE);
											listGift.setAdapter(appGiftNoListAdapter);
										} catch (Exception e) {
											e.printStackTrace();
										}

									} else if (appGiftNoDataList.size() == 0) {

										 // An empty list hides the gift row and the gift content
										 // block and sets the list height to zero.
										 linGift.setVisibility(View.GONE);
										layout.height = 0;
										listGift.setLayoutParams(layout);
										lincontent2.setVisibility(View.GONE);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						messageHandler.sendMessage(message);

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the list and its block are hidden directly in the listener,
						// which Volley calls on the main thread.
						ListView listGift = (ListView) viewAppDetail
								.findViewById(R.id.gift_list);
						RelativeLayout lincontent = (RelativeLayout) viewAppDetail
								.findViewById(R.id.gift_content);
						listGift.setVisibility(View.GONE);
						 lincontent.setVisibility(View.GONE);
					}

				});

		jq.setShouldCache(true);
		queue.add(jq);
	}

	/**
	 * 获得推荐的应用信息
	 */
	private void getRecommend() {
		// Fills the three recommended-app slots with apps of the same class, ordered by weight.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// classId comes from the arguments, and "page" is sent as "5".
			String url = NetAddress.getListGame(new String[][] { { "order",
					"weight" }, { "type", classId }, { "page", "5" } });
			JsonObjectRequest jq = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// The list is parsed before posting, and the mission reads items 0 to
							// 2 by index. A shorter list throws inside the try; the exception is
							// printed, and the slots not yet filled keep their layout contents.
							final List<AppListItemData> appItemList = NetAddress
									.getAppList(response, getActivity());
							Message message = Message.obtain();

							message.obj = new HandlerMission() {
								@Override
								public void exec() {
									try {
										RelativeLayout appOne = (RelativeLayout) viewAppDetail
												.findViewById(R.id.app1); // 应用1
										RelativeLayout appTwo = (RelativeLayout) viewAppDetail
												.findViewById(R.id.app2); // 应用2
										RelativeLayout appThree = (RelativeLayout) viewAppDetail
												.findViewById(R.id.app3); // 应用3
										TextView txtApp1 = (TextView) viewAppDetail
												.findViewById(R.id.rec_name1); // 应用1名称
										TextView txtApp2 = (TextView) viewAppDetail
												.findViewById(R.id.rec_name2); // 应用2名称
										TextView txtApp3 = (TextView) viewAppDetail
												.findViewById(R.id.rec_name3); // 应用3名称
										ImageView imgApp1 = (ImageView) viewAppDetail
												.findViewById(R.id.recommend1);// 应用1图标
										ImageView imgApp2 = (ImageView) viewAppDetail
												.findViewById(R.id.recommend2);// 应用2图标
										ImageView imgApp3 = (ImageView) viewAppDetail
												.findViewById(R.id.recommend3);// 应用3图标
										ImageListener listener = ImageLoader
												.getImageListener(
														imgApp1,
														R.drawable.default_image,
														R.drawable.default_image);
										imageLoader.get(appItemList.get(0)
												.getImageUrl(), listener);
										ImageListener listener1 = ImageLoader
												.getImageListener(
														imgApp2,
														R.drawable.default_image,
														R.drawable.default_image);
										imageLoader.get(appItemList.get(1)
												.getImageUrl(), listener1);
										ImageListener listener2 = ImageLoader
												.getImageListener(
														imgApp3,
														R.drawable.default_image,
														R.drawable.default_image);
										imageLoader.get(appItemList.get(2)
												.getImageUrl(), listener2);

										txtApp1.setText(appItemList.get(0)
												.getName());
										txtApp2.setText(appItemList.get(1)
												.getName());
										txtApp3.setText(appItemList.get(2)
												.getName());

										// Each slot gets a click listener that opens that app's
										// own detail page.
										loadNewApp(appOne, appItemList.get(0));
										loadNewApp(appTwo, appItemList.get(1));
										loadNewApp(appThree, appItemList.get(2));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							messageHandler.sendMessage(message);

						}

					}, new ErrorListener() {
						// Only a toast is shown; the slots keep their layout contents.
						@Override
						public void onErrorResponse(VolleyError error) {
							Message msg = new Message();
							msg.obj = new HandlerMission() {
								@Override
								public void exec() {
									if (getActivity() != null) {
										Toast.makeText(
												getActivity(),
												"读取推荐的应用信息失败,请检查网络是否正常!",
												Toast.LENGTH_LONG).show();
									}
								}
							};
							messageHandler.sendMessage(msg);
						}
					});
			queue.add(jq);
		} else {

			// Below API 14 the same list is fetched with DataGeterImpl on a worker thread, and
			// icons are loaded with ShutterbugManager instead of imageLoader.
			new Thread() {
				@Override
				public void run() {
					if (NetTool.isConnecting(getActivity())) {
						new DataGeterImpl().getListData(
								new String[][] { { "order", "weight" },
										{ "type", classId },
										{ "page", "5" } }, new GetDataBackcall() {

									@Override
									public void errorBackcall(Object option) {
										Message msg = new Message();
										msg.obj = new HandlerMission() {
											@Override
											public void exec() {
												if (getActivity() != null) {
													Toast.makeText(
															getActivity(),
															"读取推荐的应用信息失败,请检查网络是否正常!",
															Toast.LENGTH_LONG)
															.show();
												}
											}
										};
										messageHandler.sendMessage(msg);
									}

									@Override
									public void backcall(Object option) {
										// 解析

										final List<AppListItemData> appItemList = (List<AppListItemData>) ((Object[]) option)[0];
										Message message = Message.obtain();
										message.obj = new HandlerMission() {
											@Override
											public void exec() {
												try {
													RelativeLayout appOne = (RelativeLayout) viewAppDetail
															.findViewById(R.id.app1); // 应用1
													RelativeLayout appTwo = (RelativeLayout) viewAppDetail
															.findViewById(R.id.app2); // 应用2
													RelativeLayout appThree = (RelativeLayout) viewAppDetail
															.findViewById(R.id.app3); // 应用3
													TextView txtApp1 = (TextView) viewAppDetail
															.findViewById(R.id.rec_name1); // 应用1名称
													TextView txtApp2 = (TextView) viewAppDetail
															.findViewById(R.id.rec_name2); // 应用2名称
													TextView txtApp3 = (TextView) viewAppDetail
															.findViewById(R.id.rec_name3); // 应用3名称
													ImageView imgApp1 = (ImageView) viewAppDetail
															.findViewById(R.id.recommend1);// 应用1图标
													ImageView imgApp2 = (ImageView) viewAppDetail
															.findViewById(R.id.recommend2);// 应用2图标
													ImageView imgApp3 = (ImageView) viewAppDetail
															.findViewById(R.id.recommend3);// 应用3图标
													shuttManager
															.download(appItemList
																	.get(0)
																	.getImageUrl(),
																	imgApp1);
													shuttManager
															.download(appItemList
																	.get(1)
																	.getImageUrl(),
																	imgApp2);
													shuttManager
															.download(appItemList
																	.get(2)
																	.getImageUrl(),
																	imgApp3);
													txtApp1.setText(appItemList
															.get(0).getName());
													txtApp2.setText(appItemList
															.get(1).getName());
													txtApp3.setText(appItemList
															.get(2).getName());

													loadNewApp(appOne,
															appItemList.get(0));
													loadNewApp(appTwo,
															appItemList.get(1));
													loadNewApp(appThree,
															appItemList.get(2));
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										messageHandler.sendMessage(message);

									}
								}, getActivity());

					}
				}
			}.start();
		}
	}

	/**
	 * 将新应用信息加载到布局,并加入监听事件
	 * 
	 * @param view
	 *            RelativeLayout组件
	 * @param data
	 *            AppListItemData类型数据
	 */
	private void loadNewApp(View view, final AppListItemData data) {
		// The tap copies every field of data into the bundle so MainAppDetail can open a detail
		// page for that app.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MainAppDetail.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", data.getId());
				bundle.putString("zq", data.getZq());
				bundle.putInt("did", data.getDid());
				bundle.putString("name", data.getName());
				bundle.putString("imageUrl", data.getImageUrl());
				bundle.putFloat("size", data.getSize());
				bundle.putString("token", data.getToken());
				bundle.putInt("grade", data.getGrade());
				bundle.putString("version", data.getVersion());
				bundle.putInt("classId", data.getClassId());
				bundle.putString("packageName", data.getPackageName());
				bundle.putInt("verionCode", data.getVerionCode());
				bundle.putInt("state", data.getState());
				bundle.putBoolean("zt", data.getZT());
				bundle.putBoolean("ka", data.getKA());

				bundle.putString("typename", data.getTypename());
				intent.putExtras(bundle);
				getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * 加载网络资源
	 * 
	 * @param rootView
	 *            RelativeLayout组件
	 */

	private void getNetInfo(final RelativeLayout rootView) {
		final AppDetailFragment appTmp = new AppDetailFragment();
		// Above API 13 the detail is fetched with Volley. Below it, a worker thread first checks
		// connectivity and then uses DataGeterImpl.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = NetAddress.getAppdetail(new String[][] { { "aid",
					appId + "" } });

			JsonObjectRequest jq = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// The response is parsed on delivery; everything that touches views or
							// shared fields waits for the posted mission.
							appDetailData = NetAddress.getAppde(response);
							Message message = Message.obtain();
							message.obj = new HandlerMission() {
								@Override
								public void exec() {
									try {
										String apksize = appDetailData
												.getSize();
										// Keeps the number before the first "M" of the size text.
										// Example: "23.5M" gives 23.5. Text that does not parse
										// throws, which skips the rest of the try but not getCard.
										size = Float.parseFloat(apksize
												.split("M")[0]);

										// These static and instance fields are refreshed from the
										// server, replacing the argument values that intView
										// showed.
										imgUrlString = appDetailData.getImgurl();
										typename = appDetailData.getTypename();
										did = appDetailData.getDid();
										urlForSdk = appDetailData.getUrl();
										kacount = appDetailData.getKacount();
										if (numGiftSize != null) {
											numGiftSize
													.setText("" + kacount);
										}
										txtType.setText(typename);
										txtYun.setText(appDetailData
												.getCorpname());
										txtVersion.setText(appDetailData
												.getVersion());
										txtSize.setText(appDetailData.getSize());
										// The intro is rendered as HTML on this path; the
										// older-device path flattens it to plain text instead.
										txtDesc.setText(Html
												.fromHtml(appDetailData
														.getAppIntro().trim()));

										setImgUrlString(imgUrlString); // 设置图片URL
										// A new array of nulls sized to the URLs is shared with
										// the adapter, and the loads below fill it slot by slot.
										imgBitmaps = new Bitmap[imgUrlString.length]; // 设置图片集合大小
										// 设置图片列表

										final ImageAdapter imageAdapter = new ImageAdapter(
												getActivity(), imgUrlString,
												imgBitmaps);
										gallery.setAdapter(imageAdapter);
										// When the gallery's focus changes, the pager is told not
										// to intercept touches.
										gallery.setOnFocusChangeListener(new View.OnFocusChangeListener() {

											@Override
											public void onFocusChange(View v,
													boolean hasFocus) {
												viewPager
														.requestDisallowInterceptTouchEvent(true);
											}
										});
										// 加入图片列表的显示事件
										for (int i = 0; i < appDetailData
												.getImgurl().length; i++) {
											final int position = i;
											String imageUrl = imgUrlString[i]
													.trim();
											imageLoader.get(
													imageUrl,
													new ImageListener() {

														@Override
														public void onErrorResponse(
																VolleyError error) {
															Message msg = new Message();
															msg.obj = new HandlerMission() {
																@Override
																public void exec() {
																	if (getActivity() != null) {
																		Toast.makeText(
																				getActivity(),
																				"读取数据失败,请检查网络是否正常!",
																				Toast.LENGTH_LONG)
																				.show();
																	}
																}
															};
															messageHandler
																	.sendMessage(msg);
														}

														@Override
														public void onResponse(
																ImageContainer response,
																boolean isImmediate) {
															try {
																// Volley's ImageLoader may call this first with
																// isImmediate true and a null bitmap while the
																// request is pending. That null is stored, and the
																// slot is filled and redrawn when the real bitmap
																// arrives.
																imgBitmaps[position] = response
																		.getBitmap();
																imageAdapter
																		.notifyDataSetChanged();
																if (GalleryActivity.imageAdapterBig != null) {
																	GalleryActivity.imageAdapterBig
																			.notifyDataSetChanged();
																}

															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});
										}
										// 结束显示

										if (brokeView != null) {
											brokeView.clearAnimation(); // 清除动画
											scrollView.setVisibility(View.VISIBLE);
											rootView.removeView(brokenNetView); // 移除断网视图
										}

										bar.setVisibility(View.GONE);
										scrollView.setVisibility(View.VISIBLE);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Called after the try, so gift data is requested even when
									// applying the detail failed partway.
									getCard();
								}
							};
							messageHandler.sendMessage(message);
						}
					}, new ErrorListener() {
						// On failure the content is hidden, and the offline view with its refresh
						// button is shown in its place.
						@Override
						public void onErrorResponse(VolleyError error) {
							Message msg = Message.obtain();
							msg.obj = new HandlerMission() {
								@Override
								public void exec() {
									try {
										scrollView.setVisibility(View.GONE); // 隐藏滚动视图
										initBrokenNetView(rootView); // 初始断网视图

										// The flag stops a second failure from adding the same
										// view again. The view is sized to the root's current
										// width and height.
										if (!isBrokenNetViewAdded) {
											rootView.addView(brokenNetView,
													new ViewGroup.LayoutParams(rootView
															.getWidth(),
															rootView.getHeight()));
											isBrokenNetViewAdded = true;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							messageHandler.sendMessage(msg);
						}
					});

			queue.add(jq);
		} else {
			new Thread() {
				@Override
				public void run() {
					if (NetTool.isConnecting(getActivity())) {
						new DataGeterImpl()
								.getData(
										new String[][] { { "aid", appId + "" } },
										new GetDataBackcall() {

											@Override
											public void backcall(Object option) {
												appDetailData = (AppDetailListData) option;
												Message message = Message
														.obtain();
												message.obj = new HandlerMission() {
													@Override
													public void exec() {
														try {
															// Unlike the Volley path, size is not re-parsed
															// here, so the value from the arguments stays in
															// use.
															imgUrlString = appDetailData
																	.getImgurl();
															typename = appDetailData
																	.getTypename();
															did = appDetailData
																	.getDid();
															kacount = appDetailData
																	.getKacount();
															if (numGiftSize != null) {
																numGiftSize
																		.setText(""
																				+ kacount);
															}
															txtType.setText(typename);
															txtYun.setText(appDetailData
																	.getCorpname());
															txtVersion
																	.setText(appDetailData
																			.getVersion());
															txtSize.setText(appDetailData
																	.getSize());
															// Unlike the Volley path, the HTML is flattened here
															// to trimmed plain text.
															txtDesc.setText(
																	Html.fromHtml(
																			appDetailData
																					.getAppIntro()
																					.trim())
																			.toString()
																			.trim());

															setImgUrlString(imgUrlString); // 设置图片URL
															imgBitmaps = new Bitmap[imgUrlString.length]; // 设置图片集合大小

															// 设置图片列表
															final ImageAdapter imageAdapter = new ImageAdapter(
																	getActivity(),
																	imgUrlString,
																	imgBitmaps);
															gallery.setAdapter(imageAdapter);
															gallery.setOnFocusChangeListener(new View.OnFocusChangeListener() {

																@Override
																public void onFocusChange(
																		View v,
																		boolean hasFocus) {
																	viewPager
																			.requestDisallowInterceptTouchEvent(true);
																}
															});
															// 加入图片列表的显示事件
															for (int i = 0; i < appDetailData
																	.getImgurl().length; i++) {
																final int position = i;
																final String imageUrl = imgUrlString[i]
																		.trim();
																// ShutterbugManager fills slots the same way as the
																// Volley loop; a failed image leaves its slot null
																// and shows nothing.
																shuttManager
																		.download(
																				imageUrl,
																				new ShutterbugManagerListener() {
																					@Override
																					public void onImageSuccess(
																							ShutterbugManager shutterbugManager,
																							Bitmap bitmap,
																							String url) {
																						try {
																							imgBitmaps[position] = bitmap;
																							imageAdapter
																									.notifyDataSetChanged();
																							if (GalleryActivity.imageAdapterBig != null) {
																								GalleryActivity.imageAdapterBig
																										.notifyDataSetChanged();
																							}
																						} catch (Exception e) {
																							e.printStackTrace();
																						}

																					}

																					@Override
																					public void onImageFailure(
																							ShutterbugManager shutterbugManager,
																							String url) {

																					}
																				});
															}
															// 结束显示

															if (brokeView != null) {
																brokeView
																		.clearAnimation(); // 清除动画
																scrollView
																		.setVisibility(View.VISIBLE);
																rootView.removeView(brokenNetView); // 移除断网视图

															}

															bar.setVisibility(View.GONE);
															scrollView
																	.setVisibility(View.VISIBLE);
														} catch (Exception e) {
															e.printStackTrace();
														}

														getCard();

													}
												};

												messageHandler
														.sendMessage(message);
											}

											@Override
											public void errorBackcall(
													Object option) {
												Message msg = new Message();
												msg.obj = new HandlerMission() {
													@Override
													public void exec() {
														if (getActivity() != null) {
															Toast.makeText(
																	getActivity(),
																	"读取数据失败,请检查网络是否正常!",
																	Toast.LENGTH_LONG)
																	.show();
														}
													}
												};
												messageHandler.sendMessage(msg);
											}
										}, getActivity());
					} else {
						// With no connection the offline view is shown without attempting the
						// request.
						Message msg = Message.obtain();
						msg.obj = new HandlerMission() {
							@Override
							public void exec() {
								scrollView.setVisibility(View.GONE); // 隐藏滚动视图
								initBrokenNetView(rootView); // 初始断网视图
								if (!isBrokenNetViewAdded) {
									rootView.addView(brokenNetView,
											new ViewGroup.LayoutParams(rootView
													.getWidth(), rootView
													.getHeight()));
									isBrokenNetViewAdded = true;
								}
							}
						};
						messageHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * 去掉文本中指定名称的带属性HTML开始标签
	 * 
	 * @param source
	 *            String type
	 * @param tag
	 *            String type
	 * @return String 处理过的字符串
	 */
	public static String fiterHtmlTag(String source, String tag) {
		// Matches an opening tag named tag that has at least one whitespace after the name, and
		// deletes it. Example: tag "img" turns "a<img src=x>b" into "ab", but a bare "<img>" and
		// closing tags stay. tag is put into the pattern unescaped, so any regex characters in it
		// take effect.
		String regxp = "<\\s*" + tag + "\\s+([^>]*)\\s*>";
		Pattern pattern = Pattern.compile(regxp);
		Matcher matcher = pattern.matcher(source);
		StringBuffer sb = new StringBuffer();
		// appendReplacement copies the text before each match and drops the match itself;
		// appendTail then adds whatever follows the last match.
		boolean result1 = matcher.find();
		while (result1) {
			matcher.appendReplacement(sb, "");
			result1 = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 显示断网视图
	 * 
	 * @param rootView
	 *            RelativeLayout类型
	 */

	private void initBrokenNetView(final RelativeLayout rootView) {
		// The offline view is inflated once and reused, so the refresh listener is attached only
		// on the first call.
		if (brokenNetView == null) {
			brokenNetView = getActivity().getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView
					.findViewById(R.id.broken_net_refresh);
			// Refresh spins the icon, clears the added flag and reruns getNetInfo. A success
			// removes the view, and a failure shows it again.
			brokeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtil.loadanim(brokeView, getActivity(),
							R.anim.xuanzhuan);
					isBrokenNetViewAdded = false;
					getNetInfo(rootView);
				}
			});
		}
	}

	/**
	 * 绑定布局中的ID
	 */
	private void findview() {
		// The pager belongs to the hosting activity, so it is looked up there rather than in this
		// fragment's layout.
		viewPager = (ViewPager) getActivity().findViewById(R.id.vPager);

		imageIcon = (ImageView) viewAppDetail.findViewById(R.id.app_ico_img); // 图标
		txtYun = (TextView) viewAppDetail.findViewById(R.id.yunying); // 运营商
		txtVersion = (TextView) viewAppDetail.findViewById(R.id.banben); // 版本
		txtName = (TextView) viewAppDetail.findViewById(R.id.app_name_text); // 名称
		txtType = (TextView) viewAppDetail.findViewById(R.id.typesize); // 类型
		txtSize = (TextView) viewAppDetail.findViewById(R.id.game_size_tv); // 大小
		imageGrade = (ImageView) viewAppDetail.findViewById(R.id.xingji_val); // 等级
		txtDesc = (TextView) viewAppDetail.findViewById(R.id.desc); // 描述
		show_more = (ImageView) viewAppDetail.findViewById(R.id.show_more);
		show_more_lin = (LinearLayout) viewAppDetail
				.findViewById(R.id.show_more_lin);
		scrollView = (ScrollView) viewAppDetail.findViewById(R.id.scroll); // 滚动视图
		gallery = (HorizontalListView) viewAppDetail
				.findViewById(R.id.gallery11); // 图片列表视图
		bar = (ProgressBar) viewAppDetail.findViewById(R.id.progressbar); // 进度条
		listGift = (ListView) viewAppDetail.findViewById(R.id.gift_list); // 游戏礼包列表视图
		lincontent2 = (RelativeLayout) viewAppDetail
				.findViewById(R.id.gift_content); // 游戏礼包布局
		linGift = (LinearLayout) viewAppDetail.findViewById(R.id.gameGift_lin);
		relNewCard = (RelativeLayout) viewAppDetail
				.findViewById(R.id.relnewcard); // 豪华大礼包布局

		dwbButton = (DrawableCenterTextView) viewAppDetail
				.findViewById(R.id.sw_dw_free); // 下载按钮
		upButton = (DrawableCenterTextView) viewAppDetail
				.findViewById(R.id.sw_dw_update); // 更新按钮
		insButton = (DrawableCenterTextView) viewAppDetail
				.findViewById(R.id.sw_dw_install); // 安装按钮
		dwingRelativeLayout = (RelativeLayout) viewAppDetail.findViewById(R.id.sw_dwing_status); // 正在下载状态按钮
		paseRelativeLayout = (RelativeLayout) viewAppDetail.findViewById(R.id.sw_dw_pause_status); // 暂停状态按钮
		insRelativeLayout = (RelativeLayout) viewAppDetail.findViewById(R.id.sw_dw_installed_status); // 安装成功状态按钮
		star = (ImageButton) viewAppDetail.findViewById(R.id.sw_start); // 开始按钮
		pause = (ImageButton) viewAppDetail.findViewById(R.id.sw_pause); // 暂停按钮
		cancelpa = (ImageButton) viewAppDetail.findViewById(R.id.sw_cancel_pa); // 取消按钮
		canceldw = (ImageButton) viewAppDetail.findViewById(R.id.sw_cancel_dw); // 取消按钮
		relDownload = (RelativeLayout) viewAppDetail
				.findViewById(R.id.download_rel);
		// A negative size from the arguments hides the whole download area.
		if (size < 0) {
			relDownload.setVisibility(View.GONE);
		}
		dwbButton.setOnClickListener(listener);
		upButton.setOnClickListener(listener);
		insButton.setOnClickListener(listener);
		star.setOnClickListener(listener);
		pause.setOnClickListener(listener);
		cancelpa.setOnClickListener(listener);
		canceldw.setOnClickListener(listener);

		openButton = (DrawableCenterTextView) viewAppDetail
				.findViewById(R.id.sw_open); // 打开按钮
		openButton.setOnClickListener(listener);
		gallery.setFadingEdgeLength(0);
		show_more_lin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the collapsed description expands it to all lines, and
				// the next tap returns it to 4 lines ending in an ellipsis.
				if (descCollapsed) {
					descCollapsed = false;
					show_more.setBackgroundResource(R.drawable.close_lin);
					txtDesc.setEllipsize(null);
					txtDesc.setSingleLine(false);
				} else {
					descCollapsed = true;
					txtDesc.setEllipsize(TextUtils.TruncateAt.END);
					txtDesc.setLines(4);
					show_more.setBackgroundResource(R.drawable.showmore);
				}
			}
		});

		// Horizontal drags on the gallery could otherwise be taken by the outer ViewPager or the
		// vertical ScrollView. On move, up and scroll, both parents are told not to intercept, and
		// a cancel hands control back to them.
		gallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					viewPager.requestDisallowInterceptTouchEvent(false);
					scrollView.requestDisallowInterceptTouchEvent(false);
					break;
				case MotionEvent.ACTION_SCROLL:
					viewPager.requestDisallowInterceptTouchEvent(true);
					scrollView.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					viewPager.requestDisallowInterceptTouchEvent(true);
					scrollView.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_MOVE:
					viewPager.requestDisallowInterceptTouchEvent(true);
					scrollView.requestDisallowInterceptTouchEvent(true);
					break;
				}
				// Returning false leaves the event to the gallery's own scrolling and item clicks.
				return false;
			}
		});
		// Taps open GalleryActivity through OnItemClick.
		gallery.setOnItemClickListener(new OnItemClick(getActivity()));
	}

	// 免费下载 && updata
	private void downloadSw() {
		// Progress polling is started before the mission is queued, and the downloading layout is
		// shown at once.
		downloading();
		Message msg = new Message();
		msg.obj = new HandlerMission() {

			@Override
			public void exec() {
				dwbButton.setVisibility(View.GONE);
				upButton.setVisibility(View.GONE);
				insButton.setVisibility(View.GONE);
				dwingRelativeLayout.setVisibility(View.VISIBLE);
				paseRelativeLayout.setVisibility(View.GONE);
				insRelativeLayout.setVisibility(View.GONE);
			}

		};
		messageHandler.sendMessage(msg);
		new Thread() {
			@Override
			public void run() {
				// The statistics call, the mission start and the counter update run off the main
				// thread.
				GetApkInfoOnPhone.sendTongji(getActivity(), ""
						+ appData.getId(), appData.getToken());
				// The listener reports the queue result: "等待中" turns the download button into a
				// waiting label, and any other string shows the queue-full toast.
				DownloadMessionManager.startNewDownloadMession(appData,
						getActivity(), new StateListen() {
							@Override
							public void state(final String option) {
								if (option.equals("等待中")) {
									Message msg = new Message();
									msg.obj = new HandlerMission() {

										@Override
										public void exec() {
											dwbButton.setVisibility(View.VISIBLE);
											dwbButton.setText("等待中");
											upButton.setVisibility(View.GONE);
											insButton.setVisibility(View.GONE);
											dwingRelativeLayout.setVisibility(View.GONE);
											paseRelativeLayout.setVisibility(View.GONE);
											insRelativeLayout.setVisibility(View.GONE);
										}

									};
									messageHandler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.obj = new HandlerMission() {
										@Override
										public void exec() {
											if (getActivity() != null) {
												Toast.makeText(getActivity(),
														"下载队列已满", Toast.LENGTH_SHORT)
														.show();
											}
										}
									};
									messageHandler.sendMessage(msg);
								}
							}

						});
				// Raises the shared download counter and announces it under
				// mainapp_download_notice. Any exception from the broadcast, such as having no
				// attached activity, is ignored.
				MainAppDetail.downloadSize++;
				try {
					getActivity()
							.sendBroadcast(
									new Intent()
											.setAction("mainapp_download_notice"));
				} catch (Exception e) {
				}
			}
		}.start();
	}

	// 更新进度条
	private void downloading() {
		// The downloading layout's progress bar becomes the active one.
		progress = (CustomProgress) viewAppDetail
				.findViewById(R.id.down_manage_progress_dwing);
		isFresh = true;
		new Thread() {
			@Override
			public void run() {
				// The state read here picks the layout: WAITING shows the waiting label, and ING
				// shows the downloading layout and starts polling. Any other state, or no record
				// at all, ends the thread.
				downMissonData = downFileDao.getDownMissonData(appId);
				if (downMissonData != null) {
					if(downMissonData.getState()==DataTypeMap.DownMissionState.WAITING){
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								dwbButton.setVisibility(View.VISIBLE);
								dwbButton.setText("等待中");
								upButton.setVisibility(View.GONE);
								insButton.setVisibility(View.GONE);
								dwingRelativeLayout.setVisibility(View.GONE);
								paseRelativeLayout.setVisibility(View.GONE);
								insRelativeLayout.setVisibility(View.GONE);
							}
						};
						messageHandler.sendMessage(msg);
					}else if (downMissonData.getState() == DataTypeMap.DownMissionState.ING) {

					Message message1 = Message.obtain();
					message1.obj = new HandlerMission() {
						
						@Override
						public void exec() {
							dwbButton.setVisibility(View.GONE);
							dwbButton.setText("免费下载");
							upButton.setVisibility(View.GONE);
							insButton.setVisibility(View.GONE);
							dwingRelativeLayout.setVisibility(View.VISIBLE);
							paseRelativeLayout.setVisibility(View.GONE);
							insRelativeLayout.setVisibility(View.GONE);
						}
					};
					messageHandler.sendMessage(message1);
					// Polls every 500 ms until isFresh turns false. The FileDownloader is looked
					// up by appId on each pass, and a pass with no downloader is simply skipped.
					while (isFresh) {
						try {
							sleep(500);
						} catch (InterruptedException e1) {
						}
						final FileDownloader downjudge = DownloadMessionManager.fileDownloaderMap
								.get(appId);
						if (downjudge != null) {
							// Only unfinished downloads are drawn; once downloadSize reaches the
							// file size, nothing more is posted.
							if (downjudge.getFileSize() > downjudge.downloadSize) {

								final long filesize = downjudge.getFileSize();
								
								Message message = Message.obtain();
								message.obj = new HandlerMission() {
									
									@Override
									public void exec() {
										double nowprogress=0;
										long downloadSize=downjudge.downloadSize;
										if (filesize != 0) {
											// Long arithmetic truncates before the value becomes a
											// double. Example: 3,500,000 of 10,000,000 bytes gives
											// 350,000,000,000 / 10,000,000 = 35. A result of zero
											// is drawn as 1, so the bar never shows empty.
											nowprogress = (100 * downloadSize / filesize);
										}
										
										progress.setsize(size);
										if (nowprogress == 0) {
											progress.setProgress(1);
										} else {
											progress.setProgress((int) nowprogress);
										}
									}
								};
								messageHandler.sendMessage(message);
							}
						}
					}
				   }  
				
				}

			};
		}
		.start();
		}

	private void swInstall() {
		try {	
			// Looks up the downloaded record. A missing APK file deletes that record and shows a
			// toast, and a null record or any other exception is caught and printed.
			final AppData installAppData = downFileDao
					.getDownloadedData(appData.getId());
			File file = new File(installAppData.getApkPath());
			if (!file.exists()) {
				DownFileDao df = DownFileDao
						.getInstance(getActivity());
				df.deleteDownInstall(appData.getId());
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"安装包不存在", Toast.LENGTH_SHORT).show();
				}
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Installation runs on a worker thread with the stored APK path and this
						// fragment's package name.
						PackageUtils.installSilent(getActivity()
								.getApplicationContext(), installAppData
								.getApkPath(), packagename, installAppData,
								null, null);

					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void swUpdate() {
		
			// An update runs the same flow as a fresh download.
			downloadSw();
		
	}

	private void swStart() {
		// The worker reloads the saved mission, restarts polling and requeues the mission, with
		// the same waiting and queue-full feedback as downloadSw.
		new Thread() {
			@Override
			public void run() {
				downMissonData = downFileDao.getDownMissonData(appId);

				downloading();
				DownloadMessionManager.startNewDownloadMession(downMissonData,
						getActivity(), new StateListen() {
							@Override
							public void state(final String option) {
								if (option.equals("等待中")) {
									Message msg = new Message();
									msg.obj = new HandlerMission() {

										@Override
										public void exec() {
											dwbButton.setVisibility(View.VISIBLE);
											dwbButton.setText("等待中");
											upButton.setVisibility(View.GONE);
											insButton.setVisibility(View.GONE);
											dwingRelativeLayout.setVisibility(View.GONE);
											paseRelativeLayout.setVisibility(View.GONE);
											insRelativeLayout.setVisibility(View.GONE);
										}

									};
									messageHandler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.obj = new HandlerMission() {
										@Override
										public void exec() {
											if (getActivity() != null) {
												Toast.makeText(getActivity(),
														"下载队列已满", Toast.LENGTH_SHORT)
														.show();
											}
										}
									};
									messageHandler.sendMessage(msg);
								}
							}
						});
			};
		}.start();

		// 下载队列中

		Message msg = new Message();
		// The downloading layout is shown immediately, before the worker has requeued anything.
		msg.obj = new HandlerMission() {

			@Override
			public void exec() {
				dwbButton.setVisibility(View.GONE);
				upButton.setVisibility(View.GONE);
				insButton.setVisibility(View.GONE);
				dwingRelativeLayout.setVisibility(View.VISIBLE);
				paseRelativeLayout.setVisibility(View.GONE);
				insRelativeLayout.setVisibility(View.GONE);
			}

		};
		messageHandler.sendMessage(msg);

	}

	private void swPause() {
		try {
			// Switches the active bar to the paused layout before the worker computes progress
			// into it.
			progress = (CustomProgress) viewAppDetail
					.findViewById(R.id.down_manage_progress_pa);
			new Thread() {

				@Override
				public void run() {
					final FileDownloader downjudge = DownloadMessionManager.fileDownloaderMap
							.get(appId);
					// A live downloader gives exact byte counts; without one, getSizeforInt
					// rebuilds progress from the saved per-part log.
					if (downjudge != null) {
						fileSize = downjudge.getFileSize();
						fileDownloadSize = downjudge.downloadSize;
						
					    if(fileSize>fileDownloadSize){
					    	double nowprogress=0;
						if (fileSize != 0) {
							// Uses the same formula as downloading. Example: 2,000,000 of
							// 8,000,000 bytes gives 25, and a result of 0 is drawn as 1.
							nowprogress = (100 * fileDownloadSize / fileSize);
						}
						progress.setsize(size);
						if (nowprogress == 0) {
							progress.setProgress(1);
						} else {
							progress.setProgress((int) nowprogress);
						}
					 }
					} else {
							downMissonData = downFileDao
									.getDownMissonData(appId);
							getSizeforInt(downMissonData, progress);
					}
					// Polling stops before the mission does, so the loop in downloading ends on
					// its next pass.
					isFresh = false;
					DownloadMessionManager.stopDownMisson(appId);

				};
			}.start();

			Message msg = new Message();
			msg.obj = new HandlerMission() {

				@Override
				public void exec() {
					dwbButton.setVisibility(View.GONE);
					upButton.setVisibility(View.GONE);
					insButton.setVisibility(View.GONE);
					dwingRelativeLayout.setVisibility(View.GONE);
					paseRelativeLayout.setVisibility(View.VISIBLE);
					insRelativeLayout.setVisibility(View.GONE);
				}

			};
			// The paused layout is posted right away, without waiting for the worker.
			messageHandler.sendMessage(msg);
		} catch (Exception e) {
		}
	}

	/**
	 * 取消下载
	 */
	private void swCancel() {
		
		// Only an existing mission record opens the confirm dialog; with none, the tap does
		// nothing.
		DownMissonData appdate = DownFileDao.getInstance(
				getActivity().getApplicationContext()).getDownMissonData(
				appId);
		if (appdate != null) {
			downingDialogShow(appdate.getName(), appdate.getApkUrl(),
					appdate.getId());
		}

	}

	/**
	 * 打开应用
	 */
	private void swOpen() {
		ApkUtil.runApp(appData.getPackageName());
	}

	/**
	 * 卸载应用
	 */
	private void swUninstall() {
		ApkUtil.uninstall(appData.getPackageName());
	}

	/**
	 * 取消下载时显示的对话框
	 * 
	 * @param name
	 *            String类型
	 * @param path
	 *            String类型
	 * @param id
	 *            int类型
	 */

	private void downingDialogShow(final String name, final String path,
			final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("确定删除?");
		builder.setMessage(name);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The counter is never taken below 0, and the broadcast goes out only when the
				// counter changed.
				if (MainAppDetail.downloadSize > 0) {
					MainAppDetail.downloadSize--;
					getActivity().sendBroadcast(
							new Intent().setAction("mainapp_download_notice"));
				}
				// The path argument is deleted when it names an existing file; swCancel passes the
				// mission's APK url here.
				if (path != null) {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
				}
				fileSize = 0;
				fileDownloadSize = 0;
				// The mission is stopped and its progress record deleted, and then the plain
				// download button is shown again.
				DownloadMessionManager.stopDownMisson(id);
				FileService fileService = new FileService(getActivity());
				fileService.deleteDowning(id);

				Message msg = new Message();
				msg.obj = new HandlerMission() {

					@Override
					public void exec() {
						dwbButton.setVisibility(View.VISIBLE);
						upButton.setVisibility(View.GONE);
						insButton.setVisibility(View.GONE);
						dwingRelativeLayout.setVisibility(View.GONE);
						paseRelativeLayout.setVisibility(View.GONE);
						insRelativeLayout.setVisibility(View.GONE);
					}

				};
				messageHandler.sendMessage(msg);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the queued Volley requests whose tag is this fragment.
		queue.cancelAll(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// showData runs here only when the tab becomes visible; onResume covers the case where the
		// tab was already visible.
		if (isVisibleToUser) {
			showData();
		}
	}

	private void showData() {
		// Only the first call does anything, and it clears isInit.
		if (isInit) {
			isInit = false;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.getUserVisibleHint()) {
			showData();	
		}
		// Button state is recomputed on every resume, because downloads and installs can change
		// while the page is away.
		reFush();
		MobclickAgent.onPageStart("AppDetailFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		// Stops the polling loop in downloading while the page is not in the foreground; reFush in
		// onResume restarts polling where a mission is running.
		isFresh = false;
		super.onPause();
		MobclickAgent.onPageEnd("AppDetailFragment");
	}

	private void reFush() {
		new Thread() {
			@Override
			public void run() {
			
				// Runs off the main thread because it reads the database and the package manager,
				// and the thread is raised to display priority.
				downMissonData = downFileDao.getDownMissonData(appId);
				
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
				PackageInfo appPackInfo = PackageTool
						.getInstalledAppInfoByPackageName(getActivity(),
								appData.getPackageName());
				final AppData donefile = downFileDao
						.getDownloadedData(appData.getId());
				// The installed version code, compared with appData's, decides the branch.
				// Example: installed 5 and offered 7 takes this update branch; installed 7 shows
				// the installed layout; not installed leads to the download, install or progress
				// branches.
				if (appPackInfo != null
						&& appPackInfo.versionCode < appData.getVerionCode()) {
					if (donefile != null) {
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								// State 3 shows "安装中" and disables the button, and state 7 shows
								// "安装" and enables it. Other states leave the install button as it
								// was.
								if (donefile.getState() == 3) {
									insButton.setVisibility(View.VISIBLE);
									insButton.setText("安装中");
									insButton.setClickable(false);
								} else if (donefile.getState() == 7) {
									insButton.setText("安装");
									insButton.setVisibility(View.VISIBLE);
									insButton.setClickable(true);
								}
								dwbButton.setVisibility(View.GONE);
								upButton.setVisibility(View.GONE);
				
								dwingRelativeLayout.setVisibility(View.GONE);
								paseRelativeLayout.setVisibility(View.GONE);
								insRelativeLayout.setVisibility(View.GONE);

							}

						};
						messageHandler.sendMessage(msg);
					}else if (downMissonData != null) {
						downloading();
					} else {
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								dwbButton.setVisibility(View.GONE);
								upButton.setVisibility(View.VISIBLE);
								insButton.setVisibility(View.GONE);
								dwingRelativeLayout.setVisibility(View.GONE);
								paseRelativeLayout.setVisibility(View.GONE);
								insRelativeLayout.setVisibility(View.GONE);
							}

						};
						messageHandler.sendMessage(msg);
					}
				} else if (appPackInfo != null
						&& appPackInfo.versionCode >= appData.getVerionCode()) {
					Message msg = new Message();
					msg.obj = new HandlerMission() {

						@Override
						public void exec() {
							dwbButton.setVisibility(View.GONE);
							upButton.setVisibility(View.GONE);
							insButton.setVisibility(View.GONE);
							dwingRelativeLayout.setVisibility(View.GONE);
							paseRelativeLayout.setVisibility(View.GONE);
							insRelativeLayout.setVisibility(View.VISIBLE);
						}

					};
					messageHandler.sendMessage(msg);
				} else if (appPackInfo == null) {
					// Not installed: a downloaded record offers install. State 3 is shown as "安装中"
					// with the button disabled, and any other state as "安装".
					if (downFileDao.getDownloadedData(appData.getId()) != null) {
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								dwbButton.setVisibility(View.GONE);
								upButton.setVisibility(View.GONE);
								if (downFileDao.getDownloadedData(
										appData.getId()).getState() == 3) {
									insButton.setVisibility(View.VISIBLE);
									insButton.setText("安装中");
									insButton.setClickable(false);
								} else {
									insButton.setVisibility(View.VISIBLE);
									insButton.setText("安装");
									insButton.setClickable(true);
								}
								dwingRelativeLayout.setVisibility(View.GONE);
								paseRelativeLayout.setVisibility(View.GONE);
								insRelativeLayout.setVisibility(View.GONE);
							}

						};
						messageHandler.sendMessage(msg);
					} else if (downFileDao.getDownMissonData(appData.getId()) != null
							&& downFileDao.getDownMissonData(appData.getId())
									.getState() != DataTypeMap.DownMissionState.PAUSE) {
						// A mission that is not paused resumes progress polling, a paused one
						// rebuilds the paused layout through swPause, and no record offers the
						// download button.
						downloading();
					} else if (downFileDao.getDownMissonData(appData.getId()) != null
							&& downFileDao.getDownMissonData(appData.getId())
									.getState() == DataTypeMap.DownMissionState.PAUSE) {

						swPause();
					} else if (downFileDao.getDownMissonData(appData.getId()) == null) {
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								dwbButton.setVisibility(View.VISIBLE);
								upButton.setVisibility(View.GONE);
								insButton.setVisibility(View.GONE);
								dwingRelativeLayout.setVisibility(View.GONE);
								paseRelativeLayout.setVisibility(View.GONE);
								insRelativeLayout.setVisibility(View.GONE);
							}

						};
						messageHandler.sendMessage(msg);
					}
				}
			};
		}.start();

	}

	/**
	 * Opens GalleryActivity with the tapped image index, the app id as a string and the app name.
	 */
	public class OnItemClick implements AdapterView.OnItemClickListener {
		private final Context mContext;

		public OnItemClick(Context c) {
			mContext = c;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(mContext, GalleryActivity.class);
			// The id is the image's index in the full URL array, which GalleryActivity shows.
			intent.putExtra("position", (int) id);
			intent.putExtra("appid", ""+appId);
			intent.putExtra("name", name);
			mContext.startActivity(intent);
		}
	}
//  同步安装状态
	private final BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only intents whose "flush" extra is "1" trigger reFush, so install-state changes
			// elsewhere update the buttons here.
			if(intent.getStringExtra("flush")!=null&&intent.getStringExtra("flush").equals("1")){
				reFush();
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered at maximum priority in onStart and removed in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gamedog.mainapp");
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(myReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(myReceiver);
	}
	/**
	 * 获取下载进度
	 * @param downMissonData
	 * @param progress
	 */
	private void getSizeforInt(final DownMissonData downMissonData,final CustomProgress progress) {
		// Rebuilds paused progress from the saved per-part byte counts when no downloader is
		// running.
		new Thread(new Runnable() {
			long download=0;
			@Override
			public void run() {
				FileService fileService = new FileService(getActivity());
				
				// The log is keyed by the mission's download URL, and its entries are copied into
				// a ConcurrentHashMap before they are summed.
				Map<Integer, Long> logdata = fileService.getData(DownloadUtil.getDowmloadUrl(downMissonData.getId(),downMissonData.getToken()));
				ConcurrentHashMap<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
				if (logdata.size() > 0) {
					for (Map.Entry<Integer, Long> entry : logdata.entrySet())
						data.put(entry.getKey(), entry.getValue());
				}
				// Only logs with exactly 5 entries (keys 1 to 5) or exactly 1 entry (key 1) are
				// summed. Any other count leaves download at 0, which is drawn as 1.
				if (data.size() == 5) {
					for (int i = 0; i < 5; i++) {

						download = download + data.get(i + 1);
					}
				} else if (data.size() == 1) {
					for (int i = 0; i < 1; i++) {
						download = download + data.get(i + 1);
					}
				}
				Message message = Message.obtain();
				message.obj = new HandlerMission() {
					@Override
					public void exec() {
						// Converts to whole megabytes by long division before rounding. Example:
						// 5,767,168 bytes gives 5, not 5.5, which becomes 5.00 after scaling; with
						// a mission size of 20, (5.0 / 20) * 100 = 25.
						BigDecimal b = new BigDecimal(download / 1024 / 1024);
						double f1 = b.setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						int progressint = (int) ((f1 / downMissonData.getSize()) * 100);
						progress.setsize(size);
						if (progressint == 0) {
							progress.setProgress(1);
						} else {
							progress.setProgress(progressint);
						}
					}
				};
				messageHandler.sendMessage(message);
			}
		}).start();
	}

}
