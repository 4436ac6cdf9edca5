/*
 * Reacts to package install and removal broadcasts. On install it posts list refreshes to the main
 * thread for BestChoseFragment lists that hold the package, and may delete the downloaded APK on a
 * background thread. It also records the app label through InstalledGameUtil, marks the download
 * as installed in DownFileDao and drops the package from FindPage's lists. On removal it runs the
 * same refresh, then keeps or deletes the download record depending on whether the APK still
 * exists, and saves leftover files through ResiduesDao. It may also clear the package's data
 * folders. Each delete step runs only while its "phoneassist" preference key is empty.
 */
package com.rensavik.androidbox.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rensavik.androidbox.FindPage;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.CleanFile;
import com.rensavik.androidbox.common.FilesData;
import com.rensavik.androidbox.fragment.BestChoseFragment;
import com.rensavik.androidbox.gametools.InstalledGameUtil;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.sqlite.ResiduesDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 监听手机中软件安装情况
 * 
 * @className:BootReceiver
 */

public class BootReceiver extends BroadcastReceiver {
	/**
	 * Reloaded on every onReceive; it supplies the "delete_bao" and "delete_data" switches read
	 * below.
	 */
	private SharedPreferences sp;
	private DownFileDao dao;

	@SuppressLint("SdCardPath")
	@Override
	public void onReceive(Context context, Intent intent) {
		sp = context.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		/**
		 * 程序安装
		 */
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			// The data string has the form "package:<name>", so substring(8) drops the 8-character
			// prefix, e.g. "package:com.example.game" gives "com.example.game".
			String	dataString=intent.getDataString();
			// 去掉 "package:" 前缀得到包名
			String pack = dataString.substring(8, dataString.length());
			/**
			 * 推荐列表中有刚安装的应用时刷新对应列表
			 */
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					// onPreExecute runs on the calling thread before doInBackground. It stores the
					// full data string with its prefix, which is why the checks below use contains
					// rather than equals.
					packageNamejudge=intent.getDataString();
					super.onPreExecute();
				}
				@Override
				protected Void doInBackground(Void... params) {
					if (BestChoseFragment.appItemListrec != null) {
						int size = BestChoseFragment.appItemListrec.size();
						for (int i = 0; i < size; i++) {
							try {
								// A list entry matches when its package name occurs anywhere in
								// the data string, e.g. "com.foo" matches "package:com.foo".
								if (packageNamejudge != null && packageNamejudge
										.contains(BestChoseFragment.appItemListrec.get(i)
												.getPackageName())) {
									// The adapter refresh is wrapped in a HandlerMission and sent
									// to messageHandler, which is bound to the main looper,
									// instead of being run on this background thread.
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission(){
										@Override
										public void exec() {
											if (BestChoseFragment.homeListAdapter != null) {
												BestChoseFragment.homeListAdapter.notifyDataSetChanged();
											}
										}};
									messageHandler.sendMessage(message);
								}
							} catch (Exception e1) {
								// An exception on one entry, such as a null item, skips only that
								// entry and the scan goes on.
								continue;
							}
						}
					}
					if (BestChoseFragment.appItemListdanji != null) {
						int size = BestChoseFragment.appItemListdanji.size();
						for (int i = 0; i < size; i++) {
							try {
								if (packageNamejudge != null && packageNamejudge
										.contains(BestChoseFragment.appItemListdanji.get(i)
												.getPackageName())) {
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission(){
										@Override
										public void exec() {
											if (BestChoseFragment.danjiAdapter != null) {
												BestChoseFragment.danjiAdapter.notifyDataSetChanged();
											}
										}};
									messageHandler.sendMessage(message);
								}
							} catch (Exception e1) {
								continue;
							}
						}
					}
					// A match in this list sends a mission whose exec() is empty, so no adapter is
					// refreshed for it.
					if (BestChoseFragment.appItemListonline != null) {
						int size = BestChoseFragment.appItemListonline.size();
						for (int i = 0; i < size; i++) {
							try {
								if (packageNamejudge != null && packageNamejudge
										.contains(BestChoseFragment.appItemListonline.get(i)
												.getPackageName())) {
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission(){
										@Override
										public void exec() {
											
										}};
									messageHandler.sendMessage(message);
								}
							} catch (Exception e1) {
								continue;
							}
						}
					}
					if (BestChoseFragment.appItemListnew != null) {
								int size = BestChoseFragment.appItemListnew.size();
								for (int i = 0; i < size; i++) {
									try {
										if (packageNamejudge != null && packageNamejudge
												.contains(BestChoseFragment.appItemListnew.get(i)
														.getPackageName())) {
											Message message = Message.obtain();
											message.obj = new MessageHandler.HandlerMission(){
												@Override
												public void exec() {
													if (BestChoseFragment.newListAdapter != null) {
														BestChoseFragment.newListAdapter.notifyDataSetChanged();
													}
													
												}};
											messageHandler.sendMessage(message);
										}
									} catch (Exception e1) {
										continue;
									}
								}
							}
					return null;
				}
			}.execute();
			/**
			 * 自动删除安装包文件开始
			 */
			if ((sp.getString("delete_bao", "")).equals("")) {
				// deleteApp fetches the downloaded list through a callback, so it is started on
				// its own thread to keep it off the receiver's thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						deleteApp(pack, context);
						
					}
				}).start();
			} 
			//清单小助手统计
			if (dataString != null && dataString.length() > 8) {
				String packageName = dataString.substring(8);
				
				String name = "";
				PackageManager pm = context.getPackageManager();
				try {
					// If the package cannot be found, name stays "" and is still passed to
					// updateGameApp.
					name = pm.getApplicationLabel(pm.getApplicationInfo(
							packageName, PackageManager.GET_META_DATA))
							.toString();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Log.i("phoneassist", "安装的程序是:"+name);
				InstalledGameUtil.getInstance(context).updateGameApp(packageName,
						name);
			}
			/**
			 * 记录安装状态“安装完成”
			 */
			try{
				dao=DownFileDao.getInstance(context);
				String packageName= intent.getDataString().substring(8);
				// Marks the stored download record for this package as installed.
				dao.updateDownloadedState(packageName);
				LogUtil.debug("设备上新安装了一个应用程序包后自动启动新安装应用程序");
				LogUtil.debug(""+packageName);
				/**
				 * 删除已经安装成功的app
				 */
				if(FindPage.rowDataList!=null&&FindPage.rowDataList.size()>0){
					for(int i=0;i<FindPage.rowDataList.size();i++){
						if(FindPage.rowDataList.get(i)!=null&&FindPage.rowDataList.get(i).getPackageName().equals(packageName)){
							FindPage.rowDataList.remove(i);
						}
					}
				}
				if(FindPage.ignoreDataList!=null&&FindPage.ignoreDataList.size()>0){
					for(int i=0;i<FindPage.ignoreDataList.size();i++){
						if(FindPage.ignoreDataList.get(i)!=null&&FindPage.ignoreDataList.get(i).getPackageName().equals(packageName)){
							FindPage.ignoreDataList.remove(i);
						}
					}
				}
			}catch(Exception e){
				// Any failure in the record or list step is logged, and onReceive continues to the
				// removal check.
				LogUtil.error(e);
			}
			/**
			 * 安装完成
			 */
		}
		/**
		 * 程序装卸载
		 */
		if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			LogUtil.debug("系统启动完成后运行程序");
			String	dataString=intent.getDataString();
			// Cleared here and set again in the task's onPreExecute, before doInBackground reads
			// it.
			packageNamejudge = null;
			/**
			 * 卸载软件数据刷新
			 */
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					packageNamejudge=intent.getDataString();
					super.onPreExecute();
				}
				@Override
				protected Void doInBackground(Void... params) {
					if (BestChoseFragment.appItemListrec != null) {
						int size = BestChoseFragment.appItemListrec.size();
						for (int i = 0; i < size; i++) {
							try {
								if (packageNamejudge != null && packageNamejudge
										.contains(BestChoseFragment.appItemListrec.get(i)
												.getPackageName())) {
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission(){
										@Override
										public void exec() {
											if (BestChoseFragment.homeListAdapter != null) {
												BestChoseFragment.homeListAdapter.notifyDataSetChanged();
											}
										}};
									messageHandler.sendMessage(message);
								}
							} catch (Exception e1) {
								continue;
							}
						}
					}
					if (BestChoseFragment.appItemListdanji != null) {
						int size = BestChoseFragment.appItemListdanji.size();
						for (int i = 0; i < size; i++) {
							try {
								if (packageNamejudge != null && packageNamejudge
										.contains(BestChoseFragment.appItemListdanji.get(i)
												.getPackageName())) {
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission(){
										@Override
										public void exec() {
											if (BestChoseFragment.danjiAdapter != null) {
												BestChoseFragment.danjiAdapter.notifyDataSetChanged();
											}
										}};
									messageHandler.sendMessage(message);
								}
							} catch (Exception e1) {
								continue;
							}
						}
					}
					if (BestChoseFragment.appItemListonline != null) {
						int size = BestChoseFragment.appItemListonline.size();
						for (int i = 0; i < size; i++) {
							try {
								if (packageNamejudge != null && packageNamejudge
										.contains(BestChoseFragment.appItemListonline.get(i)
												.getPackageName())) {
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission(){
										@Override
										public void exec() {
											
										}};
									messageHandler.sendMessage(message);
								}
							} catch (Exception e1) {
								continue;
							}
						}
					}
					if (BestChoseFragment.appItemListnew != null) {
								int size = BestChoseFragment.appItemListnew.size();
								for (int i = 0; i < size; i++) {
									try {
										if (packageNamejudge != null && packageNamejudge
												.contains(BestChoseFragment.appItemListnew.get(i)
														.getPackageName())) {
											Message message = Message.obtain();
											message.obj = new MessageHandler.HandlerMission(){
												@Override
												public void exec() {
													if (BestChoseFragment.newListAdapter != null) {
														BestChoseFragment.newListAdapter.notifyDataSetChanged();
													}
													
												}};
											messageHandler.sendMessage(message);
										}
									} catch (Exception e1) {
										continue;
									}
								}
							}
					return null;
				}
			}.execute();
			Log.i("phoneassist",
					"卸载了:" + dataString + "包名的程序");
			if (dataString != null && dataString.length() > 8) {
				dao=DownFileDao.getInstance(context);
				resDao=ResiduesDao.getInstance(context);
				// The record is touched only when it holds an APK path. If that file is gone the
				// record is deleted; if it remains, updateDownLoadinstState is called on the
				// record instead.
				if(dao.getDownedAppdata(dataString.substring(8)).getApkPath()!=null){
					File file = new File(dao.getDownedAppdata(dataString.substring(8)).getApkPath());
					if(!file.exists()){
						/**
						 * 安装包已不存在，取消该条下载到的应用程序记录。
						 */
						Log.i("安装成功", "卸载删除包不存在");
						dao.DeltetDownloadedState(dataString.substring(8));
					}else{
						Log.i("安装成功", "卸载删除包存在");
						dao.updateDownLoadinstState(dataString.substring(8));
					}
				}
				//清单小助手统计卸载
				InstalledGameUtil.getInstance(context).deleteGameApp(
						dataString.substring(8));
				//搜索残留信息
				fileDataList=new ArrayList<FilesData>();
				// The ArrayList created just above is replaced right away by the DAO result.
				fileDataList=resDao.getFiles(dataString.substring(8));
				if(fileDataList!=null&&fileDataList.size()>0){
					for(FilesData fileData:fileDataList){
						/**
						 * 发现残留信息找到了就取记录
						 */
						if(resDao.queryIsResiduesData(fileData.getPackagename(), fileData.getFilepath())){
							CleanFile clean= new CleanFile();
							clean.setName(fileData.getFileName());
							clean.setPackagename(fileData.getPackagename());
							clean.setFilepath(fileData.getFilepath());
							resDao.saveResiduesData(clean);
						}
					}
				}
				/**
				 * 搜索残留信息结束
				 */
			}
			/**
			 * 删除本地数据包开始
			 */
			if ((sp.getString("delete_data", "")).equals("")) {
				if (dataString != null) {
					try {
						// Each folder has its own try block, so a failure on the first path still
						// lets the second be tried.
						deleteFile(new File("/data/data/"
								+ dataString.substring(8)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						deleteFile(new File("/mnt/sdcard/android/data/"
								+ dataString.substring(8)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			/**
			 * 删除本地数据包结束
			 */
		}
	}

	/**
	 * Recurses through f, deleting each plain file and descending into each directory rather than
	 * deleting the directory itself. Callers catch and print any exception thrown here.
	 */
	private void deleteFile(File f) {
		File[] children = f.listFiles();
		for (int i = 0; i < children.length; i++) {
			if (children[i].exists()) {
				if (children[i].isFile()) {
					children[i].delete();
				} else {
					deleteFile(children[i]);

				}
			}
		}
	}
	/**
	 * Set only in the removal path before residue lookups.
	 */
	private ResiduesDao resDao;
	private List<FilesData> fileDataList;
	
	/**
	 * Looks up the downloaded-app list and deletes the stored APK of every entry whose package
	 * name equals pack.
	 */
	private void deleteApp(final String pack, final Context context) {
		new DataGeterImpl().getDownloadedDatalist(context,null,
				new GetDataBackcall() {
					@Override
					public void backcall(Object option) {
						// The callback result is cast to List<AppData> and kept in the downedList
						// field.
						downedList=(List<AppData>) option;
						for(int i=0;i<downedList.size();i++){
							if(downedList.get(i)!=null&&downedList.get(i).getPackageName().equals(pack)){
								downedList.get(i).getApkPath();
								//删除安装包
								File f =new File(downedList.get(i).getApkPath());
								// A path that is a plain file is deleted; otherwise it is listed
								// and only its direct plain files are deleted, without recursion.
								if(f.isFile()){
									f.delete();
								}else{
									try {
								        File[] children = f.listFiles();

									        for(int j=0;j<children.length;j++){
									        	if(children[j].isFile()){
									        		children[j].delete();
									        	}
									        }

									    }catch(Exception e){
									   e.printStackTrace();
									    }
								}
							}
						}
					}
					// Errors from the fetch are ignored, so a failed lookup deletes nothing.
					@Override
					public void errorBackcall(Object option) {
						
					}
				});
	}
	private List<AppData> downedList = new ArrayList<AppData>();

	/**
	 * Shared by the anonymous tasks above, written in onPreExecute and read in doInBackground.
	 */
	private String packageNamejudge;

	  private final MessageHandler messageHandler = new MessageHandler(Looper.getMainLooper());
}
