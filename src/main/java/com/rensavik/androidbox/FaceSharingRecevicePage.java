/*
 * Joins a nearby sender's open hotspot and receives files from it. A background loop polls the
 * Wi-Fi state once a second: until it is on a hotspot whose SSID contains the prefix, it turns
 * Wi-Fi on, scans and adds the first new matching network. Once connected with a DHCP gateway, it
 * hands that gateway's address to DataReceiver, with this page as its DataTransferListener. The
 * listener callbacks drive the progress views, and onEnd finds the saved file, appends it to
 * receviceDataList and stores it through ShareFileDao. isSearching is the loop's stop flag,
 * cleared on connect and in onDestroy.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensavik.androidbox.common.DataReceiver;
import com.rensavik.androidbox.common.DataTransferListener;
import com.rensavik.androidbox.common.ShareFileEntity;
import com.rensavik.androidbox.common.Utils;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.sqlite.ShareFileDao;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 面对面接收：搜索并连上发送方的热点（名字以 "gamedog_" 开头），从热点网关地址接收文件，
 * 显示进度；收到的文件存到 SD 卡 gamedog/share 下并记入分享记录，"查看" 打开接收列表。
 */
public class FaceSharingRecevicePage extends Activity implements DataTransferListener
{
	private static final String SSID_HEAD = "gamedog_";

	private ImageView btnBack;
	private TextView tvMyname;
	private TextView tvPrompt;
	private TextView tvFilename;
	private TextView tvProgress;
	private ProgressBar pbRecevice;
	private TextView tvCount;
	private Button btnView;

