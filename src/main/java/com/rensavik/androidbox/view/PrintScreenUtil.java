/*
 * Root-shell helpers for capturing the screen and checking storage. printScreen starts a su
 * process and keeps it, with a RootShell, in the static fields. It then passes a screencap command
 * that writes a time-stamped PNG into the app's files directory. The other methods test root
 * access and the external storage state and free space, and build or create the screenshot
 * directories.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.rensavik.androidbox.common.RootShell;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * screen shot function...
 * 
 */
public class PrintScreenUtil {
	private static final String FLODER_NAME = "screenshot";
	private static final String SD_SCREENSHOT_FOLDER = "/screenshot2";
    /**
     * Set by each printScreen call and shared through these static fields; isRootPermission uses
     * its own local process instead.
     */
    public static Process process;
    public static RootShell shell;
	// return is root permission
    public static boolean isRootPermission(final String pkgCodePath) {
        Process process = null;
        DataOutputStream os = null;
        // Root access counts as granted only when su accepts the chmod and exits with status 0; a
        // failed exec or an interrupted wait falls into the catch and yields false.
        try {
            String cmd = "chmod 777 " + pkgCodePath;
            process = Runtime.getRuntime().exec("su"); // 切换到root帐号
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            if (process.waitFor() != 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Any exception during cleanup is ignored, so the result decided above stands.
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }
	public static void printScreen(Context context) {
		shell = new RootShell();
        try {
			// If su cannot be started, nothing is captured and no toast is shown.
			process=Runtime.getRuntime().exec("su ");
		} catch (IOException io) {
			io.printStackTrace();
			return;
		}
        /* print to file */
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      // The stamp is 14 digits, from year down to second, so two captures in the same second get
      // the same file name.
      String timeStamp=format.format(new Date());
      // The file goes to the path from getAppFilesPath, which already ends in a slash, giving
      // ".../files/phoneassist_<stamp>.png".
      String command="screencap -p "+getAppFilesPath()+"phoneassist_"+timeStamp+".png";
      String[] commands = { command };
      shell.invokeShellCmd(process, commands);
     Toast.makeText(context, "截屏图片已保存至/screenshot/目录下",
				Toast.LENGTH_SHORT).show();
	}

	public static boolean isExistSD() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isSDFreeSize() {
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		// Free bytes are cut to whole kilobytes before the test, so this is true once at least 1
		// KB is free: 3 blocks of 4096 bytes give 12288 / 1024 = 12, and 12 * 20 = 240 > 0.
		return (freeBlocks * blockSize / 1024) * 20 > 0;
	}

	private static void createFloder() {
		File file = Environment.getExternalStorageDirectory(); 
		if(!file.exists()){
			file.mkdirs();
		}
	    // SD_SCREENSHOT_FOLDER starts with a slash, so appending it to the storage path yields
	    // ".../screenshot2".
	    File destDir = new File(file +PrintScreenUtil.SD_SCREENSHOT_FOLDER);  
	    if (!destDir.exists()) {  
	    	destDir.mkdirs();  
	    }
	} 
	/**
	 * Creates the app files directory if it is missing and returns it as a File.
	 */
	public static File createExtFloder() {
		File file =new File(getAppFilesPath()); 
		if(!file.exists()){
			file.mkdirs();
		}
	    File destDir = new File(getAppFilesPath());  
	    if (!destDir.exists()) {  
	    	destDir.mkdirs();  
	    }
	    return destDir;
	} 
	public static String getSDCardPath() { 
		   // Same location that createFloder builds from SD_SCREENSHOT_FOLDER.
		   return   Environment.getExternalStorageDirectory().toString() + "/screenshot2";
	}
	public static String getAppFilesPath() { 
		   return  "/data/data/com.rensavik.androidbox/files/";
	}
}
