/*
 * Lists pending app updates from FindPage.rowDataList through AppUpdateListAdapter, shows their
 * summed size and opens the ignored-updates screen. The adapter, list and ignore-button fields are
 * static so the static main-looper handler and other classes can reach the live screen, and
 * onDestroy clears them. Messages with what 100 carry download states; for each one the handler
 * finds that app's row by tag, switches between the wait and pause buttons and updates its
 * NumberProgressBar.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.AppUpdateListAdapter;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

public class UpdateActivity extends Activity
{
	private ImageView btn_back;
	private TextView tvTitlr;
	// 绑定ListView的Adpater对象
	public static AppUpdateListAdapter UpAdapter;
	/**
	 * Static so the static handler can search its rows by tag; the handler skips all work while it
	 * is null.
	 */
	private static ListView updateList;
	// 查看忽略按钮的布局
	public static LinearLayout lookignored;
	// 总大小
	private TextView totalSize;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadactivity);
		findView();
		intView();
	}

	private void findView()
	{
		btn_back = (ImageView) findViewById(R.id.back_btn);
		updateList = (ListView) findViewById(R.id.update_list_view);
		lookignored = (LinearLayout) findViewById(R.id.look_ignored_btn);
		totalSize = (TextView) findViewById(R.id.total_size);
		tvTitlr = (TextView) findViewById(R.id.title_img_view);
		tvTitlr.setText("应用更新");

	}

	private void intView()
	{
		btn_back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UpdateActivity.this.finish();

			}
		});
		updateList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				UpAdapter.changeImageVisable(view, position);
			}
		});

		lookignored.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(UpdateActivity.this, IgnrUpdateActivity.class);
				UpdateActivity.this.startActivity(intent);
			}
		});
		// 绑定Adpater对象
		UpAdapter = new AppUpdateListAdapter(UpdateActivity.this, FindPage.rowDataList, updateList);
		updateList.setAdapter(UpAdapter);
		updateList.setVisibility(View.VISIBLE);
		// 获取更新的总共需要的大小
		float total = 0;
		for (int i = 0; i < FindPage.rowDataList.size(); i++)
		{
			total = total + FindPage.rowDataList.get(i).getData().getSize();
		}
		totalSize.setText(total + "");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Marks this screen as the current one in a shared application field.
		MainApplication.flag = "UpdateActivity";
		// 刷新列表
		if (UpAdapter != null)
		{
			UpAdapter.notifyDataSetChanged();
		}
		// Recomputed on each resume because the shared list can change while another screen is in
		// front.
		float total = 0;
		for (int i = 0; i < FindPage.rowDataList.size(); i++)
		{
			total = total + FindPage.rowDataList.get(i).getData().getSize();
		}
		totalSize.setText(total + "");
		MobclickAgent.onPageStart("UpdateActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("UpdateActivity");
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the statics stops the handler from touching views of a destroyed activity and
		// stops it from keeping them alive.
		UpAdapter = null;
		updateList = null;
		lookignored = null;
	}

	/**
	 * Bound to the main looper so all view updates run on the UI thread; being static, it exists
	 * even when no UpdateActivity is alive.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Only what 100 is handled; other message codes are ignored.
			case 100:
				List<HandlerData> data = (List<HandlerData>) msg.obj;
				if (data.size() > 0)
				{
					for (int i = 0; i < data.size(); i++)
					{
						if (null != updateList)
						{
							// Rows are tagged with the app id; an app whose row is not currently
							// found, for example one scrolled out of view, is skipped.
							View downloadBox = updateList.findViewWithTag(data.get(i).getAppId());
							if (downloadBox!=null)
							{
								Button pauseButton = (Button) downloadBox.findViewById(R.id.update_app_pausebtn);
								// 等待开始按钮
								Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
								// No bytes yet means the wait button is shown and pause hidden;
								// any downloaded bytes swap them. Visibility is set only when it
								// differs.
								if (data.get(i).getDownsize() == 0)
								{
									// 显示等待开始按钮
									if (waitButton.getVisibility() != View.VISIBLE)
									{
										waitButton.setVisibility(View.VISIBLE);
									}
									// 隐藏暂停下载按钮
									if (pauseButton.getVisibility() != View.GONE)
									{
										pauseButton.setVisibility(View.GONE);
									}

								}
								else
								{
									// 显示暂停按钮
									if (pauseButton.getVisibility() != View.VISIBLE)
									{
										pauseButton.setVisibility(View.VISIBLE);
									}
									// 隐藏等待开始按钮
									if (waitButton.getVisibility() != View.GONE)
									{
										waitButton.setVisibility(View.GONE);
									}
								}
							}
							// The progress area uses a separate tag, "number" followed by the app
							// id, so app 42 is looked up as "number42".
							View  showprogressbox=updateList.findViewWithTag("number"+data.get(i).getAppId());
							if (showprogressbox != null)
							{
								//显示进度条
								if (showprogressbox.getVisibility() != View.VISIBLE)
								{
									showprogressbox.setVisibility(View.VISIBLE);
								}
								// 文件进度条
								NumberProgressBar bar = (NumberProgressBar) showprogressbox.findViewById(R.id.numberbar1);
								// 已经下载的总共大小
								long downloadSize = data.get(i).getDownsize();
								// 转换成Mb
								double downloadSizeMb = new BigDecimal(downloadSize / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								// 设置进度条显示的大小
								if (bar != null)
								{
									// Receives the downloaded amount in megabytes computed above.
									bar.setTotalsize(downloadSizeMb);
									// 没有获取到进度的时候，将进度数据设置为1
									if(data.get(i).getDownsize() == 0)
									{
										// A zero download size, or a zero progress value below, is
										// shown as progress 1 rather than 0.
										bar.setProgress(1);
									}
									else
									{
										// 设置当前进度
										if(data.get(i).getProgress()==0)
										{
											bar.setProgress(1);
										}
										else
										{
											bar.setProgress(data.get(i).getProgress());
										}

									}
								}
							}
						}
					}
				}
				break;
			}
		}
	};
}
