/*
 * Tracks how long each app from the installed-names list stays in the foreground, adds that time
 * to its stored play time, and reports finished sessions to a server. onStartCommand starts a
 * Timer that runs RunGameTimerTask every second, and the task sends messages to handler. Message 1
 * starts timing a package, message 2 saves the previous package's time and starts timing the next,
 * and message 0 saves the time and reports it. Session state lives in public static fields, and
 * reportGameTime reads uid, aid, name and timeadd from statics set just before it is called.
 * Server results are posted as HandlerMission objects to a MessageHandler on the main looper,
 * which broadcasts a refresh or shows a toast.
 */
package com.rensavik.androidbox.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;

import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "UseValueOf" })
public class RunGameTimerService extends Service {
	
	// Notification id passed to startForeground in onCreate.
	public static final int FOREGROUND_ID = 1;
	
	private Timer mTimer; 
	// Wall-clock millis when the current session began; reset by messages 1 and 2 and read when a
	// session ends.
	public static long startTime = 0l;
	// Package being timed; null between sessions, set by messages 1 and 2 and cleared after
	// message 0.
	public static String runningAppName = null;
	private InstalledGameData myGameData;
	public static int uid = -1;
	public static String aid = "" ;
	public static String name;
	// Seconds of the session just ended, sent to the server in its string form, e.g. 3723.0.
	public static float timeadd;
	public SharedPreferences preferences;
	private RequestQueue queue;
	private boolean result = true; 
	private Handler messageHandler;
	// Created without a looper argument, so it is bound to the thread that constructs the service;
	// RunGameTimerTask posts to it from the Timer thread, so the session fields are changed here
	// rather than on the Timer thread.
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			long elapsed = 0l;
			long day,hour,min,sec;
			switch (msg.what) {
			
			case 0:
				// 退出到桌面时记录时间
				elapsed = System.currentTimeMillis() - startTime;
				// Splits elapsed into days, hours, minutes and seconds, which are later summed
				// back to whole seconds; for elapsed = 3,723,000 ms this gives 0 d, 1 h, 2 min and
				// 3 s, so 3723 seconds, and leftover milliseconds are dropped.
				day = elapsed / (24 * 3600 * 1000);
				hour = elapsed / (3600 * 1000) - 24 * day;
				min = ((elapsed / (60 * 1000)) - 24 * day * 60) - 60 * hour;
				sec = (elapsed / 1000) - 24 * day * 60 * 60 - 60 * hour * 60 - 60 * min;
				// Looks up the stored record for the package that just left the foreground and
				// writes back its previous play time plus this session's seconds.
				myGameData = InstalledGameDao.getInstance(getApplicationContext()).getFloatLayerData(runningAppName);
                InstalledGameDao.getInstance(getApplicationContext()).updatePlayTimeData(
                        myGameData.getPlaytime() + min * 60 + sec + hour * 3600 + day * 24 * 3600, runningAppName);
                
				// 添加游戏时长云同步
				preferences = getApplicationContext().getSharedPreferences("phoneassist", MODE_PRIVATE);
				uid = preferences.getInt("uid", -1);
				// A missing uid preference reads as -1 and is sent to the server as 0.
				if(uid == -1){
					uid = 0;
				}
				// aid, name and timeadd are static fields that reportGameTime reads, so they must be
				// set before that call. UTF-8 is always supported by Java, so this catch is not
				// expected to run.
				try {
					aid = String.valueOf(myGameData.getId());
					name = URLEncoder.encode(myGameData.getName().toString(),"UTF-8");
					timeadd = 60 * min + sec + hour * 3600 + day * 24 * 3600;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Sends only this session's seconds, not the new total stored above.
				reportGameTime();
				// Ends the session so that the next message 1 starts a fresh one.
				runningAppName = null;
				break;
				
			case 1:
				// 记录时间
				runningAppName = (String) msg.obj;
				startTime = System.currentTimeMillis();
				break;
			case 2:
				// 游戏切换时记录运行的时间
				elapsed = System.currentTimeMillis() - startTime;
				day = elapsed / (24 * 3600 * 1000);
				hour = elapsed / (3600 * 1000) - 24 * day;
				min = ((elapsed / (60 * 1000)) - 24 * day * 60) - 60 * hour;
				sec = (elapsed / 1000) - 24 * day * 60 * 60 - 60 * hour * 60 - 60 * min;
				myGameData = InstalledGameDao.getInstance(getApplicationContext()).getFloatLayerData(runningAppName);
                InstalledGameDao.getInstance(getApplicationContext()).updatePlayTimeData(
                        myGameData.getPlaytime() + min * 60 + sec + hour * 3600 + day * 24 * 3600, runningAppName);
				// 开始为新游戏计时
				runningAppName = (String) msg.obj;
				startTime = System.currentTimeMillis();
				break;
			}
		}
	};
	
	// On API levels above 13 the request goes through the shared Volley queue from
	// MainApplication; on older ones getGameTime235 runs on a new thread. Both paths build the
	// same four query parameters from the static fields.
	private void reportGameTime(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			queue = MainApplication.queue;
			String[][] params = {
					{ "uid", String.valueOf(uid) },
					{ "aid", aid },
					{ "name", name },
					{ "timeadd", String.valueOf(timeadd)}};
			String url = NetAddress.getUpdateGametime(params);
			JsonObjectRequest request = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Stores the parsed outcome in result, which the posted mission reads
							// later when it runs on the main looper.
							result = NetAddress.getUpdateGametimeData(response);
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									if (result) {  
										System.out.println("success bye-bye");
									} else {
										System.out.println("error bye-bye");
									}
									// Sent whether the server reported success or not.
									sendBroadcast(new Intent().setAction("cn.gamedog.REFRESH"));
								}
							};
							messageHandler.sendMessage(message);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									Toast.makeText(RunGameTimerService.this.getApplicationContext(),
											"刷新失败，请检查网络是否正常",
											Toast.LENGTH_SHORT).show();
								}
							};
							messageHandler.sendMessage(message);
						}
					});
			queue.add(request);
		} else {
			new Thread() {
				@Override
				public void run() {
					getGameTime235();
				}
			}.start();
		}
	}
	
	// Path for API levels 13 and below: the same parameters go through DataGeterImpl, and its
	// callbacks post the same success and failure missions as the Volley path.
	public void getGameTime235(){
		DataGeterImpl dg = new DataGeterImpl();
		String[][] params = {
				{ "uid", String.valueOf(uid) },
				{ "aid", aid },
				{ "name", name },
				{ "timeadd", String.valueOf(timeadd)}};
		dg.updateGametimeCount(params, new GetDataBackcall() {
			@Override
			public void backcall(Object option) {
				// option is expected to be a Boolean; any other type throws ClassCastException
				// here.
				result = ((Boolean) option).booleanValue();
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					@SuppressLint("NewApi")
					public void exec() {
						if (result) {
							System.out.println("success bye-bye");
						} else {
							System.out.println("error bye-bye");
						}
						sendBroadcast(new Intent().setAction("cn.gamedog.REFRESH"));
					}
				};
				messageHandler.sendMessage(message);
			}
			@Override
			public void errorBackcall(Object option) {
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						Toast.makeText(RunGameTimerService.this.getApplicationContext(),
								"刷新失败，请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				};
				messageHandler.sendMessage(message);
			}
		}, getApplicationContext());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service only works as a started service.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(FOREGROUND_ID, new Notification());
		// Missions go to the main looper, so toasts and broadcasts from network callbacks and
		// worker threads run there.
		messageHandler = new MessageHandler(Looper.getMainLooper());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startTimer();
		return super.onStartCommand(intent, flags, startId);
	}

	private void startTimer(){
		// Repeated start commands reuse the running Timer instead of adding a second polling task.
		if (mTimer == null) {
			mTimer = new Timer();
			RunGameTimerTask runGameTimerTask = new RunGameTimerTask(MainApplication.gApp, handler);
			// First run at once, then every 1000 ms.
			mTimer.schedule(runGameTimerTask, 0, 1000);
		}
	}
	@Override
	public void onDestroy() {
		stopForeground(true);
		// Stops further polls; a session still in progress is not saved here.
		mTimer.cancel();
		mTimer.purge();
		mTimer = null;
		super.onDestroy();
	}

}
