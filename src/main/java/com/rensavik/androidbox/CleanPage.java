/*
 * Scans the device for removable junk, shows running totals, and deletes it all on one button
 * press. initData starts a background thread that resets the shared static counters. The thread
 * then asks the package manager, through reflection, for each non-system app's cache size, and
 * walks external storage for empty folders, .log files, the thumbnail folder and residue folders
 * listed in the database. Each finding sends SCAN_UPDATE to mHandler, which redraws the labels on
 * the main thread from the static totals. SCAN_OVER ends the scan and enables the clean button and
 * the trash page, and a refresh broadcast reruns the whole scan.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.common.CleanFile;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.common.FilesData;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.sqlite.ResiduesDao;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CleanPage extends Activity {

	private ImageView btnBack, ivSuccess1, ivSuccess2, ivSuccess3, ivGo1, ivGo2, ivAnimation;
	private RelativeLayout layoutSizes, layoutRAM, layoutTrash, layoutApk;
	private TextView mCleanSize, mCleanRamnum, mCleanRamsize, mCleanTrashnum, mCleanTrashsize, tvRAMByte, tvSUMByte, tvTrashSUMByte, tvClean;
	private Button btnAkey, btnAkeyh;
	private TranslateAnimation alphaAnimation;
	private ResiduesDao residuesDao;// singleton 数据库
	
	/**
	 * Sum of the four residue counts, recomputed on every SCAN_UPDATE.
	 */
	private int trashNum;

	/**
	 * Byte totals per junk kind; being static they outlive this activity and are zeroed only by
	 * initValue at the start of each scan.
	 */
	public static long appSumSizes, nofileSumSizes, logsSumSizes, thumbnailsSumSize, clSumSizes;
	/**
	 * Item counts matching the totals above; appCacheCount feeds the RAM row and the other four
	 * make up trashNum.
	 */
	public static int appCacheCount, emptyDirCount, logFileCount, thumbnailCount, residueDirCount;
	/**
	 * Apps whose cache exceeded 12288 bytes, appended on the main thread by the size callbacks.
	 */
	public static List<CleanFile> cleanRAMList;
	/**
	 * Absolute paths of the empty folders and .log files found by the storage walks.
	 */
	public static List<String> listNofiles, listLogfiles;
	public static List<FilesData> fileDataList;// 常见垃圾文件夹

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clean_mobile);
		// Supplies the residue folder records to look for and deletes a record once its folder is
		// cleaned.
		residuesDao = ResiduesDao.getInstance(getApplicationContext());
		//注册广播
		refreshReceive=new Refreshreceive();
		// A broadcast with this action reruns initData; the receiver is unregistered in onDestroy.
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.gamedog.REFRESHCLEAN");
		registerReceiver(refreshReceive, filter);

		// Views must be looked up first, because the listeners and initAnimation dereference them.
		initView();
		initClick();
		initData();
	}

	// 初始化View
	private void initView() {
		btnBack = (ImageView) findViewById(R.id.btn_clean_back);
		btnAkey = (Button) findViewById(R.id.btn_clean_Akey);
		btnAkeyh = (Button) findViewById(R.id.btn_clean_Akey_hui);
		layoutRAM = (RelativeLayout) findViewById(R.id.rl_clean_ram);
		layoutTrash = (RelativeLayout) findViewById(R.id.rl_clean_laji);
		layoutApk = (RelativeLayout) findViewById(R.id.rl_clean_apk);
		mCleanSize = (TextView) findViewById(R.id.tv_clean_size);
		mCleanRamnum = (TextView) findViewById(R.id.tv_clean_ram_number);
		mCleanRamsize = (TextView) findViewById(R.id.tv_clean_ram_size);
		mCleanTrashnum = (TextView) findViewById(R.id.tv_clean_laji_number);
		mCleanTrashsize = (TextView) findViewById(R.id.tv_clean_laji_size);
		tvRAMByte = (TextView) findViewById(R.id.tv_clean_ram_size_byte);
		tvSUMByte = (TextView) findViewById(R.id.tv_clean_size_byte);
		tvTrashSUMByte = (TextView) findViewById(R.id.tv_clean_laji_size_byte);
		ivSuccess1 = (ImageView) findViewById(R.id.iv_success1);
		ivSuccess2 = (ImageView) findViewById(R.id.iv_userinfo_more_success2);
		ivSuccess3 = (ImageView) findViewById(R.id.iv_userinfo_more_success3);
		ivGo1 = (ImageView) findViewById(R.id.iv_userinfo_more1);
		ivGo2 = (ImageView) findViewById(R.id.iv_userinfo_more2);
		ivAnimation = (ImageView) findViewById(R.id.iv_Animation);
		layoutSizes = (RelativeLayout) findViewById(R.id.layout_clean_size);
		tvClean = (TextView) findViewById(R.id.tv_clean_comend);

	}

	// 初始化监听事件
	private void initClick() {
		// 返回
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 进入RAM垃圾清理界面
		layoutRAM.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The decision comes from the label text, which handleMessage keeps equal to
				// appCacheCount.
				if (mCleanRamnum.getText().toString().equals("0")) {
					Toast.makeText(CleanPage.this, "无垃圾项，无需清理", 3000).show();
				} else {
					startActivity(new Intent(CleanPage.this, CleanRAMPage.class));
				}
			}
		});

		/** 跳转apk安装包清理界面 */
		layoutApk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CleanPage.this, CleanApkPage.class));
			}
		});

		// 一键清理
		btnAkey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The app cache counts as freed only when the system call went through.
				long cacheSizes = clearCache(CleanPage.this) ? appSumSizes : 0;
				// Removing the list from itself empties it in place, so every holder of this same
				// list object sees no apps left.
				cleanRAMList.removeAll(cleanRAMList);

				if (FileUtils.checkSaveLocationExists()) { // 以下软件垃圾需要sd卡写入
					// 删除缩略图
					FileUtils.deleteDirectory("/DCIM/.thumbnails");

					// 删除扫描出来的残留日志文件
					for (String str : listLogfiles) {
						FileUtils.deleteFileWithPath(str);
					}

					// 删除无用的空文件夹
					for (String path : listNofiles) {
						// After each empty folder is deleted, its parent and then its grandparent
						// are removed if that left them empty, two levels up at most: for /a/b/c
						// it tries c, then /a/b, then /a.
						File files = new File(path);
						files.delete();
						String parentPath = path.substring(0, path.lastIndexOf("/"));
						if (new File(parentPath).isDirectory() && new File(parentPath).list().length == 0) {
							new File(parentPath).delete();
							String grandparentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
							if (new File(grandparentPath).isDirectory() && new File(grandparentPath).list().length == 0) {
								new File(grandparentPath).delete();
							}
						}
					}
					// Emptied so a second press does not try these paths again.
					listNofiles.clear();

					// 删除常见的残留文件夹
					long dataSizes = 0;
					// Sizes were measured during the scan, so dataSizes reports what the folders
					// held before deletion.
					if (fileDataList.size() > 0) {
						for (FilesData fd : fileDataList) {
							dataSizes += fd.getFilesizes();
							FileUtils.deleteDirectory(fd.getFilepath());
							residuesDao.deleteResiduesData(fd.getFileName());
						}
					}
					// For example, 5 MB of cache, 2 MB of logs and 1 MB of thumbnails with no
					// empty folders or residues give 8 MB freed.
					long sumSizes = cacheSizes + nofileSumSizes + logsSumSizes + thumbnailsSumSize + dataSizes;
					ImageGetForHttp.ToastMessage(CleanPage.this, "清理完成,共释放资源" + FileUtils.formatFileSize(sumSizes));
					tvClean.setText("清理完成,共释放资源" + FileUtils.formatFileSize(sumSizes));
					mCleanTrashnum.setText("0");
					mCleanTrashsize.setText("0.00");
				}
				else {
					ImageGetForHttp.ToastMessage(CleanPage.this, "清理完成,共释放资源" + FileUtils.formatFileSize(cacheSizes));
					tvClean.setText("清理完成,共释放资源" + FileUtils.formatFileSize(cacheSizes));
				}

				// Switches the page to its finished look and swaps the active clean button for the
				// greyed one.
				layoutSizes.setVisibility(View.GONE);
				ivSuccess1.setVisibility(View.VISIBLE);
				ivSuccess2.setVisibility(View.VISIBLE);
				ivSuccess3.setVisibility(View.VISIBLE);
				ivGo1.setVisibility(View.GONE);
				ivGo2.setVisibility(View.GONE);
				btnAkey.setVisibility(View.GONE);
				btnAkeyh.setVisibility(View.VISIBLE);

				mCleanRamnum.setText("0");
				mCleanRamsize.setText("0.00");
			}
		});
	}

	// 初始化对象
	private boolean isChecknofile = true;
	@SuppressLint("HandlerLeak")
	private void initData() {
		initAnimation(); // the scan bar is a view: started on the main thread
		// The storage walks and the latch wait in getInstalledApp would block the UI, so the scan
		// runs on its own thread.
		new Thread() {
			@Override
			public void run() {
				try {
					initValue();

					getInstalledApp(); // 获取内存垃圾

					if (FileUtils.checkSaveLocationExists()) {
						if(isChecknofile){
							getNullDirectorys(Environment.getExternalStorageDirectory());
							isChecknofile=false;
						}
						// Each walk covers the whole external storage tree again, and getFilePath
						// adds one full walk per residue record.
						getLogFile(Environment.getExternalStorageDirectory()); // 获取日志文件
						getThumbnailsFile(Environment.getExternalStorageDirectory()); // 获取缩略图
						List<CleanFile> cf = residuesDao.getCleanFileList();
						for (CleanFile clean : cf) {
							getFilePath(Environment.getExternalStorageDirectory(), clean);
						}
					}
					// Sent once the scans, and the size callbacks that getInstalledApp waits for,
					// finish. An exception in them skips this, and the scan never reaches its
					// finished state.
					mHandler.sendEmptyMessage(SCAN_OVER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 初始化所有数值
	private void initValue() {
		// Fresh list objects replace the old ones, so lists handed out before keep their previous
		// contents.
		trashNum = 0;

		cleanRAMList = new ArrayList<CleanFile>();
		appSumSizes = 0;
		appCacheCount = 0;

		listNofiles = new ArrayList<String>();
		nofileSumSizes = 0;
		emptyDirCount = 0;

		listLogfiles = new ArrayList<String>();
		logsSumSizes = 0;
		logFileCount = 0;

		thumbnailsSumSize = 0;
		thumbnailCount = 0;

		fileDataList = new ArrayList<FilesData>();
		clSumSizes = 0;
		residueDirCount = 0;
	}

	// 扫描时底部扫描条
	private void initAnimation() {
		// Slides the bar from the left edge to the screen width over 1500 ms, reversing forever
		// until SCAN_OVER clears it.
		float fromX = 0.0f;
		float toX = getResources().getDisplayMetrics().widthPixels;
		alphaAnimation = new TranslateAnimation(fromX, toX, 0, 0);
		alphaAnimation.setDuration(1500);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.start();
		ivAnimation.setAnimation(alphaAnimation);
	}

	// 获取所有已安装的非系统应用
	private void getInstalledApp() throws InterruptedException {
		List<PackageInfo> apps = PackageTool.getInstalledNonSysAppList(this);
		// One count per app; initDataSize counts down exactly once per app, either in the callback
		// or when the reflective call fails. With no apps the await returns at once.
		CountDownLatch sizesCome = new CountDownLatch(apps.size());
		for (PackageInfo packageInfo : apps) {
			final CleanFile cleanFile = new CleanFile();
			// Icon and label are loaded on the scan thread, off the UI.
			cleanFile.setIcons(packageInfo.applicationInfo.loadIcon(this.getPackageManager())); // Icon
			cleanFile.setName(packageInfo.applicationInfo.loadLabel(this.getPackageManager()).toString()); // Name
			cleanFile.setPackagename(packageInfo.packageName); // 包名

			initDataSize(cleanFile, sizesCome);// 获取Size
		}
		sizesCome.await(); // every size callback has come (or failed to be asked for)
	}

	// 获取Size
	private void initDataSize(final CleanFile cleanFile, final CountDownLatch sizesCome) {
		try {
			// getPackageSizeInfo is not public API, so it is reached by reflection; if it is
			// absent the catch below still releases this app's latch count.
			final Method method = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			method.invoke(this.getPackageManager(), cleanFile.getPackagename(), new IPackageStatsObserver.Stub() {

				@Override
				public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded)
						throws RemoteException {
					// Only apps with more than 12288 bytes (12 KB) of cache are listed. The
					// callback arrives on a binder thread, so the totals are changed on the main
					// thread; the scan waits for every callback before it sends SCAN_OVER.
					if (pStats.cacheSize > 12288) { // 12288 = 12kb
						// The Runnable and the SCAN_UPDATE message go to the same main queue in
						// that order, so the totals change before the labels are redrawn. A cache
						// of exactly 12288 bytes is skipped, while 12289 is listed.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								cleanFile.setSize(pStats.cacheSize);
								cleanRAMList.add(cleanFile);
								appSumSizes += cleanFile.getSize();
								appCacheCount++;
							}
						});
						mHandler.sendEmptyMessage(SCAN_UPDATE);
					}
					// Counted down for every callback, including apps under the threshold and
					// failed stats.
					sizesCome.countDown();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			sizesCome.countDown();
		}
	}

	// 递归扫更新空文件夹
	public void getNullDirectorys(File fileDir) {
		// Exceptions are caught here, so a failure ends this level of the walk without stopping
		// the scan.
		try {
			File[] dirs = fileDir.listFiles();
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					// Only folders with no entries at all count; a folder holding just an empty
					// folder has one entry and is not listed itself.
					if (dirs[i].isDirectory() && dirs[i].list().length == 0) {
						listNofiles.add(dirs[i].getPath());
						// Adds whatever File.length reports for a directory, not the size of any
						// contents.
						nofileSumSizes += new File(dirs[i].getPath()).length();
						emptyDirCount++;
						mHandler.sendEmptyMessage(SCAN_UPDATE);
					}
					getNullDirectorys(dirs[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 搜索本地内存设置中的log文件并获取集合
	public void getLogFile(File fileDir) {
		if (fileDir.isFile()) {
			String name_s = fileDir.getName();
			// Lower-casing first makes the match case-blind, so App.LOG is counted too.
			if (name_s.toLowerCase().endsWith(".log")) {
				listLogfiles.add(fileDir.getAbsolutePath());
				logsSumSizes += new File(fileDir.getAbsolutePath()).length();
				logFileCount++;
				mHandler.sendEmptyMessage(SCAN_UPDATE);
			}
		} else {
			File[] children = fileDir.listFiles();
			if (children != null && children.length > 0) {
				for (File child : children) {
					getLogFile(child);
				}
			}
		}
	}

	// 缩略图大小
	public void getThumbnailsFile(File fileDir) {
		File[] dirs = fileDir.listFiles();
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].getAbsolutePath().endsWith("/DCIM/.thumbnails")) { // the folder once, not again for each file in it
					thumbnailsSumSize += FileUtils.getDirSize(dirs[i]);
					thumbnailCount += FileUtils.getFileCount(dirs[i]);
					mHandler.sendEmptyMessage(SCAN_UPDATE);
				}
				// Recursion still enters the thumbnail folder, but paths inside it do not end with
				// that suffix, so it is counted once.
				getThumbnailsFile(dirs[i]);
			}
		}
	}

	// 获取SD卡常见垃圾文件夹
	public void getFilePath(File fileDir, CleanFile cf) {
		File[] dirs = fileDir.listFiles();
		if (dirs != null && dirs.length>0) {
			for (int i = 0; i < dirs.length; i++) {
				// Matches when the absolute path equals the storage root plus the record's path,
				// so the record path needs a leading slash, e.g. "/abc/cache".
				if (dirs[i].getAbsolutePath().equals(Environment.getExternalStorageDirectory() + cf.getFilepath())) {
					if (dirs[i].isDirectory()) {
						FilesData fd = new FilesData();
						fd.setFileName(cf.getName());
						fd.setFilesizes(FileUtils.getDirFileSize(dirs[i]));
						fd.setFilepath(cf.getFilepath());
						// Each found residue starts unselected.
						fd.setIscheck(false);
						clSumSizes += fd.getFilesizes();
						residueDirCount++;
						mHandler.sendEmptyMessage(SCAN_UPDATE);
						fileDataList.add(fd);
					}
				}
				// The walk goes on below a match, so a nested copy of the same path would be
				// recorded again.
				getFilePath(dirs[i], cf);
			}
		}
	}

	// 主线程
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SCAN_UPDATE:
					long sumSize = appSumSizes + nofileSumSizes + logsSumSizes + thumbnailsSumSize + clSumSizes;
					mCleanSize.setText(FileUtils.formatFileSizeNumber(sumSize) + "");
					tvClean.setText("扫描中...");
	
					// 内存垃圾
					mCleanRamnum.setText(appCacheCount + "");
					mCleanRamsize.setText(FileUtils.formatFileSizeNumber(appSumSizes) + "");
	
					// 残余垃圾
					trashNum = emptyDirCount + logFileCount + thumbnailCount + residueDirCount;
					mCleanTrashnum.setText(trashNum + "");
					mCleanTrashsize.setText(FileUtils.formatFileSizeNumber(nofileSumSizes + logsSumSizes + thumbnailsSumSize + clSumSizes) + "");
	
					getByteChange();
	
					// While scanning, the trash row only shows a wait message; SCAN_OVER replaces
					// this listener with the real one.
					layoutTrash.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(CleanPage.this, "请稍等，正在扫描中...", 3000).show();
						}
					});
	
					break;
	
				case SCAN_OVER:
					ivAnimation.clearAnimation();
	
					// The scan counts as empty only when the formatted total reads exactly "0.00".
					if (mCleanSize.getText().toString().equals("0.00")) {
						layoutSizes.setVisibility(View.GONE);
						ivSuccess1.setVisibility(View.VISIBLE);
						ivSuccess2.setVisibility(View.VISIBLE);
						ivSuccess3.setVisibility(View.VISIBLE);
						ivGo1.setVisibility(View.GONE);
						ivGo2.setVisibility(View.GONE);
						tvClean.setText("您手机已达最佳状态，无垃圾文件!");
					}
					else {
						tvClean.setText("垃圾可清理");
						ivAnimation.setVisibility(View.GONE);
						btnAkey.setVisibility(View.VISIBLE);
						btnAkeyh.setVisibility(View.GONE);
					}
	
					layoutTrash.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 没有残余垃圾处理
							if (mCleanTrashnum.getText().toString().equals("0")) {
								Toast.makeText(CleanPage.this, "无垃圾项，无需清理", 3000).show();
							} else {
								startActivity(new Intent(CleanPage.this, CleanTrashPage.class));
							}
						}
					});
					break;
			}
		};
	};

	/**
	 * Chooses the unit suffix shown beside each total by plain thresholds; 1536 bytes, for
	 * example, is at least 1024 and below 1048576, so it gets KB.
	 */
	private void getByteChange() {
		long sumSize = appSumSizes + nofileSumSizes + logsSumSizes + thumbnailsSumSize + clSumSizes;
		if (sumSize < 1024) { // B
			tvSUMByte.setText("B");
		} else if (sumSize < 1024 * 1024) { // KB
			tvSUMByte.setText("KB");
		} else if (sumSize < 1024 * 1024 * 1024) { // MB
			tvSUMByte.setText("MB");
		} else {
			tvSUMByte.setText("GB");
		}

		if (appSumSizes < 1024) {
			tvRAMByte.setText("B");
		} else if (appSumSizes < 1024 * 1024) { // KB
			tvRAMByte.setText("KB");
		} else if (appSumSizes < 1024 * 1024 * 1024) { // MB
			tvRAMByte.setText("MB");
		} else {
			tvRAMByte.setText("GB");
		}

		long trashSumSize = nofileSumSizes + logsSumSizes + thumbnailsSumSize + clSumSizes;
		if (trashSumSize < 1024) { // B
			tvTrashSUMByte.setText("B");
		} else if (trashSumSize < 1024 * 1024) { // KB
			tvTrashSUMByte.setText("KB");
		} else if (trashSumSize < 1024 * 1024 * 1024) { // MB
			tvTrashSUMByte.setText("MB");
		} else {
			tvTrashSUMByte.setText("GB");
		}
	}

	/**
	 * Message codes for mHandler: SCAN_UPDATE redraws totals, SCAN_OVER ends the scan.
	 */
	private static final int SCAN_UPDATE = 1;
	private static final int SCAN_OVER = 2;
	

	// 清除缓存方法
	@SuppressWarnings("rawtypes")
	public static boolean clearCache(Context context) {

		try {
			final PackageManager pm = context.getPackageManager();
			final Method method = pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
			final Long bytesToFree = getEnvironmentSize() - 1;
			method.invoke(pm, new Object[] { bytesToFree, new IPackageDataObserver.Stub() {
				public void onRemoveCompleted(final String packageName, final boolean succeeded) {
				}
			} });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	// 获取系统存储器大小（内存）
	private static long getEnvironmentSize() {
		final File file = Environment.getDataDirectory();
		final String path = file.getPath();
		final StatFs stats = new StatFs(path);
		// Casting to long before multiplying keeps the product exact: 4096-byte blocks times
		// 8,000,000 blocks is 32,768,000,000, beyond the int range.
		return (long) stats.getBlockSize() * stats.getBlockCount();
	}

	// 友盟
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are paired across onResume and onPause so the analytics agent can
		// time this screen.
		MobclickAgent.onPageStart("CleanPage");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CleanPage");
		MobclickAgent.onPause(this);
	}
	
	//接收注册广播，刷新垃圾界面
	private Refreshreceive refreshReceive=null;
	/**
	 * onReceive runs on the main thread, so initData can restart the scan bar before it starts a
	 * new scan thread.
	 */
	class Refreshreceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			initData();
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		unregisterReceiver(refreshReceive);
	}
}
