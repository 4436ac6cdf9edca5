/*
 * Binds each of the three switches to a string preference in "phoneassist", setting its starting
 * state and writing every change back.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.rensavik.androidbox.view.SlipButton;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置：三个开关，存在 "phoneassist" 里，开启写空串 ""（也是默认），关闭写 "false"。
 * install：开启时各下载列表的"安装"走静默安装（root 下 pm install，失败再弹系统安装界面），关闭时直接弹系统安装界面；
 * delete_bao：开启时游戏装好后 BootReceiver 删掉它下载的安装包；
 * delete_data：开启时游戏卸载后 BootReceiver 删掉它的数据包；关闭时 ApkInstallReceiver 在系统安装器装好后删掉该安装包。
 */
public class SettingActivity extends Activity
{
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);
		sp = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		ImageView btnBack = (ImageView) findViewById(R.id.setting_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		initSwitch((SlipButton) findViewById(R.id.setting_install_btn), "install");
		initSwitch((SlipButton) findViewById(R.id.setting_delete_bao_btn), "delete_bao");
		initSwitch((SlipButton) findViewById(R.id.setting_delete_data_btn), "delete_data");
	}

	private void initSwitch(SlipButton slipButton, final String key)
	{
		// A missing key reads as "" through the default, so a fresh install starts with every
		// switch on. Any other stored value, such as "false", leaves the switch off.
		if (sp.getString(key, "").equals(""))
		{
			slipButton.setOpenStatus();
		}
		slipButton.SetOnChangedListener(new SlipButton.OnChangedListener()
		{
			@Override
			public void OnChanged(boolean checkState)
			{
				// Turning a switch on writes "" rather than removing the key, and commit writes
				// synchronously before returning.
				sp.edit().putString(key, checkState ? "" : "false").commit();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("SettingActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("SettingActivity");
		MobclickAgent.onPause(this);
	}
}
