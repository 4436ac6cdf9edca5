/*
 * Static hub for download notifications, driven on the main thread. init runs once and builds a
 * Handler that takes DOWN_* codes in msg.what and appId, appName and message from the data bundle.
 * For each code it updates the counters, stores counts through DownFileDao, shows toasts and
 * redraws one shared status-bar notification through getNotification. sendDownNotifyMSG forwards
 * messages only after init. cancelAllNotify raises exit, which makes the handler ignore every
 * later message.
 */
package com.rensavik.androidbox.gametools;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.rensavik.androidbox.DownLoadActivity;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.util.HashMap;
import java.util.Map;

/**
 * 1.初始化下载通知管理器
 * 2.提供发送通知内容方法
 *
 */
public class NotifyManager {
	/**
	 * 初始化标识
	 */
	private static boolean isInit = false;
	
	/**
	 * When true, notifyHandler drops every message. cancelAllNotify sets it. Within this class
	 * only the first init clears it, because later init calls skip that block.
	 */
	public static boolean exit = false;
	
	
	/**
	 * 共享数据dao
	 */
	private static DownFileDao downFileDao;
	
	/**
	 * 通知管理器
	 */
	private static NotificationManager manager;
	
	/**
	 * 通知绑定的广播接收器跳转界面
	 */
	private static Activity initActivity;
	
	/**
	 * 消息通知
	 */
	private static Handler notifyHandler;
	
	/**
	 * 消息处理器
	 */
	private static Handler messageHandler;
	
	/**
	 * Raised on start and lowered on done, error, stop, cancel and silent stop. It can go below
	 * zero when an end message has no matching start.
	 */
	private static int downloadingCount = 0;
	
	private static int stoppedCount = 0;
	
	/**
	 * Starts at 0 in each process and is written to preferences after every completed download, so
	 * the stored value restarts along with it.
	 */
	private static int finishsum = 0;
	
	/**
	 * 通知（附带标识）
	 */
	private static Map<Integer,Notification> downNotifyMap;
	
	/**
	 * 开始下载1，下载中2，下载完毕3，下载异常4，下载停止5/6，取消下载7/8
	 */
	public static final int DOWN_START_MSG = 1;
	public static final int DOWN_ING_MSG = 2;
	public static final int DOWN_DONE_MSG = 3;
	public static final int DOWN_ERROR_MSG = 4;
	public static final int DOWN_STOP_MSG = 5;
	public static final int DOWN_STOP_MSG_NoneToast = 6;
	public static final int DOWN_CANCEL_MSG = 7;
	public static final int DOWN_CANCEL_MSG_NoneToast = 8;
	
	public static final String DOWN_NOTIFY_TAG = "download";
	public static final String UNZIP_TAG = "unzip";
	
