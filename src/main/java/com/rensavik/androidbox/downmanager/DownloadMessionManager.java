/*
 * Queues app downloads, limits how many run at once, and keeps a FileDownloader for each app id in
 * a shared map so callers can stop or cancel a download. DownloadCode first resolves the URL; for
 * a DownMissonData item it waits on a remote lookup. It then probes the URL to choose between the
 * own host and an outside host, and records the mission in DownFileDao. Next it builds a
 * FileDownloader whose listener updates the database, notifications and UI, and enqueues a thread
 * that runs the download. A dispatcher thread started in the static block dequeues those threads
 * while runingSize is below downThreadCount, and the listener callbacks give running places back
 * through runingSizeLock. The stop, cancel and clear methods lock the class and then
 * fileDownloaderMapKey.
 */
package com.rensavik.androidbox.downmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Proxy;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.rensavik.androidbox.InitCardBox;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.adapter.DownLoadingAdapter;
import com.rensavik.androidbox.adapter.DownloadObjMap;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.fragment.SoftwareDownloadManage;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.DownloadListener;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.NotifyManager;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.gametools.ThreadiD;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 创建下载任务 
 *
 */
public class DownloadMessionManager {
	// 当前下载任务Map
	public static Map<Integer,FileDownloader> fileDownloaderMap = new HashMap<Integer,FileDownloader>();
	/**
	 * Zero-length array used only as a monitor around fileDownloaderMap updates; each holder calls
	 * notifyAll before leaving.
	 */
	public static byte[] fileDownloaderMapKey = new byte[0];
	
