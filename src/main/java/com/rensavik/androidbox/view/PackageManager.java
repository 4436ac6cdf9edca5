/*
 * Process-wide cache of two package-name lists, one for all installed apps and one for games with
 * a floating layer set, read from InstalledGameDao the first time getInstance is called. Callers
 * replace the lists through the setters, and single-game records are always read from the DAO.
 */
package com.rensavik.androidbox.view;

import android.content.Context;

import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.sqlite.InstalledGameDao;

import java.util.List;

/**
 * 管理手机已安装的包名及已设置悬浮层的游戏
 * 
 */
public class PackageManager {
	
	
	
	
	/** 当前安装的软件所有包名 **/
	private List<String> allInstalledName;
	/** 已经添加了悬浮层的游戏名 **/
	private List<String> settedFloatName;
	private Context context;
	private static PackageManager packageManager;
	
	private PackageManager(Context context) {
		this.context = context;
		settedFloatName = InstalledGameDao.getInstance(context).getSettedFloatPackageName();
		allInstalledName = InstalledGameDao.getInstance(context).getAllInstalledName();
	}
	
	/**
	 * Lazy singleton: only the context passed on the first call is kept and used for later DAO
	 * reads.
	 */
	public static PackageManager getInstance(Context context){
		if(packageManager==null){
			packageManager = new PackageManager(context);
		}
		return packageManager;
	}
	
	public InstalledGameData getInstalledGameData(String name){
		return InstalledGameDao.getInstance(context).getFloatLayerData(name);
	}
	
	/**
	 * The previous list is emptied before the new one takes its place, so any code still holding
	 * the old reference sees an empty list.
	 */
	public void setFloatName(List<String> settedName){
		if(settedFloatName !=null)
			settedFloatName.clear();
		this.settedFloatName = settedName;
	}
	
	public void setAllInstalledName(List<String> allName){
		this.allInstalledName = allName;
	}
	
	public List<String> getFloatName(){
		return this.settedFloatName;
	}
	
	public List<String> getAllInstalledName(){
		return this.allInstalledName;
	}
}
