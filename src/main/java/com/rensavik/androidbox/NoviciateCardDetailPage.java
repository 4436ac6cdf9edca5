/*
 * Shows one gift card, looked up by the int "aid" extra, and lets the user claim or amoy a card
 * number, copy it, share the gift, and jump to other gifts of the same game. onCreate binds views
 * and listeners and then starts a background fetch; its reply reveals the hidden layouts, fills
 * them, sets the share media and requests up to five other gifts by the same did. Every network
 * call runs on a fresh thread through DataGeterImpl with a GetDataBackcall, and each UI change a
 * reply makes is wrapped in a HandlerMission and sent to messageHandler, built on the main looper.
 * canClaim, the buttons' clickable state and the copy dialog are shared between click listeners
 * and reply callbacks to hold off duplicate requests. The "uid" preference gates login: -1 sends
 * the user to UserLoginPage or shows a toast.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.common.AppGiftNoData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NoviciateCardDetailPage extends Activity {
	private ImageView backBtn, btnAppDetail;
	private Dialog dialog;
	/**
	 * setAppGiftNoData makes at most one of the first four visible, chosen by the gift's status;
	 * the share button reuses the more button's flow.
	 */
	private Button getCardBtn, amoyCardBtn, overTimeBtn, waitOpenBtn,
			shareCardBtn;
	private LinearLayout layoutOther, layoutScrollMain, layoutScrollMethod,
			layoutScrollContent, layoutOtherGift;
	private Bundle bundle;
	/**
	 * Gift id from the launching extras; it feeds the detail, claim and amoy requests and the
	 * share links, and is sent as "kid" for the app-detail lookup.
	 */
	private int aid;

	/**
	 * Both are measured at the end of onCreate, so they stay zero until then; height holds three
	 * quarters of the screen height, not the full value.
	 */
	private int width;// 屏幕宽
	private int height;// 屏幕高

	private TextView tvCardName, tvCardProportion, tvCardCompanyName,
			tvValidTime, tvValidEndTime, tvScore;

	private TextView tvCardTitle;

	private ProgressBar pbCardProportion, progressBar;
	private ImageView imgScore;

	/**
	 * Filled by getDataBackcall; the copy dialog, share text and share media all read its title,
	 * so those paths rely on the detail reply having arrived first.
	 */
	private AppGiftNoData appGiftNoData;

	private View window;
	private PopupWindow pop;

	/**
	 * Kept in a field so the dialog's own negative button can dismiss it.
	 */
	private AlertDialog shareDlg;

	private int kid;
	private SharedPreferences preferences;

	private ImageView btn_more;

	/**
	 * Set in onDestroy; copyGiftDialog checks it and shows a toast instead of building a Dialog on
	 * a destroyed activity.
	 */
	private boolean isDestory=false;
	
	/**
	 * Reread from preferences at each claim so the request carries the current login; uname falls
	 * back to an empty string.
	 */
	private int uid;

	private String uname;

	/**
	 * Gates the claim button. It is reset to true by the dialog, the other claim replies and the
	 * error callback.
	 */
	private boolean canClaim = true;

	private Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noviciate_card_detail);
		// Replies may arrive on worker threads, so UI work is queued on this handler, which is
		// tied to the main looper.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		// The "phoneassist" preferences hold the login: "uid" (-1 when absent) and "userName".
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		isDestory=false;
		// getExtras() returns null when the intent has no extras, so this page must be started
		// with a Bundle holding "aid", as jumpToNewGiftDetail does.
		bundle = getIntent().getExtras();
		aid = bundle.getInt("aid");
		// 扩展更多选项
		window = View.inflate(getApplicationContext(),
				R.layout.gift_popubwindow, null);

		// Created non-focusable, then switched to focusable and outside-touchable below; the empty
		// background drawable goes with outside-touch dismissal.
		pop = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		PushAgent.getInstance(this).onAppStart();

		// Order matters: listeners need the views found by initView, initData's reply writes into
		// those views, and initPopWinListener needs the popup view inflated above.
		initView();
		initListener();
		initData();
		initPopWinListener();

		// 得到当前屏幕宽高
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		height = (metric.heightPixels * 3) / 4;
	}

	/**
	 * Called from onCreate and from the broken-network refresh button; with no connection it shows
	 * the broken-network view instead of requesting the detail.
	 */
	private void initData() {
		new Thread() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				if (NetTool.isConnecting(NoviciateCardDetailPage.this)) {
					new DataGeterImpl().getCardGiftDetailData(new String[][] {
							{ "aid", String.valueOf(aid) } }, getDataBackcall,
							NoviciateCardDetailPage.this);
				} else {
					initBrokenNetMsg();
				}

			}
		}.start();
	}

	private void loadAppDownDetail() {
		new DataGeterImpl().getAppDownDetailData(new String[][] { { "aid",
				String.valueOf(appGiftNoData.getDid()) } },
				new GetDataBackcall() {
					@Override
					public void backcall(Object option) {
						appDownDetailData = (AppListItemData) option;
						Message msg = Message.obtain();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								tvCardTitle.setText(appDownDetailData.getName()
										+ "激活码");

							}
						};

						messageHandler.sendMessage(msg);
					}

					@Override
					public void errorBackcall(Object option) {

					}
				}, this);
	}

	private View brokenNetView;

	/**
	 * Used both when offline before the request and from getDataBackcall's error path; hides the
	 * content layouts and puts the broken-network view into the scroll area.
	 */
	private void initBrokenNetMsg() {
		Message msg = Message.obtain();
		msg.obj = new HandlerMission() {

			@Override
			public void exec() {
				progressBar.setVisibility(View.GONE);

				layoutScrollHeader.setVisibility(View.GONE);
				layoutScrollMethod.setVisibility(View.GONE);
				layoutScrollHeader.setVisibility(View.GONE);
				layoutOther.setVisibility(View.GONE);
				initBrokenNetView();
				// Sized from the measured screen, e.g. 1080 by 1440 on a 1080x1920 display.
				layoutScrollMain.addView(brokenNetView, new ViewGroup.LayoutParams(width,
						height));

			}
		};
		messageHandler.sendMessage(msg);

	}

	private void initBrokenNetView() {
		// Inflated once and reused, so repeated failures share one view and one refresh listener.
		if (brokenNetView == null) {
			brokenNetView = getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokenNetView.findViewById(R.id.broken_net_refresh)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Restores the layouts and removes the broken view before retrying,
							// because adding a view that still has a parent throws
							// IllegalStateException on the next failure.
							layoutScrollHeader.setVisibility(View.VISIBLE);
							layoutScrollMethod.setVisibility(View.VISIBLE);
							layoutScrollHeader.setVisibility(View.VISIBLE);
							layoutOther.setVisibility(View.VISIBLE);
							layoutScrollMain.removeView(brokenNetView);

							initData();
						}
					});
		}
	}

	private RelativeLayout layoutScrollHeader;

	/**
	 * Looks up every view; header, method, other and content sections start hidden and
	 * getDataBackcall makes them visible once the detail has loaded.
	 */
	private void initView() {
		// 礼包详情
		btn_more = (ImageView) findViewById(R.id.noviciate_card_detail_more_btn);
		backBtn = (ImageView) findViewById(R.id.card_return_btn);
		btnAppDetail = (ImageView) findViewById(R.id.gift_app_detail);
		getCardBtn = (Button) findViewById(R.id.get_card_btn);
		amoyCardBtn = (Button) findViewById(R.id.amoy_card_btn);
		overTimeBtn = (Button) findViewById(R.id.over_time_card_btn);
		waitOpenBtn = (Button) findViewById(R.id.wait_open_card_btn);
		tvCardName = (TextView) findViewById(R.id.card_title_tv);
		tvCardProportion = (TextView) findViewById(R.id.card_proportion_value_tv);
		tvCardCompanyName = (TextView) findViewById(R.id.card_company_value_tv);
		tvValidTime = (TextView) findViewById(R.id.gift_usetime_value_tv);
		tvValidEndTime = (TextView) findViewById(R.id.gift_usetime_value_to_tv);
		tvCardTitle = (TextView) findViewById(R.id.noviciate_card_title_tv);
		pbCardProportion = (ProgressBar) findViewById(R.id.card_proportion_pbar);
		progressBar = (ProgressBar) findViewById(R.id.gidt_detail_progress);
		imgScore = (ImageView) findViewById(R.id.gift_needscore);
		tvScore = (TextView) findViewById(R.id.card_score_value_tv);
		shareCardBtn = (Button) findViewById(R.id.share_card_btn);

		layoutOtherGift = (LinearLayout) findViewById(R.id.other_card_layout);
		layoutOther = (LinearLayout) findViewById(R.id.card_detail_relative_layout);
		layoutScrollMain = (LinearLayout) findViewById(R.id.card_scrollview_main);
		layoutScrollMethod = (LinearLayout) findViewById(R.id.card_scrollview_method);
		layoutScrollContent = (LinearLayout) findViewById(R.id.card_scrollview_content);
		layoutScrollHeader = (RelativeLayout) findViewById(R.id.card_scrollview_header);
		// Hidden here and revealed in getDataBackcall, so an empty or half-filled page is never
		// shown while loading.
		layoutScrollHeader.setVisibility(View.GONE);
		layoutScrollMethod.setVisibility(View.GONE);
		layoutOther.setVisibility(View.GONE);
		layoutScrollContent.setVisibility(View.GONE);
	}

	/**
	 * Attaches the click handlers for the page buttons; the claim, amoy, more and app-detail
	 * handlers start background requests, while the expired and not-open buttons only show a
	 * toast.
	 */
	private void initListener() {
		shareCardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delegates to btn_more so sharing goes through the same login and daily-share
				// checks.
				btn_more.performClick();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnAppDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The app-detail request runs off the main thread; appDetailDataBackcall opens the
				// game's gift list from its reply.
				new Thread() {
					@Override
					public void run() {
						new DataGeterImpl().getAppDetailByID(
								new String[][] { { "kid",
										String.valueOf(aid) } },
								appDetailDataBackcall,
								NoviciateCardDetailPage.this);

					}
				}.start();
			}
		});
		getCardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requests go out only while canClaim is true. The copy dialog's buttons, the other
				// claim replies and the claim error callback set it back to true.
				if (canClaim) {
					// The toast only informs; collarNumber rechecks uid itself and opens the login
					// page when it is -1.
					if (-1 == preferences.getInt("uid", -1)) {
						Toast.makeText(getApplicationContext(), "请登录", Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(getApplicationContext(), "正在从库中提取卡号请稍等",
								Toast.LENGTH_LONG).show();
					}

					collarNumber();
				}
			}
		});

		amoyCardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so repeated taps do not send several amoy requests. The copy dialog's
				// buttons and the amoy error callback make it clickable again.
				amoyCardBtn.setClickable(false);
				amoyNumber();
			}
		});

		overTimeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(NoviciateCardDetailPage.this, "该激活码已过期", Toast.LENGTH_LONG)
						.show();
			}
		});

		waitOpenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(NoviciateCardDetailPage.this, "该激活码尚未开启", Toast.LENGTH_LONG)
						.show();
			}
		});

		btn_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sharing needs a login; without one a toast is queued and no request is sent.
				if (preferences.getInt("uid", -1) == -1) {
					Message msg = Message.obtain();
					msg.obj = new HandlerMission() {

						@Override
						public void exec() {
							Toast.makeText(NoviciateCardDetailPage.this, "请先登录，登录后再分享!", Toast.LENGTH_SHORT)
									.show();

						}
					};
					messageHandler.sendMessage(msg);
				} else {

					new Thread() {
						@Override
						public void run() {
							// Today's date, formatted as year-month-day, is sent as recorddate
							// along with acttype 2 and updateflag 0, and the server's Boolean
							// reply decides whether sharing is allowed today.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							String curDate = sdf.format(new Date());
							new DataGeterImpl()
									.getUserAct(
											new String[][] {
													{
															"uid",
															String.valueOf(preferences
																	.getInt(
																			"uid",
																			-1)) },
													{ "acttype",
															String.valueOf(2) },
													{ "updateflag",
															String.valueOf(0) },
													{ "recorddate", curDate } },
											new GetDataBackcall() {

												@Override
												public void backcall(
														Object option) {
													// Unboxing assumes the reply object is a non-null
													// Boolean; true opens the share panel, false shows
													// the daily-limit toast.
													boolean result = (Boolean) option;
													if (result) {
														Message msg = Message
																.obtain();
														msg.obj = (new HandlerMission() {

															@Override
															public void exec() {
																// openShare runs inside a HandlerMission so the
																// share panel is opened from the main-looper
																// handler.
																MainApplication.mController
																		.openShare(
																				NoviciateCardDetailPage.this,
																				false);
															}
														});
														messageHandler
																.sendMessage(msg);
													} else {
														Message msg = Message
																.obtain();
														msg.obj = (new HandlerMission() {

															@Override
															public void exec() {
																Toast.makeText(
																		NoviciateCardDetailPage.this,
																		"您今天已达到分享次数上限，请明天继续分享！",
																		Toast.LENGTH_SHORT).show();

															}
														});
														messageHandler
																.sendMessage(msg);
													}
												}

												@Override
												public void errorBackcall(
														Object option) {
													Message msg = Message.obtain();
													msg.obj = new HandlerMission() {

														@Override
														public void exec() {
															Toast.makeText(NoviciateCardDetailPage.this,
																	"分享失败,请检查网络是否正常", Toast.LENGTH_SHORT).show();
														}
													};
													messageHandler.sendMessage(msg);
												}
											}, NoviciateCardDetailPage.this);
						}
					}.start();

				}
			}
		});

	}

	// 分享布局的点击事件
	private void initPopWinListener() {

		// The popup's my-gift entry goes through initUserData, which checks login and connectivity
		// before opening MyCardPage.
		window.findViewById(R.id.mygift).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						initUserData();
					}
				});

		// Builds a plain-text send intent whose text holds the gift title and a card link built
		// from aid, offers it through a chooser, then closes the popup.
		window.findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						intent.putExtra(Intent.EXTRA_TEXT, "我在礼包助手发现了“"
								+ appGiftNoData.getTitle()
								+ "”礼包，推荐一下！http://ka.cardsite.example/card/" + aid
								+ ".html");
						// FLAG_ACTIVITY_NEW_TASK lets the chooser be started without depending on
						// the caller's task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent, getTitle()));
						pop.dismiss();

					}
				});

	}

	/**
	 * With no login it opens UserLoginPage with CLEAR_TOP; otherwise it blocks further claims
	 * before the request starts, so taps during the request are ignored until a reply or the
	 * dialog restores them.
	 */
	private void collarNumber() {
		uid = preferences.getInt("uid", -1);
		uname = preferences.getString("userName", "");
		if (-1 == uid) {
			Intent intent = new Intent(this, UserLoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// Both the flag and the button are cleared here; each reply path that does not open
			// the copy dialog restores them, and the dialog restores them when it closes.
			canClaim = false;
			getCardBtn.setClickable(false);
			new Thread() {
				@Override
				public void run() {
					new DataGeterImpl().getCardNumber(new String[][] {
							{ "id", String.valueOf(aid) },
							{ "uid", String.valueOf(uid) },
							{ "uname", uname } }, collarToDataBackcall,
							NoviciateCardDetailPage.this);
				}
			}.start();
		}

	}

	/**
	 * Sends only the gift id, so no login is needed to amoy; the result arrives in
	 * amoyToDataBackcall.
	 */
	private void amoyNumber() {
		new Thread() {
			public void run() {
				new DataGeterImpl().getCardNumberTao(
						new String[][] { { "id", String.valueOf(aid) } },
						amoyToDataBackcall, NoviciateCardDetailPage.this);
			}
		}.start();
	}

	private AppListItemData appDownDetailData;

	// 复制礼包弹出层
	private void copyGiftDialog(final String number, final String name) {
		View layout = getLayoutInflater().inflate(R.layout.copy_gift_number, null);
		final TextView tvCopyName = (TextView) layout
				.findViewById(R.id.copy_number_name_tv);
		final TextView tvCopyNumber = (TextView) layout
				.findViewById(R.id.copy_number_value_tv);
		Button btnCopy = (Button) layout.findViewById(R.id.copy_number_btn);
		ImageView closeImg = (ImageView) layout
				.findViewById(R.id.number_close_img);
		if (!isDestory) {
			// Not cancelable, so only the copy button or the close image can close it, and both
			// restore canClaim and both buttons.
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(layout);
			dialog.setCancelable(false);

			Window dialogWindow = dialog.getWindow();

			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Example: width 1080 gives a dialog 972 pixels wide.
			lp.width = width * 9 / 10;
			dialogWindow.setAttributes(lp);
			dialogWindow.setGravity(Gravity.CENTER);

			dialog.show();
			// Concatenating with "" turns a null name or number into the text "null" rather than
			// throwing.
			tvCopyName.setText("" + name);
			tvCopyNumber.setText("" + number);

			btnCopy.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// From API 11 the content ClipboardManager with ClipData is used; older
					// platforms fall back to android.text.ClipboardManager.setText.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						android.content.ClipData cd = android.content.ClipData
								.newPlainText("cardNo", number);
						cm.setPrimaryClip(cd);
						Toast.makeText(NoviciateCardDetailPage.this, "已复制到剪贴板",
								Toast.LENGTH_LONG).show();
					} else {
						android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cm.setText(number);
						Toast.makeText(NoviciateCardDetailPage.this, "已复制到剪贴板",
								Toast.LENGTH_LONG).show();
					}
					// Copy and close both reset canClaim and re-enable both buttons, so either
					// path allows the next claim or amoy.
					dialog.dismiss();
					canClaim = true;
					getCardBtn.setClickable(true);
					amoyCardBtn.setClickable(true);

				}
			});
			closeImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					canClaim = true;
					getCardBtn.setClickable(true);
					amoyCardBtn.setClickable(true);

				}
			});
		} else {
			Toast.makeText(getApplicationContext(), "礼包已经存入您的存号箱中", Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 获取数据
	private final GetDataBackcall getDataBackcall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
			initBrokenNetMsg();
		}

		@Override
		public void backcall(Object option) {

			// Stored before queuing the UI work, because the HandlerMission and the later share
			// and dialog paths read this field.
			appGiftNoData = (AppGiftNoData) option;

			Message msg = Message.obtain();

			msg.obj = new HandlerMission() {

				@Override
				public void exec() {

					layoutScrollHeader.setVisibility(View.VISIBLE);
					layoutScrollMethod.setVisibility(View.VISIBLE);
					layoutScrollContent.setVisibility(View.VISIBLE);
					layoutOther.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					setAppGiftNoData();
					// Share media are set only now, because they need the title and icon from the
					// reply.
					setWxShareContent();
					// 同一游戏的其他礼包(最多 5 个)
					new Thread() {
						public void run() {
							new DataGeterImpl().getCardGiftListData(new String[][] { { "did", appGiftNoData.getDid() + "" }, { "pageSize", "5" } }, otherGiftDataBackcall, NoviciateCardDetailPage.this);
						}
					}.start();

				}
			};
			messageHandler.sendMessage(msg);

		}
	};
	private final GetDataBackcall appDetailDataBackcall = new GetDataBackcall() {

		@Override
		public void backcall(Object option) {
			// The reply is an Object[] whose first element is the game; it opens
			// GameForGiftListPage with that game and "af" set to 2.
			final GameForGiftData giftData = (GameForGiftData) ((Object[]) option)[0];

			Intent intent = new Intent(NoviciateCardDetailPage.this,
					GameForGiftListPage.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("gameForGiftData", giftData);
			bundle.putInt("af", 2);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@Override
		public void errorBackcall(Object option) {

		}
	};
	// 领取触发事件
	private final GetDataBackcall collarToDataBackcall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
			canClaim = true;
			getCardBtn.setClickable(true);
		}

		@Override
		public void backcall(Object option) {

			final String stater = (String) ((Object[]) option)[0];
			final String number = (String) ((Object[]) option)[1];
			Message message = Message.obtain();
			if (stater != null && "1".equals(stater)) {
				message.obj = (new HandlerMission() {

					@Override
					public void exec() {
						copyGiftDialog(number, appGiftNoData.getTitle());
					}
				});
			} else if (stater != null && "2".equals(stater)) {
				message.obj = (new HandlerMission() {

					@Override
					public void exec() {
						Toast.makeText(NoviciateCardDetailPage.this,
								"您已经领取卡号，请勿重复领取", Toast.LENGTH_LONG).show();
						canClaim = true;
						getCardBtn.setClickable(true);
					}
				});
			} else if (stater != null && "-5".equals(stater)) {
				message.obj = new HandlerMission() {

					@Override
					public void exec() {
						canClaim = true;
						getCardBtn.setClickable(true);
						// The dialog's positive button simulates a tap on btn_more, so the same
						// login and daily-share checks apply before the share panel opens.
						shareDlg = new AlertDialog.Builder(
								NoviciateCardDetailPage.this)
								.setTitle("提示")
								.setMessage("当前的积分不够，分享朋友圈后可领取。")
								.setPositiveButton("分享朋友圈",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												btn_more.performClick();
											}
										})
								.setNegativeButton("算了",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												shareDlg.dismiss();
											}
										}).show();

					}
				};
			} else {
				message.obj = (new HandlerMission() {

					@Override
					public void exec() {
						Toast.makeText(NoviciateCardDetailPage.this, "领取失败",
								Toast.LENGTH_LONG).show();
						canClaim = true;
						getCardBtn.setClickable(true);
					}
				});
			}

			messageHandler.sendMessage(message);

		}

	};

	// 淘号触发事件
	private final GetDataBackcall amoyToDataBackcall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
			Message message = Message.obtain();
			message.obj = new HandlerMission() {

				@Override
				public void exec() {
					// Runs inside a HandlerMission so the button and the toast are touched from
					// the main-looper handler.
					amoyCardBtn.setClickable(true);
					Toast.makeText(getApplicationContext(),
							"淘号失败, 请检查网络是否正常", Toast.LENGTH_LONG).show();
				}
			};
			messageHandler.sendMessage(message);
		}

		@Override
		public void backcall(Object option) {
			final String stater = (String) ((Object[]) option)[0];
			final String number = (String) ((Object[]) option)[1];

			Message message = Message.obtain();
			if (stater != null && "1".equals(stater)) {
				message.obj = (new HandlerMission() {

					@Override
					public void exec() {
						copyGiftDialog(number, appGiftNoData.getTitle());
					}
				});
			} else {
				message.obj = (new HandlerMission() {

					@Override
					public void exec() {
						Toast.makeText(getApplicationContext(),
								"淘号失败, 请检查是否短时间内连续淘号.", Toast.LENGTH_LONG).show();
					}
				});
			}

			messageHandler.sendMessage(message);

		}
	};

	// 获取其他礼包
	private final GetDataBackcall otherGiftDataBackcall = new GetDataBackcall() {
		@Override
		public void backcall(Object option) {
			final List<AppGiftNoData> appGiftNoDataList = (List<AppGiftNoData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {

				@Override
				public void exec() {

					if (appGiftNoDataList == null
							|| appGiftNoDataList.size() == 0) {
						layoutOther.setVisibility(View.GONE);
					} else {
						for (AppGiftNoData giftNoData : appGiftNoDataList) {
							addOtherGiftRow(giftNoData);
						}
					}
				}
			};
			messageHandler.sendMessage(msg);

		}

		@Override
		public void errorBackcall(Object option) {
			Message msg = Message.obtain();
			msg.obj = new HandlerMission() {

				@Override
				public void exec() {
					// An error also hides the section, so a failed request leaves no empty header
					// behind.
					layoutOther.setVisibility(View.GONE);
				}
			};
			messageHandler.sendMessage(msg);
		}

	};

	/**
	 * Inflates one row with title and end date and shows one of four buttons by status: -2 amoy, 0
	 * claim, -3 expired, and any other value, -1 included, the wait button.
	 */
	private void addOtherGiftRow(final AppGiftNoData giftNoData) {
		View view = getLayoutInflater().inflate(R.layout.gift_detail_gift_item,
				null);
		Button btnGetNumer = (Button) view
				.findViewById(R.id.get_number_relative_item_btn);
		Button btnAmoyNumer = ((Button) view
				.findViewById(R.id.amoy_number_relative_item_btn));
		Button btnOvertime = ((Button) view
				.findViewById(R.id.overtime_relative_item_btn));
		Button btnWait = ((Button) view
				.findViewById(R.id.wait_relative_item_btn));
		TextView tvItemCardTitle = (TextView) view
				.findViewById(R.id.card_detail_item_tilte_tv);
		TextView tvItemCardTime = (TextView) view
				.findViewById(R.id.card_detail_item_overplus_value_tv);

		tvItemCardTitle.setText(giftNoData.getTitle());
		tvItemCardTime.setText(giftNoData.getEndline());

		if (-2 == giftNoData.getStatus()) {
			btnAmoyNumer.setVisibility(View.VISIBLE);
		} else if (giftNoData.getStatus() == 0) {
			// 当前状态为可领取
			btnGetNumer.setVisibility(View.VISIBLE);
		} else if (-3 == giftNoData.getStatus()) {
			btnOvertime.setVisibility(View.VISIBLE);
		} else {
			// 等待开启
			btnWait.setVisibility(View.VISIBLE);
		}

		// Every button and the row itself open that gift's own detail page, so claiming always
		// happens on the gift's own page.
		btnAmoyNumer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});
		btnGetNumer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});
		btnOvertime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});
		btnWait.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});

		layoutOtherGift.addView(view);
	}

	/**
	 * Starts a fresh instance of this page for the chosen aid and finishes the current one, so
	 * hopping between gifts does not stack pages.
	 */
	private void jumpToNewGiftDetail(AppGiftNoData giftNoData) {
		Intent intent = new Intent(this, NoviciateCardDetailPage.class);
		Bundle bundle = new Bundle();
		bundle.putInt("aid", giftNoData.getAid());
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	};

	/**
	 * Registers two share media, WeiXin and Circle, each with the gift title, a link built from
	 * aid and the icon path appended to the site base; the Circle media is set last.
	 */
	private void setWxShareContent() {
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(appGiftNoData.getTitle());
		weixinContent.setTitle(appGiftNoData.getTitle());
		weixinContent
				.setTargetUrl("www.giftsite.example/m/fahao_wxshare.php?id=" + aid);
		weixinContent.setShareImage(new UMImage(this,
				"http://www.giftsite.example" + appGiftNoData.getIcon()));
		MainApplication.mController.setShareMedia(weixinContent);

		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(appGiftNoData.getTitle());
		circleMedia.setTitle(appGiftNoData.getTitle());
		circleMedia
				.setTargetUrl("www.giftsite.example/m/fahao_wxshare.php?id=" + aid);
		circleMedia.setShareImage(new UMImage(this,
				"http://www.giftsite.example" + appGiftNoData.getIcon()));
		MainApplication.mController.setShareMedia(circleMedia);
	}

	/**
	 * Example: proportion 37 shows "37%" and sets the progress bar to 37; the score icon appears
	 * only for a score above zero, but the score text is always set, e.g. "0积分".
	 */
	private void setAppGiftNoData() {
		tvCardName.setText(appGiftNoData.getTitle());
		tvCardProportion.setText(appGiftNoData.getProportion() + "%");
		pbCardProportion.setProgress(appGiftNoData.getProportion());
		tvValidTime.setText(appGiftNoData.getDateline());
		tvValidEndTime.setText(appGiftNoData.getEndline());
		if (appGiftNoData.getScore() > 0) {
			imgScore.setVisibility(View.VISIBLE);
		}
		tvScore.setText(appGiftNoData.getScore() + "积分");
		// Only statuses 0, -1, -2 and -3 reveal a button; any other value leaves all four as the
		// layout defines them.
		switch (appGiftNoData.getStatus()) {
		case 0:
			getCardBtn.setVisibility(View.VISIBLE);
			break;
		case -1:
			waitOpenBtn.setVisibility(View.VISIBLE);
			break;
		case -2:
			amoyCardBtn.setVisibility(View.VISIBLE);
			break;
		case -3:
			overTimeBtn.setVisibility(View.VISIBLE);
			break;
		}
		WebView wvGiftDetailContent = (WebView) findViewById(R.id.card_content_wv);
		wvGiftDetailContent.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The reward and intro HTML are loaded with the site as base URL, so relative links and
		// images in them resolve against it.
		wvGiftDetailContent.loadDataWithBaseURL(
				"http://www.giftsite.example",
				appGiftNoData.getReward(), "text/html", "utf-8", null);

		WebView wvGiftUseWay = (WebView) findViewById(R.id.card_way_wv);
		wvGiftUseWay.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		wvGiftUseWay.loadDataWithBaseURL("http://www.giftsite.example",
				appGiftNoData.getIntro(), "text/html", "utf-8", null);
	}

	/**
	 * Rereads the login; with none it opens UserLoginPage for request code 100, otherwise it opens
	 * MyCardPage when connected or queues a toast when offline.
	 */
	public void initUserData() {
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		uid = preferences.getInt("uid", -1);

		if (uid == -1) {
			Intent intent = new Intent(this, UserLoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 100);
		} else {
			if (NetTool.isConnecting(this)) {
				Intent intent= new Intent(this, MyCardPage.class);
				startActivity(intent);
				
			} else {
				Message msg = Message.obtain();
				msg.obj = new HandlerMission() {

					@Override
					public void exec() {
						Toast.makeText(NoviciateCardDetailPage.this, "无法查看,请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				};
				messageHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result code of 20 reruns initUserData, which then opens MyCardPage if the login stored
		// a uid.
		if (20 == resultCode) {
			initUserData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and session resume are paired with the page end and pause calls in onPause.
		MobclickAgent.onPageStart("NoviciateCardDetailPage");
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		 MobclickAgent.onPageEnd("NoviciateCardDetailPage");
		 MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy so copyGiftDialog, when run from a late reply, shows a toast
		// instead of a dialog.
		isDestory=true;
	}

}
