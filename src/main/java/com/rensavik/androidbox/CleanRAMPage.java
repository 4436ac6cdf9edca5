/*
 * Shows the app caches that CleanPage counted earlier and, when the one-key button is pressed,
 * asks the PackageManager to free almost the whole data partition so that cached data is dropped.
 * initView reads CleanPage's static count, total size and list to choose between the result layout
 * and the empty layout. The click handler calls clearCache and reads the static cacheCleared flag
 * that call sets. On success it toasts the scanned size, shows the empty layout and broadcasts a
 * refresh intent. getEnvironmentSize supplies the byte count that clearCache passes to the
 * reflective call.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.CleanRMAdapter;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Method;

public class CleanRAMPage extends Activity {
	
	private ImageView btnBack;
	private Button btnAkey;
	private ListView listRamView;
	private TextView mNumber,mSizes;
	/**
	 * These are static, so other code can reach the layouts of the latest page, and each onCreate
	 * overwrites them.
	 */
	public static LinearLayout layoutNoresult,layoutResult;
	private CleanRMAdapter cleanRAMAdapter;
	/**
	 * Holds the result of the last clearCache call. It is reset to false at the start and set to
	 * true only if the reflective invoke returns without throwing.
	 */
	private static boolean cacheCleared;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clean_mobile_ram);
		initView();
		initClick();
	}
	
	/** 初始化页面控件  */
	private void initView() {
		btnBack = (ImageView)findViewById(R.id.btn_clean_back);
		btnAkey = (Button)findViewById(R.id.btn_clean_Akey);
		listRamView = (ListView) findViewById(R.id.listview_clean_ram);
		mNumber=(TextView) findViewById(R.id.tv_clean_ram_number);
		mSizes=(TextView) findViewById(R.id.tv_clean_ram_sizes);
		
		layoutNoresult = (LinearLayout)findViewById(R.id.layout_clear_noram);
		layoutResult = (LinearLayout)findViewById(R.id.layout_clear_yesram);

		// A count of zero shows the empty layout and never builds the adapter. For example, a
		// count of 3 with 2048 bytes shows "3" and the formatted size.
		if(CleanPage.appCacheCount==0){
			layoutResult.setVisibility(View.GONE);
			layoutNoresult.setVisibility(View.VISIBLE);
		}else{
			layoutResult.setVisibility(View.VISIBLE);
			layoutNoresult.setVisibility(View.GONE);
			mNumber.setText(CleanPage.appCacheCount+"");
			mSizes.setText(FileUtils.formatFileSize(CleanPage.appSumSizes));
			cleanRAMAdapter = new CleanRMAdapter(CleanRAMPage.this, CleanPage.cleanRAMList);
			listRamView.setAdapter(cleanRAMAdapter);
		}
	}
	
	/** 初始化控件点击事件  */
	private void initClick() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnAkey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCache(CleanRAMPage.this);
				// The flag only says the call was issued without an exception. The toast does not
				// wait for the observer callback.
				if (!cacheCleared) {
					ImageGetForHttp.ToastMessage(CleanRAMPage.this, "清理失败");
					return;
				}
				// The freed size shown is the scanned total CleanPage.appSumSizes, not a value
				// reported back by the system.
				ImageGetForHttp.ToastMessage(CleanRAMPage.this, "清理成功，共释放空间"+FileUtils.formatFileSize(CleanPage.appSumSizes));
				layoutResult.setVisibility(View.GONE);
				layoutNoresult.setVisibility(View.VISIBLE);
				sendBroadcast(new Intent().setAction("cn.gamedog.REFRESHCLEAN")); //发广播 
			}
		});
	}
	
	/**
	 * 通过反射调用 PackageManager 的 freeStorageAndNotify 方法，
	 * 请求释放接近整个数据分区大小的空间，从而清理应用缓存。
	 */
	public static void clearCache(Context context) {
		cacheCleared = false;
		try {
			PackageManager pm = context.getPackageManager();
			// The method is looked up by reflection at runtime. Any failure is caught and printed
			// below, and the click handler then shows a failure toast instead.
			Method method = pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
			// Requests the total data-partition bytes minus one. For example, 1000 blocks of 4096
			// bytes gives 4,095,999, which is more free space than the device can have, so the
			// system clears caches as far as it can.
			Long free=getEnvironmentSize()-1;
			// The observer is required by the method signature, and its callback does nothing, so
			// neither completion nor per-package success is observed.
			method.invoke(pm, free, new IPackageDataObserver.Stub() {
				@Override
				public void onRemoveCompleted(String packageName,
						boolean succeeded) throws RemoteException{
				}
			});
			cacheCleared = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the total size, not the free space, of the data partition. It multiplies the block
	 * count by the block size after both are widened to long, so 2,000,000 blocks of 4096 bytes
	 * cannot overflow int arithmetic.
	 */
	private static long getEnvironmentSize() {
		File dataDirectory = Environment.getDataDirectory();
		String path = dataDirectory.getPath();
		StatFs statFs = new StatFs(path);
		long blockSize = statFs.getBlockSize();
		long totalBlocks = statFs.getBlockCount();
		return totalBlocks * blockSize;
	}

	// 友盟统计
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CleanRAMPage"); // 统计页面

		MobclickAgent.onResume(this); // 统计时长
	}

	protected void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPageEnd("CleanRAMPage"); 
		MobclickAgent.onPause(this);
	}
	
}