	/**
	 * 初始化
	 * 要在主线程中初始化
	 */
	public synchronized static void init(Activity activity) {
		// The no-argument Handler below binds to the calling thread's looper, and toasts need the
		// main thread, so any other thread is refused.
		if(Thread.currentThread() != Looper.getMainLooper().getThread())
			throw new RuntimeException("NotMainLooperThread cant init NotifyManager! (by dev)");
		
		if(isInit == false){
			downFileDao = DownFileDao.getInstance(activity.getApplicationContext());
			messageHandler = new MessageHandler(Looper.getMainLooper());
			downNotifyMap = new HashMap<Integer, Notification>();
			initActivity = activity;
			manager = (NotificationManager) initActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyHandler = new Handler(){
				public void handleMessage(Message msg) {
					if(!exit){
						int appId = msg.getData().getInt("appId");
						String appName = msg.getData().getString("appName");
						String msgText = msg.getData().getString("message");
						
						switch (msg.what) {
						case DOWN_START_MSG:
							downloadingCount++;
							getNotification(appName+"开始下载");
							
							downFileDao.saveNotificationData(downloadingCount,initActivity);
							LogUtil.debug("下载提醒消息  创建通知... [appId:"+appId+"][appName:"+appName+"]");
							Toast.makeText(initActivity, appName+"开始下载", Toast.LENGTH_LONG).show();
							
							break;
							
						case DOWN_ING_MSG:
							// In-progress messages only redraw the shared notification with an
							// empty ticker text.
							getNotification("");
							
							break;
							
						case DOWN_DONE_MSG:
							LogUtil.debug("下载提醒消息  下载完成... [appId:"+appId+"][appName:"+appName+"]");
							finishsum++;
							saveFinishSum();
							downloadingCount--;
							downFileDao.alreadyLoad(downloadingCount,initActivity);
							getNotification(appName+"下载完成");
							
							// getNotification posts under tag "download" with id 1, so this call
							// removes the shared notification only when appId is 1. cancelAll
							// clears it once no downloads remain.
							manager.cancel(DOWN_NOTIFY_TAG,appId);
							manager.cancel(appId);
							if(downloadingCount == 0){
								manager.cancelAll();
							}
							
							break;
							
						case DOWN_ERROR_MSG:
							LogUtil.debug("下载提醒消息  下载异常... [appId:"+appId+"][appName:"+appName+"]");
							
							Toast.makeText(initActivity, msgText, Toast.LENGTH_LONG).show();
							
							downloadingCount--;
							downFileDao.alreadyLoad(downloadingCount,initActivity);
							stoppedCount++;
							
							manager.cancel(DOWN_NOTIFY_TAG,appId);
							manager.cancel(appId);
							if(downloadingCount == 0){
								manager.cancelAll();
							}
							
							break;
							
						case DOWN_STOP_MSG:
							LogUtil.debug("下载提醒消息  下载停止... [appId:"+appId+"][appName:"+appName+"]");
							//进入计数
							downloadingCount--;
							downFileDao.alreadyLoad(downloadingCount,initActivity);
							stoppedCount++;
							
							getNotification(appName+"下载停止");
							
							Toast.makeText(initActivity, "下载停止", Toast.LENGTH_LONG).show();
							
							break;
							
						// Counts the same way as DOWN_STOP_MSG but shows no toast, does not
						// redraw, and removes the tagged notification for appId.
						case DOWN_STOP_MSG_NoneToast://silent方式停止
							LogUtil.debug("下载提醒消息  下载停止（无提示... [appId:"+appId+"][appName:"+appName+"]");
							
							downloadingCount--;
							stoppedCount++;
							
							downFileDao.alreadyLoad(downloadingCount,initActivity);
							//移除通知
							manager.cancel(DOWN_NOTIFY_TAG,appId);
							
							break;
							
						case DOWN_CANCEL_MSG:
							LogUtil.debug("下载提醒消息  取消下载... [appId:"+appId+"][appName:"+appName+"]");
							downloadingCount--;
							downFileDao.alreadyLoad(downloadingCount,initActivity);
							Toast.makeText(initActivity, "取消下载", Toast.LENGTH_LONG).show();
							//移除通知
							manager.cancel(DOWN_NOTIFY_TAG,appId);
							
							break;
						
						// Unlike DOWN_CANCEL_MSG, this case changes no counter and stores nothing.
						case DOWN_CANCEL_MSG_NoneToast://silent方式取消
							LogUtil.debug("下载提醒消息  取消下载（无提示）... [appId:"+appId+"][appName:"+appName+"]");
							
							//移除通知
							manager.cancel(DOWN_NOTIFY_TAG,appId);
							
							break;
							
						default:
							break;
						}
					}
				}
			};
			// cancelAllNotify sets exit and queues cancelAll. exit is reset right away so the new
			// handler accepts messages, while the queued cancelAll runs later on the main looper.
			cancelAllNotify();
			exit = false;
			isInit = true;
		}	
	}
	
	
	/**
	 * 推送通知到通知栏
	 */
	public static void sendDownNotifyMSG(Message msg){
		// Messages sent before init are dropped without notice.
		if(notifyHandler != null && manager != null){
			notifyHandler.sendMessage(msg);
		}
	}
	
	public static void openUnZipNotify(int appId,Notification notification){
		if(manager != null){
			manager.notify(UNZIP_TAG, appId, notification);
		}
	}
	
	/**
	 * Can be called from any thread because the cancelAll runs on the main looper through
	 * messageHandler. Before init only exit is set.
	 */
	public static void cancelAllNotify(){
		exit = true;
		Message message = Message.obtain();
		message.obj = new MessageHandler.HandlerMission(){

			@Override
			public void exec() {
				LogUtil.debug("cancelAllNotify");
				if(manager != null)
					manager.cancelAll();
			}};
			
		if(messageHandler != null)
			messageHandler.sendMessage(message);
	}
	
	/**
	 * Every state shares tag "download" and id 1, so each call replaces the previous notification.
	 * Tapping it opens DownLoadActivity with downingList=true, and FLAG_UPDATE_CURRENT with
	 * request code 0 keeps reusing one PendingIntent.
	 */
	private synchronized static void getNotification(String stateTitle){
		Notification notification = new Notification(R.drawable.icon,stateTitle,System.currentTimeMillis());
        
        RemoteViews contentView = new RemoteViews(initActivity.getPackageName(), R.layout.notification);
        contentView.setImageViewResource(R.id.notification_image, R.drawable.icon);
        contentView.setTextViewText(R.id.notification_text_title, "下载管理");
        // A negative count is shown as 1 and written back. For example, a stop that arrives with
        // no prior start leaves -1, which becomes 1 here.
        if(downloadingCount < 0)
        	downloadingCount = 1;
        contentView.setTextViewText(R.id.notification_text_content, "您当前有 " + downloadingCount + "个任务正在下载");
        
        notification.contentView = contentView;
        Intent intent = new Intent(initActivity,DownLoadActivity.class);
        intent.putExtra("downingList", true);
        PendingIntent pi = PendingIntent.getActivity(initActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pi;
        manager.notify(DOWN_NOTIFY_TAG, 1, notification);
	}
	
	/**
	 * Stores finishsum under the key "finishsum" in the "SETTING_FLAG_GAMEDOG" preferences.
	 */
	private static void saveFinishSum(){
		SharedPreferences  settings = initActivity.getSharedPreferences(
				"SETTING_FLAG_GAMEDOG", Activity.MODE_PRIVATE);
		
		settings.edit().putInt("finishsum",finishsum).commit();
	}
}