	/**
	 * Holds the most recently built downloader and is overwritten by each DownloadCode call. For
	 * that reason the map entry and the queued thread take their own reference when the task is
	 * created.
	 */
	private static FileDownloader fileDownloader;
	/**
	 * Reassigned on each DownloadCode call; the listener callbacks read the static
	 * downFileService, so they use whichever DAO instance the latest call obtained.
	 */
	private static FileService fileservive;
	private static DownFileDao downFileService;
	/**
	 * Written by the lookup callback in DownloadCode and read right after its latch opens; being
	 * static, it is shared by every call.
	 */
	public static String webDownloadUrl;
	static{
		try {
			// Dispatcher that runs for the life of the process. It checks every 100 ms and starts
			// at most one queued download thread per check.
			new Thread(){
				@Override
				public void run() {
					while (true) {
						try {
							// 防止阻塞线程在循环次数过多时会导致高CPU占用 睡眠一段时间
							sleep(100);
						} catch (InterruptedException e) {
							LogUtil.error("阻塞线程失败");
						}
						// 当前运行线程少于并发数量时则 唤醒一个排队中的线程 执行下载任务
						if(runingSize<downThreadCount){
							// dequeue returns null when the queue is empty or when the head slot
							// was emptied by Queue.remove after a stop or cancel, so removed tasks
							// are skipped and never started.
							Object queuedTask = downloadQueue.dequeue();
							if(queuedTask!=null){
								LogUtil.debug("o!=null");
								// runingSize is raised before start so the next check already
								// counts this task; onDone, onError, onStop or a stopped first
								// onDownloading lower it again.
								synchronized (runingSizeLock) {
									runingSize++;
									((Thread)queuedTask).start();
									runingSizeLock.notifyAll();
								}
							}
						}
					}

				}

			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds download threads waiting to be started, indexed by app id so stop and cancel can empty
	 * their slot.
	 */
	private static Queue downloadQueue = new Queue();
	// 正在执行的任务数量
	private static int runingSize = 0;
	// 等待执行的任务数量
	private static int waitingSize = 0;
	// 正在执行队列锁
	private static Object runingSizeLock = new Object();
	// 共享预加载
	public static SharedPreferences sp = MainApplication.gApp.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
	// 并发数量
	private static int downThreadCount = 2;
	// 队列大小
	private static int downThreadWaited = 2;

	/**
	 * Admits a new task only while fewer than downThreadWaited (2) entries sit in the queue; with
	 * a queue size of 2 the listener gets "no" and nothing is created. DownloadCode runs while the
	 * class lock is held, so its network probes hold up the other synchronized methods here until
	 * it returns.
	 */
	public static synchronized void startNewDownloadMession(final AppListItemData appListItemData, final Context context,StateListen listen){
		if(downloadQueue.getSize()<downThreadWaited){
			listen.state("等待中");
			DownloadCode(appListItemData,context,DataTypeMap.DownMissionState.WAITING);
		}else{
			listen.state("no");
		}
	}
	// 当前网络类型
	private static int iNetType = 6;  
	/**
	 * Handler on the main looper; the HandlerMission objects placed in msg.obj are sent here so
	 * their exec work (toasts, list refreshes, sizeMap changes) is handled through the main
	 * looper.
	 */
	private static MessageHandler messageHandler = new MessageHandler(Looper.getMainLooper());
	/**
	 * Builds one download task: it resolves the URL, probes it, records the mission, creates the
	 * FileDownloader and queues its thread. All network I/O here blocks the calling thread. The
	 * state argument goes into the new DownMissonData, and when a database record already exists
	 * it chooses between WAITING and PREDOWN.
	 */
	public static void DownloadCode(final AppListItemData appListItemData,final Context context, final int state){
		Log.e("come.......", "111111111111111111111");
		boolean isOutwevsite = false, fromApp = false;
		// Exact class-name match, so subclasses of DownMissonData take the other branch.
		if(appListItemData.getClass().getName().equals("com.rensavik.androidbox.common.DownMissonData")){
			fromApp = true;
			// The lookup is asynchronous; the latch makes this thread wait with no timeout until
			// one of the two callbacks has set webDownloadUrl.
			final CountDownLatch urlBack = new CountDownLatch(1);
			GetDataBackcall getDataBackCall = new GetDataBackcall() {

				@Override
				public void errorBackcall(Object option) {
					// On lookup failure the public download URL for the same id and token is used
					// instead.
					webDownloadUrl = DownloadUtil.getDowmloadUrl(appListItemData.getId(), appListItemData.getToken());
					urlBack.countDown();
				}
				@Override
				public void backcall(Object option) {

					webDownloadUrl = (String) ((Object[])option)[0];
					urlBack.countDown();
				}
			};
			new DataGeterImpl().getCardGiftAdURL(new String[][] { { "kid", appListItemData.getId()+""} }, getDataBackCall, null);
			// An interrupt ends the wait early and is ignored.
			try { urlBack.await(); } catch (InterruptedException e) { }
		}
			// 不包含为下载任务 则 创建新的下载任务
			if(!fileDownloaderMap.containsKey(appListItemData.getId())){
				// 申明消息对象
				Message msg = new Message();
				// Computed for every task: it is passed to FileDownloader as the public URL, and
				// it is the final URL when the item is neither a DownMissonData nor a
				// GameForGiftData.
				String publicDownloadUrl = DownloadUtil.getDowmloadUrl(appListItemData.getId(), appListItemData.getToken());
				
				String realDodnloadUrl = "";
				// Source of the final URL: DownMissonData uses the looked-up URL, GameForGiftData
				// uses its ad URL, and any other item uses the public URL.
				if(fromApp){
					realDodnloadUrl = webDownloadUrl;
				}else{
					realDodnloadUrl = appListItemData instanceof GameForGiftData ? ((GameForGiftData)appListItemData).getAdURL() : publicDownloadUrl;
				}
				Log.e("download", publicDownloadUrl+"-----"+realDodnloadUrl);
				// 数据库操作申明
				downFileService = DownFileDao.getInstance(context);
				// 下载任务文件 保存接口
				fileservive = new FileService(context);
				// 为消息对象设置 当前操作类型
				msg.what = NotifyManager.DOWN_START_MSG;
				// 将数据放入消息对象中
				msg.getData().putInt("appId", appListItemData.getId());
				msg.getData().putString("appName", appListItemData.getName());
				// 添加新建下载任务提示
				NotifyManager.sendDownNotifyMSG(msg);
				// 实例化 下载任务信息 对象
				final DownMissonData downMissonData = new DownMissonData();
				// 为下载任务信息对象添加 相关数据
				downMissonData.setAppId(appListItemData.getId());
				downMissonData.setName(appListItemData.getName());
				// Icon URL is the fixed site prefix plus the item's relative image path; onDone
				// builds the AppData image URL the same way.
				downMissonData.setIcoUrl("http://www.appbox.example"+appListItemData.getImageUrl());
				downMissonData.setState(state);
				downMissonData.setToken(appListItemData.getToken());
				downMissonData.setGrade(appListItemData.getGrade());
				downMissonData.setVersion(appListItemData.getVersion());
				downMissonData.setPackageName(appListItemData.getPackageName());
				downMissonData.setVerionCode(appListItemData.getVerionCode());
				downMissonData.setZq(appListItemData.getZq());
				downMissonData.setDid(appListItemData.getDid());
				
				// 创建 下载参数对象
				List<ThreadiD> idlist = new ArrayList<ThreadiD>();
				
				
				// 检测网络类型
				 iNetType = NetTool.checkNetworkType(context);
				
				// 尝试连接服务器 解析下载地址
				try {
					// 取出下载链接转换为 URL对象
					URL url = new URL(realDodnloadUrl);
					Log.e("url:", "url:"+url);
					// 为HTTP连接声明变量
					HttpURLConnection conn = null;
					// try catch 防止出现只因为链接问题而 放弃下载动作的情况出现
					try {
						// cmwap或Cmwap2移动网络下下载地址需要指定默认的主机地址和端口
						if(iNetType==4||iNetType==5){
							// 取得默认的主机地址
							String host = Proxy.getDefaultHost();
							// 取得默认的主机端口
							int port = Proxy.getDefaultPort();
							// 检测主机地址和端口是否为空
							if (host != null && port != -1) {
								// 创建InetSocketAddress类对象
								InetSocketAddress inetAddress = new InetSocketAddress(host, port);
								// An HTTP proxy type carries both plain and secure requests through the proxy.
								java.net.Proxy.Type proxyType = java.net.Proxy.Type.HTTP;
								// 创建代理对象
								java.net.Proxy javaProxy = new java.net.Proxy(proxyType,inetAddress);
								// 打开javaProxy所表示的Http链接
								conn = (HttpURLConnection) url.openConnection(javaProxy);
							} else {
								// Without a system proxy host and port, the connection is opened
								// directly even on network types 4 and 5.
								conn = (HttpURLConnection) url.openConnection();
							}
						}else {
							// 打开不带代理服务器的http链接
							conn = (HttpURLConnection) url.openConnection();
						}
						
						// 设置连接超时时间
						conn.setConnectTimeout(5000);
						// 设置读取数据超时时间
						conn.setReadTimeout(5000);
						// 发起请求
						conn.connect();
						// 当返回状态码为200时 代表请求域网站数据成功
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							// 取出访问最后的下载地址
							realDodnloadUrl = conn.getURL().toString();
							// 获得新的域名  
							String host = new java.net.URL(realDodnloadUrl).getHost();
							// 只截取域名最后10个字符
							host = host.substring(host.length() - 10 <= 0 ? 0	: host.length() - 10).toLowerCase();
							// Only after a 200 response is the final URL after redirects kept, and
							// the last 10 characters of its host are compared with this
							// 10-character value. For example, mirror1.dl.example ends in
							// dl.example and stays on the own-host path, while cdn.other.net gives
							// ".other.net" and is treated as outside. A failed or non-200 probe
							// leaves isOutwevsite false.
							String ownDownloadHost = "dl.example";
							if (ownDownloadHost.compareTo(host) != 0) {
								isOutwevsite = true;
								// Outside host: one ThreadiD starting at 0 carries the reported
								// content length. The size shown is that length in MB, rounded
								// half-up to two places; for example, 1,500,000 bytes gives
								// 1.4305… and then 1.43.
								int size = conn.getContentLength();
								ThreadiD id = new ThreadiD();
								id.setPosition(0);
								id.setSize(size);
								Log.e("size111111111111111", "f1:----------!"+size);
								BigDecimal bigDecimal = new BigDecimal(
										((double) size) / 1024 / 1024);
								double sizeMb = bigDecimal
										.setScale(2, BigDecimal.ROUND_HALF_UP)
										.doubleValue();
								Log.e("size111111111111111", "f1:----------!"+sizeMb);
								downMissonData.setSize((float) sizeMb);
								idlist.add(id);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				
				
				// 处理下载信息对象
				if(downFileService.getDownMissonData(downMissonData.getAppId()) == null){
					downFileService.saveDownMissonData(downMissonData);
				}else{
					if(state == DataTypeMap.DownMissionState.WAITING){
						downFileService.updateDownMissonState(downMissonData.getAppId(), DataTypeMap.DownMissionState.WAITING);
					}else{
						downFileService.updateDownMissonState(downMissonData.getAppId(), DataTypeMap.DownMissionState.PREDOWN);
					}
					
				}
				
				
					LogUtil.debug("id:" + appListItemData.getId()
							+ " token:" + appListItemData.getToken());
						File sdDir = Environment.getExternalStorageDirectory();
						Log.e("detailtest", publicDownloadUrl);
						int threadNum = 0;
						// Own-host path: the file size comes from a second probe against
						// mirror1.dl.example on port 80 with 1-second timeouts. It stays 0 if that
						// probe throws and is -1 when the server sends no length; the response
						// code is not checked.
						if(!isOutwevsite){
							int filesize = 0;
								int mirrorPort = 80;
								try {
									URL testUrl = new URL(DownloadUtil.replaceDomainAndPort("mirror"
										+String.valueOf(1)+".dl.example",""+mirrorPort, realDodnloadUrl));
									HttpURLConnection conn = null;
									try {
										if(iNetType==4||iNetType==5){
											// 取得默认的主机地址
											String host = Proxy.getDefaultHost();
											// 取得默认的主机端口
											int port = Proxy.getDefaultPort();
											// 检测主机地址和端口是否为空
											if (host != null && port != -1) {
												// 创建InetSocketAddress类对象
												InetSocketAddress inetAddress = new InetSocketAddress(host, port);
												// An HTTP proxy type carries both plain and secure requests through the proxy.
												java.net.Proxy.Type proxyType = java.net.Proxy.Type.HTTP;
												// 创建代理对象
												java.net.Proxy javaProxy = new java.net.Proxy(proxyType,inetAddress);
												// 打开javaProxy所表示的Http链接
												conn = (HttpURLConnection) testUrl.openConnection(javaProxy);
											} else {
												conn = (HttpURLConnection) testUrl.openConnection();
											}
										}else {
											// 打开不带代理服务器的http链接
											conn = (HttpURLConnection) testUrl.openConnection();
										}
										conn.setConnectTimeout(1000);
										conn.setReadTimeout(1000);
										conn.connect();
										filesize = conn.getContentLength();
									} catch (IOException e) {
									} finally {
										if (conn != null) {
											conn.disconnect();
										}
									}
								} catch (MalformedURLException e) {
								}
							// 创建下载参数对象
							ThreadiD id = new ThreadiD();
							// Start position is a random entry of MainApplication.flagnum minus
							// one, or 0 when flagnum is null.
							if(MainApplication.flagnum!=null){
														int item = (int) (Math.random() * MainApplication.flagnum.length);
							id.setPosition(MainApplication.flagnum[item]-1);
							}else{
								id.setPosition(0);
							}
							Log.e("test222222222222222222", "filesize:"+filesize);
							id.setSize(filesize);
							idlist.add(id);
							// idlist is still empty before this add on the own-host path, so
							// threadNum is 1 here as well as on the outside path.
							threadNum = idlist.size();
						}else{
							threadNum = 1;
						}
						// 开始初始化 下载任务控制器
						fileDownloader = new FileDownloader(context,
								publicDownloadUrl,realDodnloadUrl, sdDir, threadNum ,
								new DownloadListener() {
							// Set by onDone, onError, onStop and onCancel; together with
							// isFirstOnDownloading it decides whether a callback still owes
							// runingSize a decrement.
							private boolean stop = false;
							private AppListItemData appListItemData;
							private Context mcontext;
							private DownMissonData downMissonData;
							// Called once while the listener is built so the callbacks keep the
							// item, context and mission given to DownloadCode. mcontext is used
							// only for the analytics events; the refresh calls use the outer
							// context.
							public DownloadListener  setData(AppListItemData aid,Context context,DownMissonData mission) {
								appListItemData = aid;
								mcontext = context;
								downMissonData = mission;
								return this;
							}
							// Stores the save path and resets an existing record to WAITING. It
							// then posts a refresh of SoftwareDownloadManage.software when that is
							// set, ignoring any exception the refresh throws.
							@Override
							public void starDownload(final String path) {
								Log.e("test",	path);
								if(mcontext!=null){
									MobclickAgent.onEvent(mcontext, "phoneassist002");
								}
								downFileService.updateDownUrlPath(appListItemData.getId(), path);
								if(downFileService.getDownMissonData(appListItemData.getId())!=null){
								downFileService.updateDownMissonState(downMissonData.getAppId(), DataTypeMap.DownMissionState.WAITING);
								}
								Message msg = new Message();
									msg.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {

											if(SoftwareDownloadManage.software!=null){
											try{
												SoftwareDownloadManage.software.startRefresh();
											}catch(Exception e){
											}
											}
											
										}
									};
							messageHandler.sendMessage(msg);
							}

							@Override
							public void onDownloading(Object msg) {
								// Stopped after the dispatcher started it but before this first call: onStop
								// gave no running place back, so it is given back here, and the state stays
								// as the stop left it.
								if(stop&&isFirstOnDownloading){
									isFirstOnDownloading = false;
									synchronized (runingSizeLock) {
										runingSize--;
										runingSizeLock.notifyAll();
									}
									return;
								}
								// The first progress call moves the mission to ING in memory and
								// in the database and posts one package-list refresh; later calls
								// skip this because the state is already ING.
								if(downMissonData.getState()!=DataTypeMap.DownMissionState.ING)
								{
									Log.i("appdetailfragemnt","name"+downMissonData.getName()+"state"+downMissonData.getState());
									downMissonData.setState(DataTypeMap.DownMissionState.ING);
									downFileService.updateDownMissonState(downMissonData.getAppId(), DataTypeMap.DownMissionState.ING);
									Message msg2 = new Message();
									msg2.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
												
												try{
													PackageUtils.refush(context);}
												catch(Exception e){
												}
												
										}
									};
									messageHandler.sendMessage(msg2);
								}
								// Cleared so that a later onStop treats the task as running and
								// gives its place back.
								isFirstOnDownloading = false;
							}

							// The order of steps matters: the task leaves the map and the database
							// records it as downloaded before the running place is freed, and the
							// install starts last. A non-String path throws only after all of
							// that, on the thread that called onDone.
							@Override
							public void onDone(Object msg) {
								if(mcontext!=null){
								MobclickAgent.onEvent(mcontext, "phoneassist001");
								}
								Log.i("end", "end`~~~~~~~~~~~~~~");
								// Marked stopped first so that a later onStop or onError does not
								// lower runingSize a second time.
								stop = true;
								DownloadObjMap.setDownDoneView(appListItemData.getId());
								// sizeMap is written on the UI thread, so it is changed there.
								Message sizeMessage = Message.obtain();
								sizeMessage.obj = new MessageHandler.HandlerMission() {
									@Override
									public void exec() {
										DownLoadingAdapter.sizeMap.remove(appListItemData.getId());
									}
								};
								messageHandler.sendMessage(sizeMessage);
								clearDownMisson(appListItemData.getId());
								// 构造消息对象
								Message msg1 = new Message();
								// 放入数据
								msg1.getData().putInt("appId", appListItemData.getId());
								msg1.getData().putString("appName", appListItemData.getName());
								// 这是一个 执行完毕数据
								msg1.what = NotifyManager.DOWN_DONE_MSG;
								
								
								//自定义设置已下载apk对象
								AppData appData = new AppData();
								// id
								appData.setId(appListItemData.getId());
								// 名称
								appData.setName(appListItemData.getName());
								// 图片地址
								appData.setImageUrl("http://www.appbox.example"+appListItemData.getImageUrl());
								// apk大小
								appData.setSize(appListItemData.getSize());
								// 版本
								appData.setVersion(appListItemData.getVersion());
								appData.setGrade(appListItemData.getGrade());
								// did
								appData.setDid(appListItemData.getDid());
								// 路径
								appData.setApkPath(msg.toString());
								// did
								appData.setDid(appListItemData.getDid());
								// 侦起描述
								appData.setZq(appListItemData.getZq());
								// 版本号
								appData.setVerionCode(appListItemData.getVerionCode());
								// 包名
								appData.setPackageName(appListItemData.getPackageName());
								// token
								appData.setToken(appListItemData.getToken());
								// 当前状态  已下载为   1
								appData.setState(1);
								downFileService.deleteDownMisson(appListItemData.getId());
								downFileService.saveDownloadedData(appData);
								Message msg2 = new Message();
									msg2.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
												
											PackageUtils.refush(context);
										}
									};
							messageHandler.sendMessage(msg2);
								 
								// 发送消息 添加 apk已下载提示
								NotifyManager.sendDownNotifyMSG(msg1);
								// 下载线程数量 减少1个
								synchronized (runingSizeLock) {
									runingSize--;
									runingSizeLock.notifyAll();
								}
								
								if(msg instanceof String){
									try {
										// The file is given mode 644 before the installer thread
										// starts; a failed chmod is only printed, and installation
										// still goes ahead.
										String[] command = {"chmod", "644", msg.toString()};
										Runtime runtime = Runtime.getRuntime();
										runtime.exec(command);
									} catch (IOException e) {

										e.printStackTrace();
									}
									// 线程安装包
									new Thread(new Runnable() {
										@Override
										public void run() {
											// 安装
											ApkUtil.install(msg.toString());
										}
									}).start();
									
								}else{
									throw new RuntimeException("传入参数类型错误   无法将" + msg.toString() + "转换为String类型");
								}
							}

							// isDowning tells whether the failure hit a started download; only
							// then, and only if no earlier stop already did it, is the running
							// place given back.
							@Override
							public void onError(Object msg, boolean isDowning) {
								Log.i("zy4", "onError"+appListItemData.getName());
								if(mcontext!=null){
								MobclickAgent.onEvent(mcontext, "phoneassist004",appListItemData.getName());
								}
								if(isDowning&&!stop){
								synchronized (runingSizeLock) {
									runingSize--;
									runingSizeLock.notifyAll();
									}
								}
									
								stop = true;
								// The controller leaves the map and the record is kept as PAUSE,
								// so a later DownloadCode call for this id builds a new task
								// instead of showing the duplicate toast.
								clearDownMisson(appListItemData.getId());
								downFileService.updateDownMissonState(appListItemData.getId(), DataTypeMap.DownMissionState.PAUSE);
								Message msg1 = new Message();
								msg1.getData().putInt("appId", appListItemData.getId());
								msg1.getData().putString("message",msg.toString());
								msg1.getData().putString("appName", appListItemData.getName());
								msg1.what = NotifyManager.DOWN_ERROR_MSG;
								NotifyManager.sendDownNotifyMSG(msg1);
								LogUtil.debug("下载任务发生异常  [id:" + appListItemData.getId() + "][name:"
										+ appListItemData.getName() + "][Token:"
										+ appListItemData.getToken() + "]");
								// 下载异常后提交错误id
								String errUrl = "http://dl.example/app.php?m=index&a=error&aid="
												+ appListItemData.getId()+InitCardBox.getVersionChannelParams()+"&msg="+URLEncoder.encode(msg.toString());
								LogUtil.error("下载异常 [errurl:" + errUrl + "]");
								HttpURLConnection conn = null;
								// The error report, carrying the URL-encoded message and the
								// channel parameters, is a blocking GET on the callback's thread.
								// Any failure is only logged and does not undo the pause above.
								try {
									conn = (HttpURLConnection) new URL(
											errUrl).openConnection();
									conn.setReadTimeout(5000);
									conn.setRequestMethod("GET");
									if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
										LogUtil.debug("提交下载异常id成功");
									} else {
										LogUtil.debug("提交下载异常id失败");
									}
								} catch (Exception e) {
									LogUtil.debug("提交下载异常id失败");
								} finally {
									if (conn != null) {
										conn.disconnect();
									}

								}
								Message msg3= new Message();
								msg3.obj = new MessageHandler.HandlerMission() {
									
									@Override
									public void exec() {
										PackageUtils.refush(context);
									}
								};
								messageHandler.sendMessage(msg3);
							}

							@Override
							public void onStop(Object msg) {
								Log.i("zy5", "onStop"+appListItemData.getName());
								// 排队中未运行的任务、已报错停止的任务不占运行数
								if(!stop&&!isFirstOnDownloading) synchronized (runingSizeLock) {
									// Reached only for a task that passed its first onDownloading
									// and was not already stopped. A task stopped before that
									// point is settled in onDownloading, and a task still in the
									// queue was never counted.
									runingSize--;
									runingSizeLock.notifyAll();
								}
								stop = true;
								downFileService.updateDownMissonState(appListItemData.getId(), DataTypeMap.DownMissionState.PAUSE);
								Message msg1 = new Message();
								msg1.getData().putInt("appId", appListItemData.getId());
									// A msg equal to Boolean false selects the message without a
									// toast and leaves the controller in the map; any other msg,
									// null included, removes the controller and sends the named
									// stop message.
									if(msg!=null&&msg.equals(false)){
										msg1.what = NotifyManager.DOWN_STOP_MSG_NoneToast;
									}else{
										clearDownMisson(appListItemData.getId());
										msg1.what = NotifyManager.DOWN_STOP_MSG;
										msg1.getData().putString("appName", appListItemData.getName());
									}
									if(mcontext!=null){
										MobclickAgent.onEvent(mcontext, "phoneassist003");
										}
								NotifyManager.sendDownNotifyMSG(msg1);
								Message msg2 = new Message();
									msg2.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
												
											PackageUtils.refushDownling(context);
										}
									};
							messageHandler.sendMessage(msg2);
							}

							// Deletes the mission record instead of pausing it and does not change
							// runingSize; the Boolean false check works as in onStop.
							@Override
							public void onCancel(Object msg) {
								stop = true;
								Message msg1 = new Message();
								msg1.getData().putInt("appId", appListItemData.getId());
								msg1.getData().putString("appName", appListItemData.getName());
								
									if(msg!=null&&msg.equals(false)){
										msg1.what = NotifyManager.DOWN_CANCEL_MSG_NoneToast;
									}else{
										clearDownMisson(appListItemData.getId());
										msg1.what = NotifyManager.DOWN_CANCEL_MSG;
									}
								downFileService.deleteDownMisson(appListItemData.getId());
								NotifyManager.sendDownNotifyMSG(msg1);
							}
							// True until the first onDownloading; though declared after the
							// methods, as a field it is set before any callback runs.
							private boolean isFirstOnDownloading = true;
							}.setData(appListItemData, context, downMissonData),
								appListItemData, idlist,downMissonData,isOutwevsite);
						// On a setup network error nothing is put in the map or queued, although
						// the database record and the start notification above remain.
						if(fileDownloader.isNetError()){
							return;
						}
						// 设置任务控制器Map  为了后期可以控制任务的 停止 开始 取消
						synchronized (fileDownloaderMapKey) {
							// Registered before queuing so that stop and cancel can reach the
							// controller while its thread is still waiting in the queue.
							fileDownloaderMap.put(appListItemData.getId(),fileDownloader);
							fileDownloaderMapKey.notifyAll();
						}
						LogUtil.debug("已完成初始化下载类  [id:" + appListItemData.getId()
								+ "][name:" + appListItemData.getName() + "][Token:"
								+ appListItemData.getToken() + "]");
						// 将任务放入队列
						downloadQueue.enqueue(appListItemData.getId(), new Thread() {
							// Started by the dispatcher, not here; putData gives it the downloader
							// and the item so it does not depend on the static field.
							private FileDownloader fdl;
							private AppListItemData appListItemData;

							public Thread putData(FileDownloader fdl,AppListItemData appListItemData) {
								this.fdl = fdl;
								this.appListItemData = appListItemData;
								return this;
							}

							@Override
							public void run() {
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								LogUtil.debug("下载任务已开始执行  [id:" + appListItemData.getId()
										+ "][name:" + appListItemData.getName()
										+ "][Token:" + appListItemData.getToken() + "]");
								// Blocks this thread in download; the running-count bookkeeping is
								// left to the listener callbacks.
								fdl.download();
								LogUtil.debug("下载任务已执行完毕 [id:" + appListItemData.getId()
										+ "][name:" + appListItemData.getName()
										+ "][Token:" + appListItemData.getToken() + "]");
							}
						}.putData(fileDownloader, appListItemData));
			}else{
				// Duplicate id: only a toast is posted to the main looper, and the state argument
				// and any URL looked up above go unused.
				MessageHandler messageHandler = new MessageHandler(Looper.getMainLooper());
				Message msg = new Message();
				msg.obj = new MessageHandler.HandlerMission() {
					private Context context;
					public MessageHandler.HandlerMission setData(Context context){
						this.context = context;
						return this;
					}
					@Override
					public void exec() {
						Toast.makeText(context, "下载任务已存在", Toast.LENGTH_SHORT).show();
					}
				}.setData(context);
				messageHandler.sendMessage(msg);
				LogUtil.debug("新建下载任务失败，下载任务已经存在  [mession is not null][id:"+appListItemData.getId()+"][name:"+appListItemData.getName()+"][Token:"+appListItemData.getToken()+"]");
			}
	}
	
	/**
	 * 停止下载任务
	 * @param appId   App下载任务 id
	 */
	synchronized public static void stopDownMisson(int appId){
		LogUtil.debug("停止下载任务 [appId:"+appId+"][begin]");
		// A task still in the queue has its slot emptied so the dispatcher skips it; its
		// controller is then stopped whether it was queued or running.
		if(downloadQueue.get(appId)!=null){
			downloadQueue.remove(appId);
		}
		synchronized (fileDownloaderMapKey) {
			if(fileDownloaderMap.containsKey(appId)){
				fileDownloaderMap.get(appId).stopDownload();
			}else{
				LogUtil.warn("找不到要停止的下载任务 控制器 [appId:"+appId+"]");
			}
			fileDownloaderMapKey.notifyAll();
		}
		LogUtil.debug("停止下载任务 [appId:"+appId+"][end]");
	}
	
	/**
	 * 取消下载任务 并且 将下载信息还有已下载文件删除
	 * @param appId   App下载任务 id 
	 */
	synchronized public static void cancelDownMisson(int appId){
		LogUtil.debug("取消下载任务 [appId:"+appId+"][begin]");
		// Same steps as stopDownMisson, but the controller is cancelled instead of stopped.
		if(downloadQueue.get(appId)!=null){
			downloadQueue.remove(appId);
		}
		synchronized (fileDownloaderMapKey) {
			if(fileDownloaderMap.containsKey(appId)){
				fileDownloaderMap.get(appId).cancelDownload();
			}else{
				LogUtil.warn("找不到要取消的下载任务 控制器 [appId:"+appId+"]");
			}
			fileDownloaderMapKey.notifyAll();
		}
		LogUtil.debug("取消下载任务 [appId:"+appId+"][end]");
	}

	/**
	 * 从下载任务控制Map中删除 下载任务控制对象
	 * @param appId   App下载任务 id 
	 */
	synchronized private static void clearDownMisson(int appId){
		LogUtil.debug("清除下载任务 [appId:"+appId+"][begin]");
		synchronized (fileDownloaderMapKey) {
			// Called from the listener callbacks; removing an id that is absent changes nothing.
			fileDownloaderMap.remove(appId);
			fileDownloaderMapKey.notifyAll();
		}
		LogUtil.debug("清除下载任务 [end]");
	}
	

	/**
	 * 直接停止全部下载任务  
	 */
	synchronized public static void cancelAllDownMisson(){
		LogUtil.debug("直接停止所有下载任务 [begin]");
		synchronized (fileDownloaderMapKey) {
			// Each controller is stopped without a toast while the map lock is held; the map is
			// emptied only after that lock is released.
			for (Map.Entry<Integer, FileDownloader> mapItem : fileDownloaderMap.entrySet()) {
				LogUtil.debug("停止下载任务 [appId:"+String.valueOf(mapItem.getKey())+"]");
				mapItem.getValue().stopDownloadNoneToast();
			}
			fileDownloaderMapKey.notifyAll();
		}
		fileDownloaderMap.clear();
		LogUtil.debug("直接停止所有下载任务 [end]");
	}
	
	/**
	 * Array queue of download threads with an index from app id to slot. back only moves forward
	 * and the array doubles when back reaches its end, so capacity follows the number of enqueues
	 * ever made; for example, the 11th enqueue grows 10 slots to 20. remove empties a slot without
	 * changing size, so getSize still counts emptied slots until they are dequeued.
	 */
	static class Queue{
		public static final byte[] synKey = new byte[0];
		// 存储元素对象的Object数组
		private Object[] data;
		// 队列在数组中的头尾指针位置
		private int front, back;
		// 尺寸， 当前队列中元素的数量
		private int size;
		/**
		 * Maps each app id to the slot its thread was stored in. Entries are never removed, so get
		 * reads whatever that slot holds now, which is null once the slot was dequeued or removed.
		 */
		private final Map<Integer,Integer> dataIndexMap = new HashMap<Integer,Integer>();

		public Queue() {
			data = new Object[10];
		}
		public int getSize(){
			return size;
		}
		public Object dequeue() {
			synchronized (synKey) {
				Object o = null;
				// Taking the head also lowers size when that slot was emptied by remove, so the
				// null returned counts as consumed.
				if (size > 0) {
					// 队列元素个数减一
					size--;
					// 取出数组中头指针指向的元素
					o = data[front];
					// 清空数组中头指针元素
					data[front] = null;
					// 队头指针向后移动一位并完成循环
					front = (front > data.length - 1) ? 0 : front + 1;
				}
				synKey.notifyAll();
				return o;
			}
		}
		public void remove(int appId){
			synchronized (synKey) {
				// Precondition: appId must have been enqueued, or unboxing the missing index
				// throws; the callers here check get first.
				data[dataIndexMap.get(appId)] = null;
				synKey.notifyAll();
			}
		}
		
		public Object get(int appId){
			return dataIndexMap.containsKey(appId)?data[dataIndexMap.get(appId)]:null;
		}

		public void enqueue(Object ob) {
			// 如果队尾指针等于或大于数组长度，说明目前数组碎片超过或达到数组长度
			// 需要对数组进行扩容满足需求
			if (back >= data.length) {
				// Grows only when back has reached the end; the copy keeps every slot at its
				// index, so the indexes in dataIndexMap stay valid.
				Object[] newData = new Object[data.length * 2];
				for (int i = 0; i < data.length; i++) {
					newData[i] = data[i];
				}
				data = newData;
			}
			if (back < data.length) {
				// 往队尾指针位置添加新元素
				data[back] = ob;
				// 尾指针后移一位
				back++;
				// 元素数量自增一
				size++;
			} else {
				LogUtil.error("back>=data.length");
			}
		}
		public void enqueue(int appId,Object ob) {
			synchronized (synKey) {
				// The index is recorded before enqueue advances back, so it is the slot this
				// object lands in, including after a resize.
				dataIndexMap.put(appId,back);
				enqueue(ob);
				synKey.notifyAll();
			}
		}

		// 循环打印队列元素
		@Override
		public String toString() {
			StringBuffer str = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				Object object = data[i];
				if(object!=null){
					str.append(object + " ");
				}
				
			}
			return str.toString();
		}
	}
	 /**
	  * Returns the first of the first four lists whose size equals size, checked in order; if none
	  * match, list5 is returned without being checked.
	  */
	 public static List<ThreadiD> firstListOfSize(List<ThreadiD> list,
			List<ThreadiD> list2,List<ThreadiD> list3,List<ThreadiD> list4,List<ThreadiD> list5,
			int size) {
		List<ThreadiD> templist = list;
		if(list.size()!=size){
			if(list2.size()==size)
				templist = list2;
			else  if(list3.size()==size)
				templist = list3;
			else if(list4.size()==size)
				templist = list4;
			else 
				templist = list5;
		}
		return templist;
	}
	 public static List<ThreadiD> addFiveItemList(List<ThreadiD> list) {
		 // Pads a non-empty list in place to five items by repeating its first element; for
		 // example, [a, b] becomes [a, b, a, a, a]. An empty list, or one with five or more items,
		 // is returned unchanged.
		 if(list.size()!=0){
	     while(list.size()<5)
				list.add(list.get(0));
		 }
		 return list;
	}
	public static int getDowningSize() {
		return runingSize;
	}
	
	public static boolean isWaitingMax(){
		// Controllers in the map minus running ones are counted as waiting, and the result is true
		// while fewer than downThreadWaited (2) wait. For example, 3 in the map with 2 running
		// gives 1 waiting and true.
		int waitingCount = fileDownloaderMap.size()-runingSize;
		if(waitingCount<downThreadWaited){
			return true;
		}else{
			return false;
		}
	}
}
