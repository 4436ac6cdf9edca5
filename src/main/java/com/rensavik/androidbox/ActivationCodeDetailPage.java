/*
 * Shows the detail page for one activation-code gift, chosen by the "aid" extra in the starting
 * intent. onCreate sets up views and a popup menu, then a background thread fetches the gift
 * detail. Its callback reveals the hidden sections, fills them, and starts two more fetches: up to
 * five other gifts with the same did, and the app name for the title. Network callbacks never
 * touch views directly; each wraps its UI work in a MessageHandler.HandlerMission and sends it to
 * messageHandler, which is built on the main looper. Claiming is guarded by canClaim, which stays
 * false from request until the result dialog closes or the request fails.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 功能描述: 激活码详情
 */
public class ActivationCodeDetailPage extends Activity {
	/**
	 * Detail of the gift being shown; null until getDataBackcall succeeds, and the share action
	 * and the claim dialogs read it.
	 */
	private AppGiftNoData appGiftNoData;
	/**
	 * App detail fetched by loadAppDownDetail, used only to build the page title.
	 */
	private AppListItemData appDownDetailData;
	private RelativeLayout layoutScrollHeader;
	private LinearLayout layoutScrollMethod;
	private LinearLayout layoutOtherGift;
	private LinearLayout layoutOther;
	private LinearLayout layoutScrollMain;
	private TextView tvCardName;
	private TextView tvCardProportion;
	private TextView tvCardCompanyName;
	private TextView tvValidTime;
	private TextView tvValidEndTime;
	private TextView tvCardTitle;
	private ProgressBar pbCardProportion;
	private ProgressBar progressBar;
	private ImageView cardReturnBtn;
	private ImageView btn_more;
	private Button getCardBtn;
	private Button waitOpenBtn;
	private Button amoyCardBtn;
	private Button overTimeBtn;
	private Handler messageHandler;
	/**
	 * Claim guard: collarNumber sets it false when a request starts; the claim error callback and
	 * the copy and close buttons of the result dialog set it back to true.
	 */
	private boolean canClaim = true;
	/**
	 * Set in onDestroy so that a network reply arriving after the page is gone shows a toast
	 * instead of opening a dialog.
	 */
	private boolean isDestory = false;
	private View brokenNetView;
	private SharedPreferences preferences;
	/**
	 * Logged-in user id, re-read from preferences before each use; -1 means nobody is logged in.
	 */
	private int uid;
	/**
	 * Screen width in pixels; copyGiftDialog sizes its dialog from it.
	 */
	private int width;
	/**
	 * Three quarters of the screen height, e.g. 1920 px gives 1440; sizes the broken-network view.
	 */
	private int height;
	private Bundle bundle;
	/**
	 * Key for every detail and claim request.
	 */
	private int aid; // 激活码id;
	/**
	 * Dropdown menu opened by btn_more; window is its content view, holding the "mygift" and
	 * "share" entries.
	 */
	private PopupWindow pop;
	private View window;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_code_detail);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		isDestory = false;
		bundle = getIntent().getExtras();
		// getExtras() is dereferenced without a check, so the starting intent must carry extras
		// with an "aid" int; a missing key yields 0.
		aid = bundle.getInt("aid");

		window = View.inflate(getApplicationContext(), R.layout.gift_popubwindow, null);
		pop = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable plus outside-touchable lets a tap outside the popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// Keeps the keyboard hidden when the page opens and resizes the layout if it appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// initView must come first: initListener attaches to the views it looks up, and the
		// callbacks started by initData fill them.
		initView();
		initListener();
		initData();

		initPopWinListener();

		// width and height are filled after initData starts its thread; the broken-network layout
		// and the claim dialog read them later from queued UI work or user actions.
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		height = metric.heightPixels * 3 / 4;

	}

	/**
	 * Wires the two popup entries: "mygift" goes through the login check in initUserData, and
	 * "share" sends a plain-text share intent.
	 */
	private void initPopWinListener() {
		window.findViewById(R.id.mygift).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initUserData();
			}
		});
		window.findViewById(R.id.share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the detail has loaded there is no title to share, so the popup just
				// closes.
				if (appGiftNoData == null) {
					pop.dismiss();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				// The share text names the gift title and includes this page's aid.
				intent.putExtra(Intent.EXTRA_TEXT, "我在示例手游助手（apphub.example）发现了“" + appGiftNoData.getTitle() + "”礼包，推荐一下！http://cards.apphub.example/card/" + aid + ".html");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The chooser uses the activity title as its heading.
				startActivity(Intent.createChooser(intent, getTitle()));
				pop.dismiss();
			}
		});
	}

	/**
	 * @功能描述: 获取激活码详情数据
	 */
	private void initData() {
		// The connectivity check and the request run off the main thread; the result comes back
		// through getDataBackcall, and with no connection the broken-network view is shown
		// instead.
		new Thread() {
			@Override
			public void run() {
				boolean connected = NetTool.isConnecting(ActivationCodeDetailPage.this);
				if (connected) {
					new DataGeterImpl().getCardGiftDetailData(new String[][] { { "aid", String.valueOf(aid) } }, getDataBackcall, ActivationCodeDetailPage.this);
				} else {
					initBrokenNetMsg();
				}
			}
		}.start();
	}

	/**
	 * The request key is "aid", but its value is the gift's did. Errors are ignored, so the title
	 * keeps its layout default.
	 */
	private void loadAppDownDetail() {
		new DataGeterImpl().getAppDownDetailData(new String[][] { { "aid", String.valueOf(appGiftNoData.getDid()) } }, new GetDataBackcall() {

			@Override
			public void errorBackcall(Object option) {

			}

			@Override
			public void backcall(Object option) {
				appDownDetailData = (AppListItemData) option;

				Message msg = Message.obtain();
				msg.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						// Title becomes the app name followed by "激活码" (activation code).
						tvCardTitle.setText(appDownDetailData.getName() + "激活码");
					}
				};
				messageHandler.sendMessage(msg);
			}
		}, this);
	}

	// 初始化网络状况错误提示显示
	private void initBrokenNetMsg() {
		// Replaces the page body with the broken-network view: the loading bar and the three
		// content sections are hidden and the view is added at width by height.
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {
			@Override
			public void exec() {
				progressBar.setVisibility(View.GONE);
				layoutScrollHeader.setVisibility(View.GONE);
				layoutScrollMethod.setVisibility(View.GONE);
				layoutOther.setVisibility(View.GONE);
				initBrokenNetView();
				layoutScrollMain.addView(brokenNetView, new ViewGroup.LayoutParams(width, height));
			}
		};
		messageHandler.sendMessage(msg);
	}

	// 初始化网络错误的布局
	private void initBrokenNetView() {
		if (brokenNetView == null) {
			brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
			brokenNetView.findViewById(R.id.broken_net_refresh).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					layoutScrollHeader.setVisibility(View.VISIBLE);
					layoutScrollMethod.setVisibility(View.VISIBLE);
					layoutOther.setVisibility(View.VISIBLE);
					layoutScrollMain.removeView(brokenNetView);
					initData();
				}
			});
		}
	}

	/**
	 * Looks up every view the page uses; all of them must exist in activation_code_detail.
	 */
	private void initView() {
		btn_more = (ImageView) findViewById(R.id.activation_code_detail_more_btn);
		cardReturnBtn = (ImageView) findViewById(R.id.code_return_btn);
		getCardBtn = (Button) findViewById(R.id.get_code_btn);
		amoyCardBtn = (Button) findViewById(R.id.amoy_code_btn);
		overTimeBtn = (Button) findViewById(R.id.over_time_code_btn);
		waitOpenBtn = (Button) findViewById(R.id.wait_open_code_btn);
		tvCardName = (TextView) findViewById(R.id.code_title_tv);
		tvCardProportion = (TextView) findViewById(R.id.code_proportion_value_tv);
		tvCardCompanyName = (TextView) findViewById(R.id.code_company_value_tv);
		tvValidTime = (TextView) findViewById(R.id.gift_usetime_value_tv);
		tvValidEndTime = (TextView) findViewById(R.id.gift_usetime_value_tv2);
		tvCardTitle = (TextView) findViewById(R.id.activation_code_title_tv);
		pbCardProportion = (ProgressBar) findViewById(R.id.code_proportion_pbar);
		progressBar = (ProgressBar) findViewById(R.id.gidt_detail_progress);
		layoutOtherGift = (LinearLayout) findViewById(R.id.other_code_layout);
		layoutOther = (LinearLayout) findViewById(R.id.code_detail_relative_layout);
		layoutScrollMain = (LinearLayout) findViewById(R.id.code_scrollview_main);
		layoutScrollMethod = (LinearLayout) findViewById(R.id.code_scrollview_method);
		layoutScrollHeader = (RelativeLayout) findViewById(R.id.code_scrollview_header);

		// Content stays hidden and only the loading bar shows until getDataBackcall reveals it.
		layoutScrollHeader.setVisibility(View.GONE);
		layoutScrollMethod.setVisibility(View.GONE);
		layoutOther.setVisibility(View.GONE);

	}

	private void initListener() {
		cardReturnBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Without a login this shows a "please log in" toast and collarNumber then opens the login
		// page. With a login it shows a "fetching a code" toast and the request starts. A click
		// while canClaim is false does nothing.
		getCardBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// uid is read from preferences here, so this check sees the current login state.
				uid = preferences.getInt("uid", -1);
				if (canClaim) {
					if (-1 == uid) {
						Toast.makeText(getApplicationContext(), "请登录", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), "正在从库中提取卡号请稍等", Toast.LENGTH_LONG).show();
					}
					collarNumber();
				}
			}
		});
		// Picking a code from the shared pool ("淘号") needs no login and has no guard against
		// repeated taps.
		amoyCardBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amoyNumber();
			}
		});
		// The overdue and not-yet-open buttons only show a toast.
		overTimeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ActivationCodeDetailPage.this, "该激活码已过期", Toast.LENGTH_LONG).show();
			}
		});
		waitOpenBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ActivationCodeDetailPage.this, "该激活码尚未开启", Toast.LENGTH_LONG).show();
			}
		});

		// Toggles the popup, showing it below the clicked button.
		btn_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
	}

	/**
	 * Callback for the main detail request; a failure shows the broken-network view.
	 */
	private final GetDataBackcall getDataBackcall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
			initBrokenNetMsg();
		}

		@Override
		public void backcall(Object option) {
			// Stored before the UI work is queued, so the queued code and the two follow-up
			// fetches read the new data.
			appGiftNoData = (AppGiftNoData) option;

			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					layoutScrollHeader.setVisibility(View.VISIBLE);
					layoutScrollMethod.setVisibility(View.VISIBLE);
					layoutOther.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					setAppGiftNoData();

					// Both follow-up fetches need appGiftNoData.getDid(), so they can only start
					// after the detail arrives. The list asks for a page size of 5.
					new Thread() {
						public void run() {
							new DataGeterImpl().getCardGiftListData(new String[][] { { "did", appGiftNoData.getDid() + "" }, { "pageSize", "5" } }, otherGiftDataBackcall, ActivationCodeDetailPage.this);
						}
					}.start();

					new Thread() {
						@Override
						public void run() {
							loadAppDownDetail();
						}
					}.start();

				}
			};
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * 领号
	 */
	private void collarNumber() {
		// Login is checked again here because collarNumber may also be reached after the toast in
		// the click handler.
		uid = preferences.getInt("uid", -1);
		if (-1 == uid) {
			// Not logged in: the login page opens and canClaim stays true, so the user can claim
			// after returning.
			Intent intent = new Intent(ActivationCodeDetailPage.this, UserLoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (canClaim) {
			// The flag is cleared and the button made unclickable before the thread starts, so a
			// second tap cannot send a duplicate request.
			canClaim = false;
			getCardBtn.setClickable(false);
			new Thread() {
				@Override
				public void run() {
					new DataGeterImpl().getCardNumber(new String[][] { { "aid", String.valueOf(aid) }, { "uid", String.valueOf(uid) } }, collarToDataBackcall, ActivationCodeDetailPage.this);
				}
			}.start();
		}
	}
	/**
	 * Claim result: option is an Object[] with a status string at 0 and the code at 1.
	 */
	private final GetDataBackcall collarToDataBackcall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
			// On failure the button is unlocked right away, because no dialog will do it.
			canClaim = true;
			getCardBtn.setClickable(true);
		}

		@Override
		public void backcall(Object option) {
			final String stater = (String) ((Object[]) option)[0];
			final String number = (String) ((Object[]) option)[1];
			Message message = Message.obtain();
			// Status "1" shows the code under the gift title. Any other status shows it under
			// "你今天已经领取的卡号" (the code already claimed today).
			if (stater != null && "1".equals(stater)) {
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						copyGiftDialog(number, appGiftNoData.getTitle());
					}
				};
			} else {
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						copyGiftDialog(number, "你今天已经领取的卡号");
					}
				};
			}
			messageHandler.sendMessage(message);
		}
	};

	private void amoyNumber() {
		new Thread() {
			@Override
			public void run() {
				new DataGeterImpl().getCardNumberTao(new String[][] { { "aid", String.valueOf(aid) } }, amoyToDataBackcall, ActivationCodeDetailPage.this);
			}
		}.start();
	}

	/**
	 * Pool result: option is an Object[] with an Integer status at 0 and a String[] of codes at 1.
	 * Errors are ignored.
	 */
	private final GetDataBackcall amoyToDataBackcall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
		}

		@Override
		public void backcall(Object option) {
			int stater = (Integer) ((Object[]) option)[0];
			final String[] number = (String[]) ((Object[]) option)[1];
			Message message = Message.obtain();
			// Status 1 shows one code picked at random from the array. Otherwise a toast says the
			// pick failed and suggests repeated picks in a short time.
			if (stater == 1) {
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						// Math.random() * number.length truncates to a valid index of the server
						// array.
						copyGiftDialog(number[(int) (Math.random() * number.length)], appGiftNoData.getTitle());
					}
				};
			} else {
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						Toast.makeText(getApplicationContext(), "淘号失败, 请检查是否短时间内连续淘号.", Toast.LENGTH_LONG).show();
					}
				};
			}
			messageHandler.sendMessage(message);
		}
	};

	/**
	 * @功能描述: 其他激活码列表数据的回调
	 */
	private final GetDataBackcall otherGiftDataBackcall = new GetDataBackcall() {
		@Override
		public void errorBackcall(Object option) {
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					layoutOther.setVisibility(View.GONE);
				}
			};
			messageHandler.sendMessage(msg);
		}

		@Override
		public void backcall(Object option) {
			final List<AppGiftNoData> appGiftNoDataList = (List<AppGiftNoData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					if (appGiftNoDataList == null || appGiftNoDataList.size() == 0) {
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
	};

	/**
	 * Builds and shows the result dialog. Its copy and close buttons both dismiss it and unlock
	 * claiming again, so no further claim is possible while it is open.
	 */
	private void copyGiftDialog(final String number, String name) {
		View layout = getLayoutInflater().inflate(R.layout.copy_gift_number, null);
		TextView tvCopyName = (TextView) layout.findViewById(R.id.copy_number_name_tv);
		TextView tvCopyNumber = (TextView) layout.findViewById(R.id.copy_number_value_tv);
		Button btnCopy = (Button) layout.findViewById(R.id.copy_number_btn);
		ImageView closeImg = (ImageView) layout.findViewById(R.id.number_close_img);
		if (!isDestory) {
			// The dialog cannot be cancelled with Back, so one of those two buttons must be used
			// to unlock claiming.
			final Dialog dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(layout);
			dialog.setCancelable(false);
			Window dialogWindow = dialog.getWindow();
			LayoutParams lp = dialogWindow.getAttributes();
			// Dialog width is nine tenths of the screen, e.g. 1080 px gives 972.
			lp.width = width * 9 / 10;
			dialogWindow.setAttributes(lp);
			dialogWindow.setGravity(Gravity.CENTER);
			dialog.show();

			// Concatenating with "" turns a null name or number into the text "null" instead of
			// failing.
			tvCopyName.setText("" + name);
			tvCopyNumber.setText("" + number);

			btnCopy.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// From Honeycomb on, the code is copied with android.content.ClipboardManager
					// and a ClipData labelled "cardNo"; older systems use the android.text
					// clipboard.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData cd = ClipData.newPlainText("cardNo", number);
						cm.setPrimaryClip(cd);
						Toast.makeText(ActivationCodeDetailPage.this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
					} else {
						android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cm.setText(number);
						Toast.makeText(ActivationCodeDetailPage.this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
					canClaim = true;
					getCardBtn.setClickable(true);
				}
			});

			closeImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					canClaim = true;
					getCardBtn.setClickable(true);
				}

			});
		} else {
			// Reached only after onDestroy. The toast says the gift was stored in the user's code
			// box.
			Toast.makeText(getApplicationContext(), "礼包已经存入您的存号箱中", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Adds one row to the other-gifts list. The status picks one of the four buttons: -2 pool, 0
	 * claim, -3 expired, and any other value, including -1, waiting.
	 */
	private void addOtherGiftRow(final AppGiftNoData giftNoData) {
		View view = getLayoutInflater().inflate(R.layout.gift_detail_gift_item, null);
		Button btnGetNumer = (Button) view.findViewById(R.id.get_number_relative_item_btn);
		Button btnAmoyNumer = (Button) view.findViewById(R.id.amoy_number_relative_item_btn);
		Button btnOvertime = (Button) view.findViewById(R.id.overtime_relative_item_btn);
		Button btnWait = (Button) view.findViewById(R.id.wait_relative_item_btn);
		TextView tvItemCardTitle = (TextView) view.findViewById(R.id.card_detail_item_tilte_tv);
		TextView tvItemCardTime = (TextView) view.findViewById(R.id.card_detail_item_overplus_value_tv);

		tvItemCardTitle.setText(giftNoData.getTitle());
		tvItemCardTime.setText(giftNoData.getEndline());

		if (-2 == giftNoData.getStatus()) {
			btnAmoyNumer.setVisibility(View.VISIBLE);
		} else if (0 == giftNoData.getStatus()) {
			btnGetNumer.setVisibility(View.VISIBLE);
		} else if (-3 == giftNoData.getStatus()) {
			btnOvertime.setVisibility(View.VISIBLE);
		} else {
			btnWait.setVisibility(View.VISIBLE);
		}

		// Every button and the row itself open that gift's own detail page, whatever its status.
		btnAmoyNumer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});
		btnGetNumer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});
		btnOvertime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});
		btnWait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToNewGiftDetail(giftNoData);
			}
		});
		layoutOtherGift.addView(view);
	}

	/**
	 * 功能点：跳到新的激活码详情页
	 * 
	 * @param giftNoData
	 *            激活码列表数据
	 */
	private void jumpToNewGiftDetail(AppGiftNoData giftNoData) {
		// Opens a new instance of this page for the chosen aid and finishes the current one, so
		// moving between gifts does not stack pages.
		Intent intent = new Intent(ActivationCodeDetailPage.this, ActivationCodeDetailPage.class);
		Bundle bundle = new Bundle();
		bundle.putInt("aid", giftNoData.getAid());
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Copies the detail into the views; it runs inside queued UI work from getDataBackcall.
	 */
	private void setAppGiftNoData() {
		tvCardName.setText(appGiftNoData.getTitle());
		// Proportion is shown as text and as bar progress, e.g. 35 gives "35%" and a progress of
		// 35.
		tvCardProportion.setText(appGiftNoData.getProportion() + "%");
		pbCardProportion.setProgress(appGiftNoData.getProportion());
		tvCardCompanyName.setText(appGiftNoData.getOperat());
		tvValidTime.setText(appGiftNoData.getDateline());
		tvValidEndTime.setText(appGiftNoData.getEndline());
		// Only the button for the matching status is made visible; a status outside these four
		// cases leaves all four hidden.
		switch (appGiftNoData.getStatus()) {
		case -2:
			amoyCardBtn.setVisibility(View.VISIBLE);
			break;
		case -1:
			waitOpenBtn.setVisibility(View.VISIBLE);
			break;
		case 0:
			getCardBtn.setVisibility(View.VISIBLE);
			break;
		case -3:
			overTimeBtn.setVisibility(View.VISIBLE);
			break;
		}
		WebView wvGiftUseWay = (WebView) findViewById(R.id.code_way_wv);
		wvGiftUseWay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The usage text is HTML and is rendered with no base URL.
		wvGiftUseWay.loadDataWithBaseURL(null, appGiftNoData.getIntro(), "text/html", "utf-8", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page timing: onPageStart here pairs with onPageEnd in onPause under the same page
		// name.
		MobclickAgent.onPageStart("ActivationCodeDetailPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ActivationCodeDetailPage");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read by copyGiftDialog for replies that arrive after this point.
		isDestory = true;
	}

	/**
	 * Handles the popup "mygift" entry. With no login it opens the login page for a result. With a
	 * login it opens MyCardPage when connected, and otherwise queues a toast asking the user to
	 * check the network.
	 */
	public void initUserData() {
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		uid = preferences.getInt("uid", -1);
		if (uid == -1) {
			Intent intent = new Intent(ActivationCodeDetailPage.this, UserLoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 100 is not checked on return; onActivityResult reacts to result code 20
			// alone.
			startActivityForResult(intent, 100);
		} else {
			if (NetTool.isConnecting(ActivationCodeDetailPage.this)) {
				startActivity(new Intent(ActivationCodeDetailPage.this, MyCardPage.class));
			} else {
				Message msg = Message.obtain();
				msg.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						Toast.makeText(ActivationCodeDetailPage.this, "无法查看,请检查网络是否正常", Toast.LENGTH_SHORT).show();
					}
				};
				messageHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 20: result code returned after a successful login
		if (20 == resultCode) {
			// Running the check again with the new uid now leads on to MyCardPage.
			initUserData();
		}
	}
}
