/*
 * Parses a host:port address, either typed or passed in the "result" extra, then on a worker
 * thread opens two sockets to that host: the command socket on the port and the file socket on the
 * next port. Both are kept in public static fields. On success the worker starts wifiService, and
 * on any failure it closes whatever it opened. The status text and the button re-enable go back
 * through messageHandler, built on the main looper, so the worker thread never touches views.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.wificontent.wifiService;
import com.umeng.analytics.MobclickAgent;

import java.net.Socket;

/**
 * 连接电脑：电脑端显示 "主机:端口"，扫描结果（extra "result"）或手动输入的地址填入输入框，
 * 点连接后在线程里打开命令连接（该端口）和文件连接（端口+1），然后启动 wifiService。
 */
public class CaptureActivity extends Activity
{
	/** 命令连接 */
	public static Socket client;
	/** 文件连接（电脑传安装包） */
	public static Socket fileSocket;

	private EditText etAddress;
	private Button btnConnect;
	private TextView tvStatus;
	private Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_page);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		etAddress = (EditText) findViewById(R.id.capture_address);
		btnConnect = (Button) findViewById(R.id.capture_connect);
		tvStatus = (TextView) findViewById(R.id.capture_status);
		btnConnect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				connect(etAddress.getText().toString().trim());
			}
		});
		// 扫描得到的地址直接连接
		String result = getIntent().getStringExtra("result");
		if (result != null)
		{
			etAddress.setText(result);
			connect(result.trim());
		}
	}

	private void connect(String address)
	{
		int index = address.lastIndexOf(':');
		final String host;
		final int port;
		try
		{
			host = address.substring(0, index);
			port = Integer.parseInt(address.substring(index + 1));
		}
		catch (Exception e)
		{
			tvStatus.setText("地址格式应为 主机:端口");
			return;
		}
		// The button stays disabled until the worker reports back, so a second tap can't start a
		// parallel connect.
		btnConnect.setEnabled(false);
		tvStatus.setText("正在连接" + address + "...");
		new Thread()
		{
			public void run()
			{
				String text;
				try
				{
					// Any earlier pair is closed first, so a reconnect doesn't leave old sockets
					// in the static fields.
					closeSockets();
					client = new Socket(host, port);
					// The file socket uses port + 1, for example 8001 for 8000. If it fails after
					// the command socket opened, the catch closes both.
					fileSocket = new Socket(host, port + 1);
					text = "已连接电脑";
					startService(new Intent(CaptureActivity.this, wifiService.class));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					closeSockets();
					text = "连接失败，请确认电脑和手机在同一网络";
				}
				final String status = text;
				Message msg = Message.obtain();
				msg.obj = new HandlerMission()
				{
					@Override
					public void exec()
					{
						tvStatus.setText(status);
						btnConnect.setEnabled(true);
					}
				};
				messageHandler.sendMessage(msg);
			}
		}.start();
	}

	private static void closeSockets()
	{
		try
		{
			if (client != null)
			{
				client.close();
			}
			if (fileSocket != null)
			{
				fileSocket.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Both fields are cleared even when close throws, so callers see null rather than a closed
		// socket.
		client = null;
		fileSocket = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("CaptureActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("CaptureActivity");
		MobclickAgent.onPause(this);
	}
}
