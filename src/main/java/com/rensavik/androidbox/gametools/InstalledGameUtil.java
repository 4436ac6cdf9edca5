/*
 * Keeps one shared instance that syncs the local installed-game table with a remote lookup.
 * initGameAppData and updateGameApp each start a thread that checks connectivity every two seconds
 * and, once connected, pass the work to DataGeterImpl with one of the two callbacks.
 * getDataBackcall replaces the table with the returned list and clears the "isFirstLoad" flag.
 * updateDataBackcall saves one record, or retries when the error text carries a package and name.
 * The Context passed to the first getInstance call is used for every preference and DAO access.
 */
package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;

import java.util.List;

public class InstalledGameUtil {
	private static InstalledGameUtil instance = null;
	private Context context = null;
	private InstalledGameUtil(Context context){
		this.context = context;
	}
	
	/**
	 * This method is not synchronized. The instance keeps the Context from the first call, and
	 * contexts passed on later calls are ignored.
	 */
	public static InstalledGameUtil getInstance(Context context){
		if(null == instance){
			instance = new InstalledGameUtil(context);
		}
		
		return instance;
		
	}
	
	//获取APP手机安装游戏列表
	public void initGameAppData(){
		//获取针对当前条件下匹配类型的package
		new Thread(){
			@Override
			public void run() {
				List<PackageInfo> installAppList = PackageTool.getInstalledNonSysAppList(context);
				PackageManager pManager = context.getPackageManager();
				
				// There is no time limit, so the thread stays alive until a connection appears. An
				// interrupt is only printed and does not end the wait.
				while(!NetTool.isConnecting(context)){
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				(new DataGeterImpl()).getInstalledGame(pManager,installAppList,getDataBackcall,context);
			}
		}.start();
	}
	
	/**
	 * Writes false under "isFirstLoad" in the "phoneassist" preferences. commit writes
	 * synchronously on the calling thread.
	 */
	private void flagIsLoaded(){
		SharedPreferences sp = context.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isFirstLoad", false);
		editor.commit();
	}
	
	public void updateGameApp(final String packageName,final String name){
		//获取针对当前条件下匹配类型的package
		new Thread(){
			
			@Override
			public void run() {
				
				while(!NetTool.isConnecting(context)){
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				(new DataGeterImpl()).updateInstalledGame(packageName,name,updateDataBackcall,context);
			}
		}.start();
	}
	
	public void deleteGameApp(String packageName){
		
		// A row is deleted only when packageName is already listed in the table. Null or unknown
		// names change nothing.
		List<String> installedName = InstalledGameDao.getInstance(context).getFloatPackageName();
		
		for(String pName : installedName){
			if(null != packageName && packageName.equals(pName)){
				InstalledGameDao.getInstance(context).deleteGameData(packageName);
				Log.i("phoneassist", "删除游戏APP信息");
			}
		}
		
	}
	
	private GetDataBackcall getDataBackcall = new GetDataBackcall(){

		@Override
		public void errorBackcall(Object data) {
			String msg = (String)data;
			if(null != msg && msg.equals("false")){ //手机安装apk没有游戏logo
				// The table is emptied so that no earlier games remain when the phone now has
				// none.
				InstalledGameDao.getInstance(context).cleanDB();
				Log.i("phoneassist", "手机没有游戏APP.");
				flagIsLoaded();
			}else{ //网络请求有误
				Log.i("phoneassist", "网络请求不正确.");
			}
		}

		@Override
		public void backcall(Object data) {
			@SuppressWarnings("unchecked")
			List<InstalledGameData> gameDatas = (List<InstalledGameData>)data;
			
			// The table is cleared only for a non-empty list. With an empty or null list the old
			// rows stay, and saveFloatlayerData still receives that list.
			if(null != gameDatas && gameDatas.size() > 0)
				InstalledGameDao.getInstance(context).cleanDB();
			
			InstalledGameDao.getInstance(context).saveFloatlayerData(gameDatas);
			Log.i("phoneassist", "所有游戏APP已经正常验证.");
			flagIsLoaded();
		}
		
	};
	
	private GetDataBackcall updateDataBackcall = new GetDataBackcall(){ //更新安装游戏记录
		@Override
		public void backcall(Object data) {
			InstalledGameData installedGameData = (InstalledGameData)data;
			InstalledGameDao db = InstalledGameDao.getInstance(context);
			db.saveFloatlayerData(installedGameData);
		
			Log.i("phoneassist", "正常更新游戏APP记录.");
		}

		@Override
		public void errorBackcall(Object data) {
			String msg = (String)data;
			// Any text other than null, "false" or "error" is treated as "packageName&name" and
			// requested again. For example, "com.a.game&Game" retries updateGameApp("com.a.game",
			// "Game").
			if(null != msg && !msg.equals("false") && !msg.equals("error")){ //网络请求有误，继续请求
				Log.i("phoneassist", "网络请求不正确, 继续请求数据");
				String[] params = msg.split("&");
				updateGameApp(params[0], params[1]);
			}else{ //该APP不是游戏
				Log.i("phoneassist", "没有APP是game");
			}
		}
		
	};
}
