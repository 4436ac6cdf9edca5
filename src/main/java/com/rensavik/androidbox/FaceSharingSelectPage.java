/*
 * Lists the installed non-system apps in a grid, lets the user select all of them or clear the
 * selection, and sends the selected apps to the sending screen. That screen receives
 * ShareFileEntity objects along with the ssidName extra, the selected count and the total size in
 * MB. The count and size live in public static fields, which FaceSharingPage resets and the
 * buttons here update. The back key asks for confirmation before the screen closes. Static view
 * references are cleared in onDestroy.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rensavik.androidbox.adapter.FaceSharingAppListAdapter;
import com.rensavik.androidbox.common.ShareFileEntity;
import com.rensavik.androidbox.gametools.PackageTool;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FaceSharingSelectPage extends Activity
{
	/**
	 * Static, so they outlive the activity; onDestroy nulls all five buttons.
	 */
	public static ImageView btnBack;
	public static Button selectAllBtn, selectAllBtnno, btnShare,btnShareno;
	private GridView list;
	private ProgressBar progressBar;
	private RelativeLayout layoutNoResult;
	/**
	 * US symbols force '.' as the decimal separator, so Float.parseFloat can read the formatted
	 * sizes back; a comma separator would make it throw.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * Selected-app count, kept alongside sumSize (total megabytes); both are forwarded unchanged
	 * to the sending page.
	 */
	public static int checkNum = 0;
	public static float sumSize = 0;
	private List<ShareFileEntity> sfEntityList;
	private ShareFileEntity sfEntity;
	private List<PackageInfo> allAppList;
	private FaceSharingAppListAdapter sharingAppAdapter;
	private String ssidName;
	private Dialog noticeDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_sharing_select);
		allAppList = new ArrayList<PackageInfo>();
		// Assumes extras are present, as FaceSharingPage always supplies a bundle with ssidName.
		ssidName = getIntent().getExtras().getString("ssidName");
		initView();
		initViewListener();
		initData();
	}

	private void initView()
	{
		btnBack = (ImageView) findViewById(R.id.btn_facesharing_select_back);
		selectAllBtn = (Button) findViewById(R.id.btn_selectAll_share);
		btnShare = (Button) findViewById(R.id.btn_facesharing_select);
		btnShareno = (Button) findViewById(R.id.btn_facesharing_select_no);
		selectAllBtnno = (Button) findViewById(R.id.btn_selectCacel_share);
		list = (GridView) findViewById(R.id.gridview_facesharing_select);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		progressBar = (ProgressBar) findViewById(R.id.progress_facesharing_select);
		layoutNoResult = (RelativeLayout) findViewById(R.id.facesharing_select_none_result_layout);
		// Loaded synchronously on the UI thread, so the list is complete by the time initData
		// hides the progress bar.
		allAppList = PackageTool.getInstalledNonSysAppList(this);
		sharingAppAdapter = new FaceSharingAppListAdapter(this, allAppList, list);
		list.setAdapter(sharingAppAdapter);

	}

	@SuppressLint("UseValueOf")
	private void initViewListener()
	{
		btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		selectAllBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sumSize = 0; // summed again below for every app, checked before or not
				for (PackageInfo pi : allAppList)
				{
					String appnamePath = pi.applicationInfo.publicSourceDir;
					sharingAppAdapter.getIsSelected().put(appnamePath, true);//给选择、没选择设置对应的状态&路径
					// Size in bytes is converted to MB and rounded to two decimals before it is
					// added. For example, 1,500,000 bytes / 1,048,576 ≈ 1.4305, formatted as
					// "1.43".
					int size =  new Long(new File(pi.applicationInfo.publicSourceDir.toString()).length()).intValue();
					String apkFileSize = df.format((float) size / 1024 /1024);
					sumSize = sumSize + Float.parseFloat(apkFileSize);
				}
				// Every listed app counts as selected, so the count equals the list size.
				checkNum = allAppList.size();
				dataChanged();
			    // Select-all and clear swap visibility, and so do the enabled and disabled share
			    // buttons.
			    btnShare.setVisibility(View.VISIBLE);
				selectAllBtnno.setVisibility(View.VISIBLE);
				selectAllBtn.setVisibility(View.GONE);
				btnShareno.setVisibility(View.GONE);    
			}
		});
		
		selectAllBtnno.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (PackageInfo pi : allAppList)
				{
				    String appnamePath =pi.applicationInfo.publicSourceDir;
				    sharingAppAdapter.getIsSelected().put(appnamePath, false);
				}
				// nothing is checked now, whatever was checked before
				checkNum = 0;
				sumSize = 0;
				dataChanged();
				selectAllBtn.setVisibility(View.VISIBLE);
				selectAllBtnno.setVisibility(View.GONE);
			    btnShare.setVisibility(View.GONE);
				btnShareno.setVisibility(View.VISIBLE);
				
			}
		});
		btnShare.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sfEntityList = new ArrayList<ShareFileEntity>();
				// Only entries marked true in the adapter's selection map, keyed by APK path,
				// yield entities.
				for (Map.Entry<String, Boolean> entry : sharingAppAdapter.getIsSelected().entrySet())
				{
					if (entry.getValue())
			        {
						String appnamePaths = entry.getKey();
						// Each selected path is looked up in the installed list to collect the
						// label, package name, size in bytes and version.
						for (PackageInfo pi : allAppList)
						{
							if (pi.applicationInfo.publicSourceDir == appnamePaths)
							{
								// 每个选中的应用使用独立的实体
								sfEntity = new ShareFileEntity();
								sfEntity.setGamename(pi.applicationInfo
										.loadLabel(getPackageManager()).toString());
								sfEntity.setFilepath(pi.applicationInfo.publicSourceDir);
								sfEntity.setPackagename(pi.packageName);
								sfEntity.setSizelength(new File(
										pi.applicationInfo.publicSourceDir)
										.length());
								sfEntity.setVersion(pi.versionName);
								sfEntity.setState(0);
								sfEntityList.add(sfEntity);
							}
						}
					}
				}

				Intent intent = new Intent(FaceSharingSelectPage.this, FaceSharingSendingPage.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("sfEntityList",
						(Serializable) sfEntityList);
				bundle.putString("ssidName", ssidName);
				// Count and size are passed as they stand, not recomputed from sfEntityList.
				bundle.putInt("checkNum", checkNum);
				bundle.putFloat("sumSize", sumSize);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here means going back from the sending page skips this screen.
				finish();
			}
		});
	}

	private void initData()
	{
		// A null or empty app list shows the no-result layout instead of the grid.
		if (allAppList == null || allAppList.size() == 0)
		{
			layoutNoResult.setVisibility(View.VISIBLE);
		} else
		{
			layoutNoResult.setVisibility(View.GONE);
			sharingAppAdapter.notifyDataSetChanged();
		}
		progressBar.setVisibility(View.GONE);
	}

	/*
	 * 是否退出分享
	 */
	private void isExitShar(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("您是否要退出分享?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back is always intercepted: the dialog closes the screen only on confirm, and cancel
		// simply dismisses it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			isExitShar(FaceSharingSelectPage.this);
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
		// Reports the back key as handled so the default finish does not also run.
		return true;

	}
	private void dataChanged()
	{
		sharingAppAdapter.notifyDataSetChanged(); // 数据集变化后,通知adapter
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops the static references so the destroyed activity's views are not held after it is
		// gone.
		btnBack = null;
		selectAllBtn = null;
		selectAllBtnno = null;
		btnShare = null;
		btnShareno = null;
	}
}
