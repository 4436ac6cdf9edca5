package com.rensavik.androidbox.usermanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.UserInfo;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户信息：头像、用户名（服务器取）、昵称、积分；退出登录把 uid 置为 -1 并发出 cn.gamedog.LOGIN。
 */
public class UserInfoPage extends Activity
{
	private SharedPreferences preferences;
	private ImageView ivBack;
	private ImageView ivUserFace;
	private TextView tvUsername;
	private TextView tvNickname;
	private TextView tvScore;
	private Button btnLogout;
	private Handler messageHandler;
	private UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_page);
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		initView();
		initListener();
		initData();
	}

	private void initView()
	{
		ivBack = (ImageView) findViewById(R.id.user_info_back);
		ivUserFace = (ImageView) findViewById(R.id.user_info_face);
		tvUsername = (TextView) findViewById(R.id.user_info_name);
		tvNickname = (TextView) findViewById(R.id.user_info_nickname);
		tvScore = (TextView) findViewById(R.id.user_info_score);
		btnLogout = (Button) findViewById(R.id.user_info_logout);
	}

	private void initListener()
	{
		ivBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		btnLogout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				preferences.edit().putInt("uid", -1).commit();
				// 头像和用户名跟着刷新
				sendBroadcast(new Intent().setAction("cn.gamedog.LOGIN"));
				Toast.makeText(UserInfoPage.this, "已退出登录", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void initData()
	{
		int uid = preferences.getInt("uid", -1);
		tvUsername.setText(preferences.getString("userName", ""));
		tvNickname.setText("昵称：" + preferences.getString("nickName", ""));
		tvScore.setText("积分：" + preferences.getString("score", "0"));
		ImageGetForHttp.showUserFace(ivUserFace, NetAddress.getUserInfoFace(uid));
		new Thread()
		{
			@Override
			public void run()
			{
				new DataGeterImpl().getUserInfoDetail(new String[][] {
						{ "uid", preferences.getInt("uid", -1) + "" },
						{ "uname", preferences.getString("userName", "") } },
						new GetDataBackcall()
						{
							@Override
							public void backcall(Object option)
							{
								user = (UserInfo) option;
								Message message = Message.obtain();
								message.obj = new MessageHandler.HandlerMission()
								{
									@Override
									public void exec()
									{
										tvUsername.setText(user.getUsername());
									}
								};
								messageHandler.sendMessage(message);
							}

							@Override
							public void errorBackcall(Object option)
							{
							}
						}, UserInfoPage.this);
			}
		}.start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("UserInfoPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("UserInfoPage");
		MobclickAgent.onPause(this);
	}
}