	private String ssidName;
	private WifiManager wifiManager;
	private Handler messageHandler;
	private String storeDir;
	/**
	 * Stays true until the loop connects or the page is destroyed; the loop checks it once per
	 * pass.
	 */
	private boolean isSearching = true;
	/**
	 * Received files in arrival order. The whole list is passed to FaceReceviceListPage, and its
	 * size gives each new item's 1-based id.
	 */
	private final ArrayList<ShareFileEntity> receviceDataList = new ArrayList<ShareFileEntity>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_sharing_recevice);
		// The starting intent must carry extras, and ssidName is shown as this device's nickname.
		ssidName = getIntent().getExtras().getString("ssidName");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		storeDir = Environment.getExternalStorageDirectory().getPath() + "/gamedog/share";
		initView();
		initListener();
		joinSender();
	}

	private void initView()
	{
		btnBack = (ImageView) findViewById(R.id.btn_facesharing_recevice_back);
		tvMyname = (TextView) findViewById(R.id.tv_recevice_myname);
		tvPrompt = (TextView) findViewById(R.id.tv_recevice_prompt);
		tvFilename = (TextView) findViewById(R.id.tv_recevice_filename);
		tvProgress = (TextView) findViewById(R.id.tv_recevice_progress);
		pbRecevice = (ProgressBar) findViewById(R.id.pb_recevice);
		tvCount = (TextView) findViewById(R.id.tv_recevice_count);
		btnView = (Button) findViewById(R.id.btn_recevice_view);
		tvMyname.setText("我的昵称：" + ssidName);
		tvPrompt.setText("正在搜索好友的热点...");
		// The view button appears only after the first file has arrived.
		btnView.setVisibility(View.GONE);
	}

	private void initListener()
	{
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		btnView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FaceSharingRecevicePage.this,
						FaceReceviceListPage.class);
				intent.putExtra("receviceDataList", receviceDataList);
				startActivity(intent);
			}
		});
	}

	/**
	 * 在线程里每秒查一次：已连上发送方热点就开始接收，否则扫描并连接找到的热点。
	 */
	private void joinSender()
	{
		new Thread()
		{
			public void run()
			{
				// SSID of the network added last, so the same hotspot isn't added again on every
				// one-second pass while it is still joining.
				String joining = null;
				while (isSearching)
				{
					WifiInfo info = wifiManager.getConnectionInfo();
					// A zero gateway means DHCP hasn't finished, so receiving waits for the
					// address even if the SSID already matches.
					int gateway = wifiManager.getDhcpInfo() == null ? 0
							: wifiManager.getDhcpInfo().gateway;
					if (info != null && info.getSSID() != null
							&& info.getSSID().contains(SSID_HEAD) && gateway != 0)
					{
						isSearching = false;
						// getSSID returns the name in double quotes, which are stripped here. The
						// integer gateway is formatted as a dotted address, which is the sender's
						// side of the hotspot.
						startRecevice(info.getSSID().replace("\"", ""),
								Formatter.formatIpAddress(gateway));
						return;
					}
					if (!wifiManager.isWifiEnabled())
					{
						wifiManager.setWifiEnabled(true);
					}
					wifiManager.startScan();
					List<ScanResult> results = wifiManager.getScanResults();
					if (results != null)
					{
						for (ScanResult result : results)
						{
							if (result.SSID != null && result.SSID.startsWith(SSID_HEAD)
									&& !result.SSID.equals(joining))
							{
								// Only one new matching hotspot is tried per pass; the break stops
								// at the first.
								joining = result.SSID;
								// 热点无密码
								WifiConfiguration config = new WifiConfiguration();
								// WifiConfiguration expects the SSID in double quotes, and
								// KeyMgmt.NONE marks it as an open network.
								config.SSID = "\"" + result.SSID + "\"";
								config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								int netId = wifiManager.addNetwork(config);
								wifiManager.enableNetwork(netId, true);
								wifiManager.reconnect();
								showPrompt("正在连接" + friendName(result.SSID) + "的热点...");
								break;
							}
						}
					}
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the search loop without connecting.
						return;
					}
				}
			}
		}.start();
	}

	private void startRecevice(String ssid, String ip)
	{
		showPrompt("已连接" + friendName(ssid) + "，等待对方发送");
		new DataReceiver(ip, storeDir, this);
	}

	/**
	 * 热点名 "gamedog_名字" 里的名字
	 */
	private String friendName(String ssid)
	{
		// Takes the text after the first prefix occurrence, so "gamedog_Tom" gives "Tom".
		return ssid.substring(ssid.indexOf(SSID_HEAD) + SSID_HEAD.length());
	}

	private void showPrompt(final String text)
	{
		// Called from the search thread, so the text change is wrapped in a HandlerMission and
		// sent to messageHandler on the main looper.
		Message msg = Message.obtain();
		msg.obj = new HandlerMission()
		{
			@Override
			public void exec()
			{
				tvPrompt.setText(text);
			}
		};
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onBegin(ShareFileEntity appItem)
	{
		tvFilename.setText("正在接收：" + appItem.getGamename());
		tvProgress.setText("0%");
		pbRecevice.setProgress(0);
	}

	@Override
	public void onProgress(ShareFileEntity appItem, long progress, long total)
	{
		// Whole percent, for example 512 of 2048 bytes gives 25. An unknown total of 0 shows 0%
		// instead of dividing by zero.
		int result = total > 0 ? (int) (progress * 100 / total) : 0;
		tvProgress.setText(result + "%");
		pbRecevice.setProgress(result);
	}

	@Override
	public void onEnd(final ShareFileEntity appItem)
	{
		// DataReceiver 存的文件名是 名称.扩展名（重名时加序号），取其中最新的一个
		String base = Utils.genValidateFileName(appItem.getGamename().trim(), "");
		String ext = "." + Utils.getFileExtension(appItem.getFilepath());
		File saved = null;
		// listFiles returns null if the folder is missing, and then the entity keeps its own path
		// and size.
		File[] files = new File(storeDir).listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				// Because the test is >=, a tie in modification time goes to the file listed
				// later.
				if (f.getName().startsWith(base) && f.getName().endsWith(ext)
						&& (saved == null || f.lastModified() >= saved.lastModified()))
				{
					saved = f;
				}
			}
		}
		if (saved != null)
		{
			appItem.setFilepath(saved.getPath());
			appItem.setSizelength(saved.length());
		}
		// Size in megabytes: 3145728 bytes gives 3.0.
		appItem.setSize(appItem.getSizelength() / 1024f / 1024f);
		appItem.setId(receviceDataList.size() + 1);
		receviceDataList.add(appItem);
		// The database write runs off the main thread.
		new Thread()
		{
			public void run()
			{
				ShareFileDao.getInstance(FaceSharingRecevicePage.this).saveShareData(appItem);
			}
		}.start();
		tvFilename.setText("已接收：" + appItem.getGamename());
		tvProgress.setText("100%");
		pbRecevice.setProgress(100);
		tvCount.setText("共收到" + receviceDataList.size() + "个文件");
		btnView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the search loop at its next check; DataReceiver is not told.
		isSearching = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("FaceSharingRecevicePage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("FaceSharingRecevicePage");
		MobclickAgent.onPause(this);
	}
}
