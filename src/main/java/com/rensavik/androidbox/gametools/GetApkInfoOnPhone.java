/*
 * Collects information about the apps installed on the device and about document files on storage,
 * using PackageManager. Two list builders walk every installed package, split by the system flag.
 * Each fills one CApk with label, version, OS release, size, requested permissions, path, first
 * signature and a name cut from the APK path. Helpers turn an icon Drawable into a Bitmap and then
 * a PNG stream, save a Bitmap to external storage, and report whether a package sits on external
 * storage. Package size is requested through a reflective call whose callback writes the shared
 * totalsize field, and checkFile recursively gathers .txt, .pdf and .jar files into a list field
 * that persists across calls.
 */
package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.rensavik.androidbox.common.CApk;
import com.rensavik.androidbox.common.TxtBookInfo;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GetApkInfoOnPhone {
	/**
	 * Holds the sum of cache, data and code bytes written by PkgSizeObserver after
	 * queryPacakgeSize; it stays 0 until a callback arrives, and each callback overwrites it.
	 */
	long totalsize;



	// 获取手机上安装的APK信息
	/**
	 * 获取手机上用户安装的APK信息
	 */
	public List<CApk> getApklist(Context context) {
		PackageManager pm = context.getPackageManager();
		List<CApk> list = new ArrayList<CApk>();
		// Flags 0 asks for no extra details, so permissions and signatures are fetched per package
		// below with their own flags.
		List<PackageInfo> info = pm.getInstalledPackages(0);

		for (int i = 0; i < info.size(); i++) {
			// Keeps only packages without FLAG_SYSTEM; getApkListpreInstall applies the opposite
			// test to the same list.
			if ((info.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				CApk ca = new CApk();
				// 获得包名
				ca.setM_PkgName(info.get(i).packageName);
				// 获取软件名称、版本号
				try {

					ca.setM_softName(pm.getApplicationLabel(
							info.get(i).applicationInfo).toString());
					String version = pm.getPackageInfo(info.get(i).packageName,
							0).versionName;
					ca.setM_Version(version);
					// Every entry gets the device's Android release, not a value from the package.
					// The size below uses integer division of the APK file length, so 5,500,000
					// bytes gives "5M" and anything under 1 MiB gives "0M".
					String androidverison = android.os.Build.VERSION.RELEASE;
					ca.setM_OSVersion(androidverison);

					// 获取应用程序的文件大小
					ca.setM_FileSize((new File(info.get(i).applicationInfo.publicSourceDir).length())
									/ 1024 / 1024 + "M");
					// 获取权限信息
					String[] permiss = pm.getPackageInfo(info.get(i).packageName,
							PackageManager.GET_PERMISSIONS).requestedPermissions;
					// requestedPermissions is null for a package that requests none, and is passed
					// on as is.
					ca.setM_Permission(permiss);

					String publicSourceDir = pm.getPackageInfo(
							info.get(i).packageName, 0).applicationInfo.publicSourceDir;
					ca.setM_appInstalledPath(pm.getPackageInfo(
							info.get(i).packageName, 0).applicationInfo.publicSourceDir);
					// Stores the first signature as its hex character string, fetched by a
					// separate call with GET_SIGNATURES.
					ca.setM_appFileID(pm.getPackageInfo(
							info.get(i).packageName, PackageManager.GET_SIGNATURES)
							.signatures[0].toCharsString());
					String sourceDir = info.get(i).applicationInfo.sourceDir;
					// APKs stored as ".../<dir>/pkg.apk" take their name from the parent directory
					// rather than the file name.
					if (sourceDir.endsWith("pkg.apk")) {
						int position = sourceDir.substring(0,

						sourceDir.lastIndexOf("/")
								).lastIndexOf("/");
						// Cuts the parent directory name after its last slash and drops its final
						// four characters, so "/mnt/asec/abcdefgh/pkg.apk" yields "abcd".
						ca.setM_apkName(

						sourceDir.substring(0, sourceDir.lastIndexOf("/")).substring(
								position + 1,
								sourceDir.substring(0, sourceDir.lastIndexOf("/")).length() - 4));

					} else {
						// Otherwise the name is the file name minus its last four characters, so
						// "/data/app/demo.apk" yields "demo".
						ca.setM_apkName(
						sourceDir.substring(sourceDir.lastIndexOf("/") + 1, sourceDir
								.length() - 4));

					}
					drawableToBitmap(info.get(i).applicationInfo
							.loadIcon(pm));
					BitmaptoInput(drawableToBitmap(info.get(i).applicationInfo
							.loadIcon(pm)));
				} catch (NameNotFoundException e) {
					// A package that vanished mid-scan leaves a partly filled entry, which is
					// still added below.
					e.printStackTrace();
				}

				list.add(ca);
			}
		}
		return list;
	}
	/**
	 * 获取手机上预装的系统APK信息
	 */
	public List<CApk> getApkListpreInstall(Context context) {
		PackageManager pm = context.getPackageManager();
		List<CApk> list = new ArrayList<CApk>();
		List<PackageInfo> info = pm.getInstalledPackages(0);

		for (int i = 0; i < info.size(); i++) {
			// Same steps as getApklist, but only for packages with FLAG_SYSTEM set.
			if ((info.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				CApk ca = new CApk();
				// 获得包名
				ca.setM_PkgName(info.get(i).packageName);
				// 获取软件名称、版本号
				try {

					ca.setM_softName(pm.getApplicationLabel(
							info.get(i).applicationInfo).toString());
					String version = pm.getPackageInfo(info.get(i).packageName,
							0).versionName;
					ca.setM_Version(version);
					String androidverison = android.os.Build.VERSION.RELEASE;
					ca.setM_OSVersion(androidverison);

					// 获取应用程序的文件大小
					ca.setM_FileSize((new File(info.get(i).applicationInfo.publicSourceDir).length())
									/ 1024 / 1024 + "M");
					// 获取权限信息
					String[] permiss = pm.getPackageInfo(info.get(i).packageName,
							PackageManager.GET_PERMISSIONS).requestedPermissions;
					ca.setM_Permission(permiss);

					String publicSourceDir = pm.getPackageInfo(
							info.get(i).packageName, 0).applicationInfo.publicSourceDir;
					ca.setM_appInstalledPath(pm.getPackageInfo(
							info.get(i).packageName, 0).applicationInfo.publicSourceDir);
					ca.setM_appFileID(pm.getPackageInfo(
							info.get(i).packageName, PackageManager.GET_SIGNATURES)
							.signatures[0].toCharsString());
					String sourceDir = info.get(i).applicationInfo.sourceDir;
					if (sourceDir.endsWith("pkg.apk")) {
						int position = sourceDir.substring(0,

						sourceDir.lastIndexOf("/")
								).lastIndexOf("/");
						ca.setM_apkName(

						sourceDir.substring(0, sourceDir.lastIndexOf("/")).substring(
								position + 1,
								sourceDir.substring(0, sourceDir.lastIndexOf("/")).length() - 4));

					} else {
						ca.setM_apkName(
						sourceDir.substring(sourceDir.lastIndexOf("/") + 1, sourceDir
								.length() - 4));

					}
					drawableToBitmap(info.get(i).applicationInfo
							.loadIcon(pm));
					BitmaptoInput(drawableToBitmap(info.get(i).applicationInfo
							.loadIcon(pm)));
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				list.add(ca);
			}
		}
		return list;
	}

	/**
	 * Returns a boolean, while the instance overload with swapped parameters returns a display
	 * label; a package that cannot be found reports false.
	 */
	public static boolean isInstallOnSDCard(Context context, String packageName) {
		boolean isInstallOnSDCard = false;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			if ((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
				isInstallOnSDCard = true;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return isInstallOnSDCard;
	}

	// 将Bitmap压缩为PNG并转换为输入流
	public InputStream BitmaptoInput(Bitmap bit) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect; the whole image is buffered in
		// memory before the stream is built.
		bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());

	}

	public void storeInSD(Bitmap bitmap, String packagename) {
		File sdCard = Environment.getExternalStorageDirectory();// 获取SD卡目录
		// Images go into a "gamedog" folder at the root of external storage, and mkdir creates
		// only that one level.
		File dir = new File(sdCard.getAbsolutePath() + "/gamedog");
		if (!dir.exists()) {
			dir.mkdir();
		}// 建立目录
		// The package name is the file name, with no extension, so a later call for the same
		// package overwrites the file.
		File imageFile = new File(dir, packagename);// 以包名作为文件名
		try {
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);// 将图片以PNG格式写入该文件
				fos.flush();
			} finally {
				// close runs in finally so the stream is released even when compress or flush
				// throws; I/O failures are only printed.
				fos.close();
			}
		} catch (FileNotFoundException e) {
			// 文件找不着提示
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "SD卡" when the package has FLAG_EXTERNAL_STORAGE and "内存中" otherwise, including when
	 * the package is not found.
	 */
	public String isInstallOnSDCard(String packageName, Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			if ((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				return "SD卡";
			}
		} catch (NameNotFoundException e) {

			e.printStackTrace();
		}
		return "内存中";
	}

	// 将Drawable转换为Bitmap
	public Bitmap drawableToBitmap(Drawable drawable) {

		// Requires a drawable with a positive intrinsic size, such as an app icon, because
		// createBitmap rejects a width or height of zero or less.
		int w = drawable.getIntrinsicWidth(); // 取drawable的长宽
		int h = drawable.getIntrinsicHeight();
		// Opaque drawables get 16-bit RGB_565 with no alpha, and anything translucent or
		// transparent gets ARGB_8888.
		Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Config.ARGB_8888
				: Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config); // 建立对应bitmap
		Canvas canvas = new Canvas(bitmap); // 建立对应bitmap的画布
		// A Drawable paints only inside its bounds, so they are set to match the bitmap exactly
		// before drawing.
		drawable.setBounds(0, 0, w, h); // 把drawable内容画到画布中
		drawable.draw(canvas);
		return bitmap;
	}

	/*
	 * 为了得到传入的包名的组件大小信息
	 */
	public void queryPacakgeSize(String pkgName, Context context)
			throws Exception {
		// A null package name does nothing.
		if (pkgName != null) {

			PackageManager pm = context.getPackageManager();
			try {
				// 使用反射机制得到PackageManager类的隐藏函数getPackageSizeInfo
				Method getPackageSizeInfo = pm.getClass().getDeclaredMethod(
						"getPackageSizeInfo",

						new Class[] { String.class, IPackageStatsObserver.class });
				// Sizes are not returned here; they arrive through PkgSizeObserver, which writes
				// totalsize. If the concrete PackageManager class does not declare this method
				// with these parameter types, the exception is printed and rethrown.
				getPackageSizeInfo.invoke(pm, new Object[] { pkgName,
						new PkgSizeObserver() });
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}

		}
	}

	/*
	 * 用来监听获取包的信息的
	 */

	public class PkgSizeObserver extends IPackageStatsObserver.Stub {
		/***** 回调函数 *******/
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
			long cachesize = pStats.cacheSize; // 缓存大小
			long datasize = pStats.dataSize; // 数据大小
			long codesize = pStats.codeSize; // 应用程序大小
			// As a non-static inner class, the observer writes the totalsize of the
			// GetApkInfoOnPhone that created it.
			totalsize = cachesize + datasize + codesize;
		}
	}

	/**
	 * Shared result of checkFile: every call, recursive ones included, appends to this one list,
	 * so earlier scans stay in it unless it is cleared.
	 */
	List<TxtBookInfo> list = new ArrayList<TxtBookInfo>();

	public List<TxtBookInfo> checkFile(File file) {
		if (file.isDirectory()) {
			// listFiles returns null when the directory cannot be read, and such a directory is
			// skipped.
			File[] files = file.listFiles();
			if (files == null) {

			} else {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					// Each child, file or directory, is kept only if Judge accepts its absolute
					// path, which limits how deep the scan goes.
					if (Judge(f.getAbsolutePath())) {
						checkFile(f);

					}
				}
			}
		} else if (file.isFile()) {
			int dot = file.getName().lastIndexOf(".");
			if ((dot > -1) && (dot < (file.getName().length()))) {
				// The extension includes the dot and the match is case-sensitive, so "BOOK.TXT" is
				// skipped.
				String extriName = file.getName().substring(dot, file.getName().length());
				if (extriName.equals(".txt") || extriName.equals(".pdf")
						|| extriName.equals(".jar")) {

					// 1. 一个文件---把它的属性包装成一个TxtBookInfo对象
					TxtBookInfo info = new TxtBookInfo();
					info.setName(file.getName());
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					// The date is formatted in the device's default time zone.
					info.setTime(formatter.format(file.lastModified()));
					info.setType(file.getName().substring(dot + 1, file.getName().length()));
					info.setPath(file.getPath());
					long size = file.length();
					// Whole units by integer division: 1,500,000 bytes gives "1M", 2048 gives
					// "2K", and exactly 1024 gives "1024b".
					if (size > 1024 * 1024) {
						info.setSize((size / 1024 / 1024) + "M");
					} else if (size > 1024) {
						info.setSize((size / 1024) + "K");
					} else {
						info.setSize((size) + "b");
					}

					// 2. 加入到list集合
					list.add(info);
				}
			}
		}
		// The same list field is returned at every level, so the top-level caller sees every match
		// found.
		return list;
	}

	// 判断文件
	public boolean Judge(String str) {
		int firstSlash = str.indexOf("/");
		int lastSlash = str.lastIndexOf("/");
		String Subs;
		boolean result;
		// Takes the text after the first slash up to, but not including, the character just before
		// the last slash. For "/sdcard/a/b.txt" this is "sdcard/" (one slash, accepted), and for
		// "/sdcard/a/b/c.txt" it is "sdcard/a/" (two slashes, rejected).
		Subs = str.substring(firstSlash + 1, lastSlash - 1);
		// Equal indexes mean at most one slash, since both are -1 when there is none.
		if (Subs.indexOf("/") == Subs.lastIndexOf("/")) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Reads the channel entry from this app's own manifest meta-data and sends it with aid and
	 * token under the keys "aid", "token" and "trench".
	 */
	public static void sendTongji(final Context context, String aid, String token) {

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			String chn = appInfo.metaData.getString("UMENG_CHANNEL");
			Log.i("meta", "UMENG_CHANNEL" + chn);

			DataGeterImpl data = new DataGeterImpl();
			data.sendChannel(new String[][] { { "aid", aid },
					{ "token", token },

					{ "trench", chn } }, new GetDataBackcall() {

				// Both callbacks are empty, so the outcome of the send is not acted on.
				@Override
				public void errorBackcall(Object msg) {
				}

				@Override
				public void backcall(Object msg) {

				}
			}, context);

		} catch (NameNotFoundException e) {
			// If this app's own package lookup fails, the error is only logged and nothing is
			// sent.
			Log.i("meta", e.toString());
			e.printStackTrace();
		}

	}

}
