/*
 * Builds the home screen of the gift app: a swipeable top banner, one featured image, two gift
 * lists, and a popup whose buttons open the user's card page or start a share. On API levels above
 * HONEYCOMB_MR2, the data comes from Volley JSON requests on the shared queue. On older levels,
 * DataGeterImpl is called on plain threads and answers through GetDataBackcall callbacks. Either
 * way, UI changes made from a callback or a worker thread are wrapped in a HandlerMission and sent
 * to a handler bound to the main looper. A network failure lays a full-size overlay over the root
 * layout, whose refresh button reruns initData, and a later successful list load removes the
 * overlay again.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.BannerAdapter;
import com.rensavik.androidbox.adapter.NoviciateCardAdapter;
import com.rensavik.androidbox.common.BannerData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.view.GalleryExt;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class IndexPage extends Activity {
	/**
	 * Set once the broken-network overlay is added to rootView. The refresh button clears it so a
	 * later failure may add the overlay again. showErrorView also checks that the overlay has no
	 * parent, so it is never added twice while attached.
	 */
	private boolean isBrokenNetViewAdded = false;
	private RelativeLayout rootView;// 根布局
	/**
	 * brokenNetView is inflated lazily by initBrokenNetView. banner holds the gallery and three
	 * position dots, and is inserted into scrollview only once banner data arrives.
	 */
	private View brokenNetView, banner;
	/**
	 * brokeView is the refresh icon inside the overlay. The list callbacks treat a non-null
	 * brokeView as a sign that the overlay was built and may need removing.
	 */
	private ImageView brokeView, btn_more, btn_more1;
	private GalleryExt gallery;
	private ImageLoader imageLoader;
	private ImageView ivAlbum1, ivAlbum2;
	/*
	 * 礼包列表部分
	 */
	private ListView djlist, zxlist;
	private ProgressBar progressBarLoding;
	/**
	 * Passed as the second argument of getGameForGiftData by fetchList, used only on the
	 * pre-API-14 path.
	 */
	private String isRemen = "1";// 是否热门,1为热门
	/**
	 * Taken from index 0 of the Object[] handed to the list callbacks. gameForGiftData feeds
	 * djlist with adapter type 1, and gameForGiftDataZx feeds zxlist with type 2.
	 */
	private List<GameForGiftData> gameForGiftData, gameForGiftDataZx;
	private NoviciateCardAdapter djAdapter, zxAdapter;
	public ImageView menuBtn;
	/**
	 * Overwritten by each banner and featured-image response, so it holds the flag from whichever
	 * arrived last.
	 */
	private boolean next = false;
	private Handler handler;
	private RequestQueue queue;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private DisplayMetrics _dm;
	private LinearLayout scrollview;
	private LayoutInflater inflater;
	/**
	 * The popup is built in onCreate around the window view, and initPopWinListener wires its
	 * buttons.
	 */
	private PopupWindow pop;// 我的礼包弹出窗口
	private View window;
	/**
	 * -1 means not logged in. It is loaded from the preferences by initUserData and by the share
	 * button.
	 */
	private int uid = -1;

	/**
	 * Order matters here: inflater and window must exist before initView and initPopWinListener
	 * use them, and initView must find the lists before intNewGame, initData and the callbacks
	 * touch them. intNewGame runs only on API 14 and later, giving both lists a placeholder
	 * adapter until real data replaces it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_page);
		inflater = getLayoutInflater();
		window = View.inflate(getApplicationContext(),
				R.layout.gift_popubwindow, null);
		pop = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable together with setOutsideTouchable lets a touch outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		getWindow().setSoftInputMode(   
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE   
		        |WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		// 创建SharedPreferences对象
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// Bound to the main looper, so messages sent from Volley listeners, worker threads or the
		// Timer thread are handled on the UI thread.
		handler = new MessageHandler(Looper.getMainLooper());

		// The Volley queue is shared app-wide. The image loader keeps decoded bitmaps in a
		// BitmapCache so repeated URLs are not decoded again.
		queue = MainApplication.queue;
		imageLoader = new ImageLoader(queue, new BitmapCache());

		PushAgent.getInstance(this).onAppStart();
		initView();
		if(Build.VERSION.SDK_INT> Build.VERSION_CODES.HONEYCOMB_MR2){
			intNewGame();
		}

		initAd();
		intBannerDate();
		initData();
		initViewListener();
		initPopWinListener();
		// 微信中分享
		// umeng social
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent
				.setShareContent("930卡箱免费领到手游大礼包啦,公众号：examplegift");
		weixinContent.setTitle("930卡箱-微信一键领手游礼包！");
		weixinContent.setTargetUrl("www.giftbox.example/m/fahao_wxshare.php");
		weixinContent.setShareImage(new UMImage(IndexPage.this,
				"http://www.giftbox.example/img/wxshared_logo.jpg"));
		MainApplication.mController.setShareMedia(weixinContent);

		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent("930卡箱免费领到手游大礼包啦,公众号：examplegift");
		circleMedia.setTitle("930卡箱-微信一键领手游礼包！");
		circleMedia.setTargetUrl("www.giftbox.example/m/fahao_wxshare.php");
		circleMedia.setShareImage(new UMImage(IndexPage.this,
				"http://www.giftbox.example/img/wxshared_logo.jpg"));
		MainApplication.mController.setShareMedia(circleMedia);
	}

	/**
	 * menuBtn is assigned here, and onResume dereferences it, so this must run inside onCreate
	 * before the first onResume.
	 */
	private void initViewListener() {
		menuBtn = (ImageView) findViewById(R.id.gift_menu_cebianlan);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only broadcasts the custom action. The page itself does not change, and any
				// reaction is left to whatever receives the broadcast.
				Intent intent = new Intent();
				// 设置Intent的Action属性
				intent.setAction("cn.gamedog.OPENLEFTMENU");
				// 发送Broadcast
				sendBroadcast(intent);
			}
		});

		ImageView btnSearch = (ImageView) findViewById(R.id.gift_search_btn);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexPage.this,
						SearchHelperActivity.class);
				Bundle bundle = new Bundle();
				// Tells SearchHelperActivity, through the pageType key, that the search starts
				// from the gift page.
				bundle.putInt("pageType", DataTypeMap.PageType.GIFT_PAGE);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		TextView newmore = (TextView) findViewById(R.id.newmore);
		TextView newmore1 = (TextView) findViewById(R.id.newmore1);
		newmore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexPage.this, GiftMainPage.class));

			}
		});
		newmore1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches the host page through MainPage's static setter with index 1, instead of
				// starting a new activity.
				MainPage.setCurrentPage(1);
			}
		});
	}

	/**
	 * Wires the two buttons inside the popup's window view, so window must already be inflated, as
	 * onCreate ensures.
	 */
	private void initPopWinListener() {

		window.findViewById(R.id.mygift).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						initUserData();
					}
				});

		window.findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// uid is re-read on every tap so that a login made after onCreate is
						// picked up.
						uid = preferences.getInt("uid", -1);
						if (uid == -1) {
							Message msg = Message.obtain();
							msg.obj = new HandlerMission() {

								@Override
								public void exec() {
									Toast.makeText(IndexPage.this,
											"请先登录，登录后再分享!",
											Toast.LENGTH_SHORT).show();
								}
							};
							handler.sendMessage(msg);
						} else {
							// getUserAct runs on a new thread. Its answer arrives through the
							// callback, which posts a mission before touching any view.
							new Thread() {
								public void run() {
									// recorddate is today's date in the device's time zone,
									// formatted as yyyy-MM-dd. It is sent with acttype 2 and
									// updateflag 0.
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd");// 设置日期格式
									String curDate = sdf.format(new Date());
									new DataGeterImpl().getUserAct(
											new String[][] {
													{ "uid",
															String.valueOf(uid) },
													{ "acttype",
															String.valueOf(2) },
													{ "updateflag",
															String.valueOf(0) },
													{ "recorddate", curDate } },
											new GetDataBackcall() {

												@Override
												public void backcall(
														Object option) {
													// The answer must be a Boolean. True opens the share
													// panel, and false means today's share limit is
													// reached, going by the toast shown.
													final boolean result = (Boolean) option;
													Message msg = Message.obtain();
													msg.obj = new HandlerMission() {
														@Override
														public void exec() {
															if (result) {
																// 分享
																MainApplication.mController
																		.openShare(
																				IndexPage.this,
																				false);
															} else {
																Toast.makeText(
																		IndexPage.this,
																		"您今天已达到分享次数上限，请明天继续分享！",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													};
													handler.sendMessage(msg);
												}

												// Errors are ignored, so a failed request gives the
												// user no feedback at all.
												@Override
												public void errorBackcall(
														Object option) {

												}
											}, IndexPage.this);

								}
							}.start();
						}

					}
				});
	}

	/**
	 * Called from the popup's my-gift button, and public, so other code may call it too. With uid
	 * -1 it opens the login page for a result with request code 100. A logged-in user who is
	 * online gets MyCardPage; one who is offline gets a toast.
	 */
	public void initUserData() {
		// 取用户信息是否保存有登陆信息
		 uid = preferences.getInt("uid", -1);
		if (uid == -1) {
			Intent intent = new Intent(IndexPage.this, UserLoginPage.class);// 跳到登陆页
			// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing login page in the
			// task, instead of stacking another copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 100);
		} else {
			if (NetTool.isConnecting(IndexPage.this)) { // 网络良好进入个人中心
				startActivity(new Intent(IndexPage.this, MyCardPage.class));// 跳到我的卡箱页

			} else {
				Message msg = Message.obtain();
				msg.obj = new HandlerMission() {

					@Override
					public void exec() {
						Toast.makeText(IndexPage.this, "无法查看,请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				};
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Both lists start hidden. Each is shown by its own data callback, and djlist is also shown by
	 * the overlay's refresh button.
	 */
	private void initView() {
		ivAlbum1 = (ImageView) findViewById(R.id.iv_Album_adviseImage1);
		ivAlbum2 = (ImageView) findViewById(R.id.iv_Album_adviseImage2);
		rootView = (RelativeLayout) findViewById(R.id.index_page_root);
		djlist = (ListView) findViewById(R.id.djgifitlist);
		zxlist = (ListView) findViewById(R.id.zxgifitlist);
		progressBarLoding = (ProgressBar) findViewById(R.id.loading_tishi);
		inflater.inflate(R.layout.tongyong_listview_head, null);
		djlist.setFadingEdgeLength(0);
		djlist.setVisibility(View.GONE);
		zxlist.setFadingEdgeLength(0);
		zxlist.setVisibility(View.GONE);
		// Inflated without a parent. intBannerDate adds it to scrollview at index 0 only after
		// banner data arrives.
		banner = View.inflate(this, R.layout.banner, null);
		scrollview = (LinearLayout) findViewById(R.id.scrollcontent);
	}

	/*
	 * 
	 * 顶部广告展示
	 */

	private void initAd() {
		// Loads the single featured image (apitype 8) into ivAlbum2, and makes a tap on it open
		// GameForGiftListPage with the first banner's id as aid. Only item 0 of the returned list
		// is used.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String bannerurl = "http://www.giftbox.example/e/boxapi/index_new.php?apitype=8";
			JsonObjectRequest jrequest = new JsonObjectRequest(Method.GET,
					bannerurl, (JSONObject) null, new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							List<BannerData> backcallList = NetAddress
									.getBannerData(response);
							Message message = Message.obtain();
							message.obj = new HandlerMission() {

								@Override
								public void exec() {
									// getBoolean throws when "next" is missing, and get(0) throws
									// on an empty list. Either one aborts the rest of the block,
									// leaving ivAlbum2 with no image request and no click
									// listener.
									try {
										next = ((Boolean) response
												.getBoolean("next"));
										imageLoader
												.get(backcallList.get(0)
														.getLitpic(),
														ImageLoader
																.getImageListener(
																		ivAlbum2,
																		R.drawable.big_background,
																		R.drawable.big_background));
										ivAlbum2.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(
																	View arg0) {
																Intent intent = new Intent(
																		IndexPage.this,
																		GameForGiftListPage.class);
																Bundle bundle = new Bundle();
																bundle.putInt(
																		"aid",
																		backcallList
																				.get(0)
																				.getId());
																intent.putExtras(bundle);
																startActivity(intent);

															}
														});
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							};
							handler.sendMessage(message);

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}) {
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					// 2000 ms timeout, up to 10 retries, backoff multiplier 0, so each attempt
					// keeps the 2 s timeout. Worst case is 11 attempts, about 22 s, before the
					// error listener runs.
					return retryPolicy;
				}
			};
			// Lets Volley store this response in its cache so a repeated request can be served
			// from it.
			jrequest.setShouldCache(true);
			queue.add(jrequest);

		} else {
			// Below API 14, the featured image comes from getSingleBannerDate on a new thread.
			// option is an Object[] with the banner list at index 0 and a Boolean at index 1.
			new Thread(new Runnable() {

				@Override
				public void run() {
					new DataGeterImpl().getSingleBannerDate(new GetDataBackcall() {

						@Override
						public void backcall(final Object option) {
							Message message = Message.obtain();
							message.obj = new HandlerMission() {
								private List<BannerData> backcallList;

								@Override
								public void exec() {
									try {
										next = ((Boolean) ((Object[]) option)[1])
												.booleanValue();
										// Unchecked cast. If index 0 holds another type, the
										// ClassCastException is caught below and ivAlbum2 stays
										// unset.
										backcallList = (List<BannerData>) ((Object[]) option)[0];
										imageLoader
												.get(backcallList.get(0)
														.getLitpic(),
														ImageLoader
																.getImageListener(
																		ivAlbum2,
																		R.drawable.big_background,
																		R.drawable.big_background));
										ivAlbum2.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(
																	View arg0) {
																Intent intent = new Intent(
																		IndexPage.this,
																		GameForGiftListPage.class);

																Bundle bundle = new Bundle();
																bundle.putInt(
																		"aid",
																		backcallList
																				.get(0)
																				.getId());
																intent.putExtras(bundle);
																startActivity(intent);

															}
														});
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							};
							handler.sendMessage(message);

						}

						@Override
						public void errorBackcall(final Object option) {
						}
					}, IndexPage.this);

				}
			}).start();

		}
	}

	/**
	 * Gives both lists an adapter over one empty GameForGiftData so they have a row before the
	 * requests return. Both adapters share the same one-item list and use type 1, and the data
	 * callbacks later replace them.
	 */
	private void intNewGame() {
		List<GameForGiftData> backcallList=new ArrayList<GameForGiftData>();
		backcallList.add(new GameForGiftData());
		djlist = (ListView) findViewById(R.id.djgifitlist);
		zxlist = (ListView) findViewById(R.id.zxgifitlist);
		djlist.setFocusable(false);
		djAdapter = new NoviciateCardAdapter(this, backcallList, djlist,
				1);
		djlist.setAdapter(djAdapter);

		zxlist.setFocusable(false);
		zxAdapter = new NoviciateCardAdapter(this, backcallList, zxlist,
				1);
		zxlist.setAdapter(zxAdapter);
	}
	/**
	 * Callback for djlist. backcall only stores the list and posts the view work, so it does not
	 * depend on which thread calls it. errorBackcall shows the overlay.
	 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {
	

		@Override
		public void errorBackcall(Object option) {
			showErrorView();

		}

		@Override
		public void backcall(Object option) {
			gameForGiftData = (List<GameForGiftData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {

				@Override
				public void exec() {
					djAdapter = new NoviciateCardAdapter(IndexPage.this,
							gameForGiftData, djlist, 1);

					djlist.setAdapter(djAdapter);
					djlist.setVisibility(View.VISIBLE);
					// A non-null brokeView means the overlay was inflated at some point. Its spin
					// animation is stopped and the overlay taken off rootView, which leaves the
					// layout as it was if the overlay was not attached.
					if (brokeView != null) {
						brokeView.clearAnimation();
						rootView.removeView(brokenNetView);
					}
				}
			};
			handler.sendMessage(msg);

		}
	};

	/**
	 * Used only on the older path. It passes the literal "1" and isRemen to DataGeterImpl, and the
	 * answer goes to the given callback.
	 */
	private void fetchList(GetDataBackcall callback) {
		new DataGeterImpl().getGameForGiftData("1", isRemen, callback,
				this);
	}
	/**
	 * Callback for zxlist. It has the same shape as getDataBackCall but builds a type 2 adapter
	 * and also hides the progress bar.
	 */
	private final GetDataBackcall getDataBackCallZx = new GetDataBackcall() {

		@Override
		public void errorBackcall(Object option) {
			showErrorView();
		}

		@Override
		public void backcall(Object option) {
			gameForGiftDataZx = (List<GameForGiftData>) ((Object[]) option)[0];

			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {
				@Override
				public void exec() {
					zxAdapter = new NoviciateCardAdapter(IndexPage.this,
							gameForGiftDataZx, zxlist, 2);
					zxlist.setAdapter(zxAdapter);
					zxlist.setVisibility(View.VISIBLE);
					// The progress bar is hidden only here and in showErrorView, so it stays
					// visible until the zx list loads, even if the dj list arrived first.
					progressBarLoding.setVisibility(View.GONE);
					if (brokeView != null) {
						brokeView.clearAnimation();
						rootView.removeView(brokenNetView);
					}
				}
			};
			handler.sendMessage(msg);
		}
	};

	/**
	 * Shares its name with the callback field but is a method. initData235 passes that field in as
	 * the argument.
	 */
	private void getDataBackCallZx(GetDataBackcall getDataBackCall) {
		new DataGeterImpl().getGameForGiftDataZx(getDataBackCall, this);
	}

	/**
	 * On API 14 and later, this fires two independent Volley requests: apitype 1 for djlist and
	 * apitype 6 for zxlist. Each is parsed by NetAddress.getGameForHotGiftData into the matching
	 * callback. If both fail, two overlay missions are posted. The second adds nothing, because
	 * the overlay already has a parent, but it shows a second toast.
	 */
	private void initData() {
		if(Build.VERSION.SDK_INT> Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = "http://www.giftbox.example/e/boxapi/index_new.php?apitype=1";
			// With a null JSON body, this JsonObjectRequest constructor sends a GET.
			queue.add(new JsonObjectRequest(url,null, new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					NetAddress.getGameForHotGiftData(getDataBackCall, response);
					
				}
			}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showErrorView();
					}
				}) {
				// Because getRetryPolicy is overridden, this fixed policy is returned even if
				// setRetryPolicy is called on the request. The values match the banner requests.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			});
			String urlzx = "http://www.giftbox.example/e/boxapi/index_new.php?apitype=6";
			queue.add(new JsonObjectRequest(urlzx, null, new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							NetAddress.getGameForHotGiftData(getDataBackCallZx, response);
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
					return retryPolicy;
				}
			});
		}else{
			initData235();
		}

	}

	/**
	 * Checks connectivity on a worker thread, then requests both lists through DataGeterImpl. When
	 * offline, it shows the overlay without sending any request.
	 */
	private void initData235() {
		new Thread() {
			public void run() {
				if (NetTool.isConnecting(IndexPage.this)) {
					fetchList(getDataBackCall);
					getDataBackCallZx(getDataBackCallZx);
				} else {
					showErrorView();
				}
			}
		}.start();

	}

	/**
	 * Safe to call from any thread, because all view work is posted as a mission. The overlay
	 * takes rootView's size at the moment the mission runs: a 720x1280 root gives a 720x1280
	 * overlay, while a root not yet laid out gives 0x0.
	 */
	private void showErrorView() {

		Message msg = Message.obtain();
		msg.obj = new HandlerMission() {

			@Override
			public void exec() {
				try {
					// Only djlist is hidden here. zxlist keeps whatever state it had.
					djlist.setVisibility(View.GONE);
					progressBarLoding.setVisibility(View.GONE);
					initBrokenNetView();
					if (!isBrokenNetViewAdded && brokenNetView.getParent() == null) {
						rootView.addView(brokenNetView, new ViewGroup.LayoutParams(
								rootView.getWidth(), rootView.getHeight()));
						isBrokenNetViewAdded = true;
					}
					Toast.makeText(IndexPage.this, "网络状态不好哦,请检查网络是否正常",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		handler.sendMessage(msg);
	}

	/**
	 * Inflates the overlay and wires its refresh button on the first call only. Later calls reuse
	 * the same view and listener.
	 */
	private void initBrokenNetView() {
		if (brokenNetView == null) {
			brokenNetView = getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView
					.findViewById(R.id.broken_net_refresh);
			brokeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the spin animation, which a successful list callback clears.
					AnimationUtil.loadanim(brokeView, IndexPage.this,
							R.anim.xuanzhuan);
					djlist.setVisibility(View.VISIBLE);
					// Reset so the next failure may add the overlay. While the overlay is still
					// attached, the getParent check in showErrorView still blocks a second add.
					isBrokenNetViewAdded = false;
					// Reruns both list requests, or initData235 on older devices. The banner and
					// featured image are not reloaded.
					initData();
				}
			});
		}
	}

	/**
	 * Fixed endpoint ending in "page=", so any caller must append a page number.
	 */
	private String getUrl() {
		return "http://www.giftbox.example/e/boxapi/index.php?apitype=1&isremen=1&page=";
	}

	/**
	 * Fixed endpoint for the zx list on index.php rather than index_new.php.
	 */
	private String getZxUrl() {
		return "http://www.giftbox.example/e/boxapi/index.php?apitype=6";
	}

	/**
	 * Loads the swipeable banner (apitype 7 on API 14 and later, getBannerDate on older devices).
	 * It fills the gallery with a BannerAdapter sized to the screen width, puts banner at the top
	 * of scrollview, and starts the auto-advance timer.
	 */
	private void intBannerDate() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String bannerurl = "http://www.giftbox.example/e/boxapi/index_new.php?apitype=7";
			JsonObjectRequest jrequest = new JsonObjectRequest(Method.GET,
					bannerurl, (JSONObject) null, new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							List<BannerData> backcallList = NetAddress
									.getBannerData(response);
							Message message = Message.obtain();
							message.obj = new HandlerMission() {

								@Override
								public void exec() {
									try {
										next = ((Boolean) response
												.getBoolean("next"));
										gallery = (GalleryExt) banner
												.findViewById(R.id.banner);// 得到gallery对象
										_dm = new DisplayMetrics();
										getWindowManager().getDefaultDisplay()
												.getMetrics(_dm);
										// The screen width in pixels is handed to BannerAdapter so
										// each banner item can be sized to it.
										int screenW = _dm.widthPixels;// 获取分辨率宽度
										gallery.setAdapter(new BannerAdapter(
												IndexPage.this, backcallList,
												screenW, gallery));// 设置适配器
										gallery.setFadingEdgeLength(0);
										final ImageView iv1 = (ImageView) banner
												.findViewById(R.id.position1);// 占位点
										final ImageView iv2 = (ImageView) banner
												.findViewById(R.id.position2);// 占位点
										final ImageView iv3 = (ImageView) banner
												.findViewById(R.id.position3);// 占位点
										scrollview.setVisibility(View.VISIBLE);
										// addView throws if banner already has a parent, so this
										// block can succeed only once. On a second run, the
										// exception is caught below, before the listener and timer
										// are set.
										scrollview.addView(banner, 0);// 将占位点和Gallery添加到主界面的布局里
										gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												gallerypisition = position;
												// The dots follow position modulo 5. Remainders 0, 1
												// and 2 give dian2 to the first, second or third dot
												// and dian1 to the others, while 3 and 4 leave all
												// three at dian1. For example, position 7 gives 7 %
												// 5 = 2, so the third dot gets dian2.
												if (position % 5 == 0) {
													iv1.setBackgroundResource(R.drawable.dian2);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian1);
												} else if ((position % 5 == 1)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian2);
													iv3.setBackgroundResource(R.drawable.dian1);
												} else if ((position % 5 == 2)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian2);
												} else if ((position % 5 == 3)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian1);
												} else if ((position % 5 == 4)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian1);
												}

											}

											@Override
											public void onNothingSelected(
													AdapterView<?> arg0) {
											}
										});
										// Advances the banner every 5 s, starting 5 s after setup.
										// The task runs on the Timer thread, so the counter
										// change and setSelection are posted to the handler.
										autoGallery = new Timer();
										autoGallery.schedule(new TimerTask() {
											@Override
											public void run() {
												Message message = Message
														.obtain();
												message.obj = new HandlerMission() {

													@Override
													public void exec() {
														// At Integer.MAX_VALUE the counter goes back to 0
														// instead of overflowing to a negative position.
														if (gallerypisition < Integer.MAX_VALUE) {
															gallerypisition += 1;
														} else {
															gallerypisition = 0;
														}
														gallery.setSelection(gallerypisition);
													}
												};
												handler.sendMessage(message);
											}
										}, 5 * 1000, 5 * 1000);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							};
							handler.sendMessage(message);

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}) {
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			};
			jrequest.setShouldCache(true);
			queue.add(jrequest);
		} else {
			// Below API 14, banner data comes from getBannerDate on a new thread, as an Object[]
			// holding the list at index 0 and a Boolean at index 1.
			new Thread(new Runnable() {

				@Override
				public void run() {
					new DataGeterImpl().getBannerDate(new GetDataBackcall() {

						@Override
						public void backcall(final Object option) {
							Message message = Message.obtain();
							message.obj = new HandlerMission() {
								private List<BannerData> backcallList;

								@Override
								public void exec() {
									try {
										next = ((Boolean) ((Object[]) option)[1])
												.booleanValue();
										backcallList = (List<BannerData>) ((Object[]) option)[0];
										gallery = (GalleryExt) banner
												.findViewById(R.id.banner);// 得到gallery对象
										// This local shadows the _dm field, so the field is not
										// updated on this path.
										DisplayMetrics _dm = new DisplayMetrics();
										getWindowManager().getDefaultDisplay()
												.getMetrics(_dm);
										int screenW = _dm.widthPixels;// 获取分辨率宽度
										gallery.setAdapter(new BannerAdapter(
												IndexPage.this, backcallList,
												screenW, gallery));// 设置适配器
										gallery.setFadingEdgeLength(0);
										scrollview.setVisibility(View.VISIBLE);
										scrollview.addView(banner, 0);// 将占位点和Gallery添加到主界面的布局里
										final ImageView iv1 = (ImageView) banner
												.findViewById(R.id.position1);// 占位点
										final ImageView iv2 = (ImageView) banner
												.findViewById(R.id.position2);// 占位点
										final ImageView iv3 = (ImageView) banner
												.findViewById(R.id.position3);// 占位点
										gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												// Same position-to-dot mapping as the API 14+ path.
												gallerypisition = position;
												if (position % 5 == 0) {
													iv1.setBackgroundResource(R.drawable.dian2);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian1);
												} else if ((position % 5 == 1)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian2);
													iv3.setBackgroundResource(R.drawable.dian1);
												} else if ((position % 5 == 2)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian2);
												} else if ((position % 5 == 3)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian1);
												} else if ((position % 5 == 4)) {
													iv1.setBackgroundResource(R.drawable.dian1);
													iv2.setBackgroundResource(R.drawable.dian1);
													iv3.setBackgroundResource(R.drawable.dian1);
												}

											}

											@Override
											public void onNothingSelected(
													AdapterView<?> arg0) {
											}
										});
										// Same 5 s auto-advance as the API 14+ path. The Timer is
										// stored in autoGallery so onDestroy can cancel it.
										autoGallery = new Timer();
										autoGallery.schedule(new TimerTask() {
											@Override
											public void run() {
												Message message = Message
														.obtain();
												message.obj = new HandlerMission() {

													@Override
													public void exec() {
														if (gallerypisition < Integer.MAX_VALUE) {
															gallerypisition += 1;
														} else {
															gallerypisition = 0;
														}
														gallery.setSelection(gallerypisition);
													}
												};
												handler.sendMessage(message);
											}
										}, 5 * 1000, 5 * 1000);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							};
							handler.sendMessage(message);

						}

						@Override
						public void errorBackcall(final Object option) {
						}
					}, IndexPage.this);

				}
			}).start();

		}
	}

	/**
	 * Current banner position, written both by onItemSelected and by the auto-scroll missions,
	 * all on the main thread.
	 */
	int gallerypisition = 0;
	private Timer autoGallery;

	/**
	 * uid is read on every resume, so the menu button switches between the user's face and the
	 * default icon after a login or logout elsewhere.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (preferences.getInt("uid", -1) != -1) {
			ImageGetForHttp.showUserFace(menuBtn,
					NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(menuBtn.getResources(),
					R.drawable.index);
			menuBtn.setImageBitmap(bmp);
		}
		// Paired with MobclickAgent.onPause in onPause, so the analytics library sees when this
		// page is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Cancelling the timer stops further scheduled banner moves. Without this, the Timer thread
	 * would keep posting missions that touch the gallery of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (autoGallery != null) {
			autoGallery.cancel();
		}
	}

}
