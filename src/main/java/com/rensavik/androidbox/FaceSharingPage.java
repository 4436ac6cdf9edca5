/*
 * Shows the user's sharing name and face icon, lets the name be edited inline and a face and
 * background be picked, and opens the send, receive and history screens. The name comes from
 * preferences: with no stored uid it is taken from the hotspot SSID, otherwise it is fetched on a
 * worker thread and posted back to the UI through a main-looper MessageHandler. The send and
 * receive buttons both pass the current field text as the "ssidName" extra. Before opening the
 * selection screen, the send button resets that screen's static counters.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.UserInfo;
import com.rensavik.androidbox.common.WifiAdmin;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

public class FaceSharingPage extends Activity
{
	private SharedPreferences preferences;
	private WifiAdmin mWifiAdmin;
	private ImageView btnBack, mModityname, mIcon, mIcon1, mIcon2, mIcon3,
			mIcon4, mIcon5, mIcon6, mIcon7, mIcon8;
	private Button btnSharing, btnRecevice, btnSubmiticon;
	private EditText etUsername;
	private TextView tvHisrec, mVerifytips;
	private LinearLayout layoutFace, layoutSend, layoutBackgound;
	/**
	 * Stays -1 when no uid is stored in preferences; initView uses it to choose between the SSID
	 * and the server for the name.
	 */
	private int uid = -1;
	private String uname = "";
	private UserInfo user;
	/**
	 * Bound to the main looper, so HandlerMission objects posted from the worker thread in
	 * getUserInfo run on the UI thread.
	 */
	private MessageHandler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_sharing);
		mWifiAdmin = WifiAdmin.getInstance(this);
		// uid and userName are read from this private preferences file; missing keys give -1 and
		// an empty string.
		preferences = this.getSharedPreferences("phoneassist",
				Activity.MODE_PRIVATE);
		uid = preferences.getInt("uid", -1);
		uname = preferences.getString("userName", "");
		// Created before initView because initView may start getUserInfo, whose callback posts to
		// this handler.
		messageHandler = new MessageHandler(getMainLooper());
		initView();
		initListener();
	}

	private void initView()
	{
		btnSharing = (Button) findViewById(R.id.btn_facesharing_sharing);
		btnRecevice = (Button) findViewById(R.id.btn_facesharing_receveing);
		etUsername = (EditText) findViewById(R.id.et_facesharing_username);
		mModityname = (ImageView) findViewById(R.id.iv_facename_modity);
		tvHisrec = (TextView) findViewById(R.id.tv_facesharing_history);
		btnBack = (ImageView) findViewById(R.id.btn_facesharing_back);
		mVerifytips = (TextView) findViewById(R.id.tv_face_title);
		layoutFace = (LinearLayout) findViewById(R.id.layout_face_icon);
		layoutSend = (LinearLayout) findViewById(R.id.layout_sending_recevice);
		layoutBackgound = (LinearLayout) findViewById(R.id.layout_face_background);
		mIcon = (ImageView) findViewById(R.id.iv_facesharing_icon);
		btnSubmiticon = (Button) findViewById(R.id.btn_face_submit);
		mIcon1 = (ImageView) findViewById(R.id.iv_face_1);
		mIcon2 = (ImageView) findViewById(R.id.iv_face_2);
		mIcon3 = (ImageView) findViewById(R.id.iv_face_3);
		mIcon4 = (ImageView) findViewById(R.id.iv_face_4);
		mIcon5 = (ImageView) findViewById(R.id.iv_face_5);
		mIcon6 = (ImageView) findViewById(R.id.iv_face_6);
		mIcon7 = (ImageView) findViewById(R.id.iv_face_7);
		mIcon8 = (ImageView) findViewById(R.id.iv_face_8);
		if (uid == -1)
		{
			// For an SSID such as "gamedog_Tom" the part after the first underscore ("Tom") is
			// used. Any other SSID is copied as is.
			// No hotspot configured gives null: the field then stays empty.
			if (mWifiAdmin.getApSSID() != null && mWifiAdmin.getApSSID().contains("gamedog")
					&& mWifiAdmin.getApSSID().split("_").length > 1)
			{
				etUsername.setText(mWifiAdmin.getApSSID().split("_")[1]);
			} else
			{
				etUsername.setText(mWifiAdmin.getApSSID());
			}
		} else
		{
			// The face image URL is built from the uid; the name is fetched separately and fills
			// the field once it arrives.
			ImageGetForHttp.showUserFace(mIcon,NetAddress.getUserInfoFace(uid));
			getUserInfo();
		}

	}

	private void initListener()
	{
		btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				finish();
			}
		});
		// Enters name-edit mode: the pencil, send/receive row and history link are hidden, the
		// face picker is shown, and the field becomes editable.
		mModityname.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mModityname.setVisibility(View.GONE);
				layoutFace.setVisibility(View.VISIBLE);
				layoutSend.setVisibility(View.GONE);
				tvHisrec.setVisibility(View.GONE);
				etUsername.setBackgroundResource(R.drawable.style_face_name);
				etUsername.setFocusable(true);
                etUsername.setFocusableInTouchMode(true);
                etUsername.requestFocus();
				etUsername.setPadding(10,10,10,10);
				etUsername.setWidth(250);
				etUsername.setTextColor(getResources().getColor(R.color.textcolor_black));
				etUsername.setGravity(Gravity.LEFT);
				mVerifytips.setText("最多支持6个汉字或12个字母");
				etUsername.setImeOptions(EditorInfo.IME_ACTION_DONE);
				etUsername.setInputType(EditorInfo.TYPE_CLASS_TEXT);
				 InputMethodManager inputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                 // toggleSoftInput flips the keyboard state, so this shows the keyboard when it is
                 // hidden.
                 inputMethod.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);  
				// A new listener is attached on every entry into edit mode, replacing the previous
				// one.
				etUsername.setOnEditorActionListener(new OnEditorActionListener()
				{
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						if (actionId == EditorInfo.IME_ACTION_DONE)// 软键盘的done事件
						{
							// Text longer than 13 characters keeps edit mode and shows a toast.
							// Otherwise the display style returns, but the face picker stays
							// visible and the send row stays hidden; only the submit button
							// restores those.
							if(etUsername.getText().length()>13)
							{
								ImageGetForHttp.ToastMessage(FaceSharingPage.this, "最多支持6个汉字或12个字母");
							}
							else
							{
								mModityname.setVisibility(View.VISIBLE);
								etUsername.setBackgroundResource(R.drawable.textview_border);
								etUsername.setFocusable(false);
								etUsername.setPadding(10,10,10,10);
								etUsername.setWidth(200);
								etUsername.setTextColor(getResources().getColor(R.color.white));
								etUsername.setGravity(Gravity.CENTER);
								mVerifytips.setText("取个名字，方便朋友找到你");
							}
						}
					
						// Returning false lets the default editor-action handling run as well.
						return false;
					}
				});
			}
		});

		btnSharing.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cleared because the selection screen keeps its count and total size in static
				// fields that outlive earlier visits.
				FaceSharingSelectPage.checkNum = 0;
				FaceSharingSelectPage.sumSize = 0;
				Intent intent = new Intent(FaceSharingPage.this,
						FaceSharingSelectPage.class);
				Bundle bundle = new Bundle();
				// Whatever the field holds right now is sent, edited or not; this page never
				// writes the name back to preferences.
				bundle.putString("ssidName", etUsername.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		btnRecevice.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FaceSharingPage.this,
						FaceSharingRecevicePage.class);
				Bundle bundle = new Bundle();
				bundle.putString("ssidName", etUsername.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		tvHisrec.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FaceSharingPage.this,
						FaceSharingHistoryPage.class);
				startActivity(intent);
			}
		});
		// Leaves edit mode and restores every hidden section; unlike the Done action, it does not
		// check the name length.
		btnSubmiticon.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				layoutFace.setVisibility(View.GONE);
				layoutSend.setVisibility(View.VISIBLE);
				tvHisrec.setVisibility(View.VISIBLE);
				mModityname.setVisibility(View.VISIBLE);
				etUsername.setBackgroundResource(R.drawable.textview_border);
				etUsername.setFocusable(false);
				etUsername.setPadding(10,10,10,10);
				etUsername.setWidth(200);
				etUsername.setTextColor(getResources().getColor(R.color.white));
				etUsername.setGravity(Gravity.CENTER);
				mVerifytips.setText("取个名字，方便朋友找到你");
			}
		});
		// Each thumbnail gets its own instance of the id-switching listener below, so they all
		// behave alike.
		mIcon1.setOnClickListener(new OnClickListenerImpl());
		mIcon2.setOnClickListener(new OnClickListenerImpl());
		mIcon3.setOnClickListener(new OnClickListenerImpl());
		mIcon4.setOnClickListener(new OnClickListenerImpl());
		mIcon5.setOnClickListener(new OnClickListenerImpl());
		mIcon6.setOnClickListener(new OnClickListenerImpl());
		mIcon7.setOnClickListener(new OnClickListenerImpl());
		mIcon8.setOnClickListener(new OnClickListenerImpl());

	}

	/*
	 * 更换背景
	 */
	private class OnClickListenerImpl implements OnClickListener
	{
		/**
		 * Sets the big icon to the tapped face and the page background to its matching image. The
		 * eighth face uses faceshare_bg rather than a numbered background, and any other view id
		 * changes nothing.
		 */
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.iv_face_1:
					mIcon.setBackgroundResource(R.drawable.face_1);
					layoutBackgound
							.setBackgroundResource(R.drawable.face_bg_1);
					break;
				case R.id.iv_face_2:
					mIcon.setBackgroundResource(R.drawable.face_2);
					layoutBackgound
							.setBackgroundResource(R.drawable.face_bg_2);
					break;
				case R.id.iv_face_3:
					mIcon.setBackgroundResource(R.drawable.face_3);
					layoutBackgound
							.setBackgroundResource(R.drawable.face_bg_3);
					break;
				case R.id.iv_face_4:
					mIcon.setBackgroundResource(R.drawable.face_4);
					layoutBackgound
							.setBackgroundResource(R.drawable.face_bg_4);
					break;
				case R.id.iv_face_5:
					mIcon.setBackgroundResource(R.drawable.face_5);
					layoutBackgound
							.setBackgroundResource(R.drawable.face_bg_5);
					break;
				case R.id.iv_face_6:
					mIcon.setBackgroundResource(R.drawable.face_6);
					layoutBackgound
							.setBackgroundResource(R.drawable.face_bg_6);
					break;
				case R.id.iv_face_7:
					mIcon.setBackgroundResource(R.drawable.face_7);
					layoutBackgound
							.setBackgroundResource(R.drawable.face_bg_7);
					break;
				case R.id.iv_face_8:
					mIcon.setBackgroundResource(R.drawable.face_8);
					layoutBackgound
							.setBackgroundResource(R.drawable.faceshare_bg);
					break;
			}
		}

	}

	/**
	 * Runs the network call on a new thread, passing uid and uname as request parameters. On
	 * success the UserInfo is stored and a mission is posted that sets the name on the UI thread.
	 * The error callback does nothing, so the field keeps its earlier text.
	 */
	private void getUserInfo()
	{
		(new Thread()
		{

			@Override
			public void run()
			{
				new DataGeterImpl().getUserInfoDetail(
						new String[][]
						{
								new String[]
								{ "uid", String.valueOf(uid) },
								new String[]
								{ "uname", uname } }, new GetDataBackcall()
						{

							@Override
							public void errorBackcall(Object option)
							{

							}

							@Override
							public void backcall(Object option)
							{

								// Written on the callback's thread and read later in exec on the
								// main thread.
								user = (UserInfo) option;
								Message message = Message.obtain();
								message.obj = new HandlerMission()
								{

									@Override
									public void exec()
									{
										// A null result leaves the name field unchanged.
										if (user != null)
										{

											etUsername.setText(user
													.getUsername());

										}
									}
								};
								messageHandler.sendMessage(message);

							}
						}, FaceSharingPage.this);
			}
		}).start();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Pairs with onPageEnd in onPause so the analytics agent times each visit to this page.
		MobclickAgent.onPageStart("FaceSharingPage"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("FaceSharingPage");
		MobclickAgent.onPause(this);
	}
}
