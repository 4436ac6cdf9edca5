package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.rensavik.androidbox.common.PhoneUse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 存储空间、手机硬件信息与文件删除
 */
public class SdcardUnFull {

	/**
	 * SD 卡剩余空间是否大于 sizeMb（单位 M）
	 */
	public static boolean isAvaiableSpace(float sizeMb) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		return free > (long) (sizeMb * 1024 * 1024);
	}

	/**
	 * 删除文件
	 */
	public static void deleteImg(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 手机内存（/data）与 SD 卡的已用、总量，单位字节
	 */
	public static PhoneUse getSize(Context context) {
		PhoneUse use = new PhoneUse();
		StatFs rom = new StatFs(Environment.getDataDirectory().getPath());
		long romAll = rom.getBlockCountLong() * rom.getBlockSizeLong();
		long romFree = rom.getAvailableBlocksLong() * rom.getBlockSizeLong();
		use.setRomAll(romAll);
		use.setRomUse(romAll - romFree);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			StatFs sd = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long sdAll = sd.getBlockCountLong() * sd.getBlockSizeLong();
			long sdFree = sd.getAvailableBlocksLong() * sd.getBlockSizeLong();
			use.setSdAll(sdAll);
			use.setSdUse(sdAll - sdFree);
		}
		return use;
	}

	/**
	 * CPU 型号（/proc/cpuinfo 的 Hardware 或 Processor 行）
	 */
	public static String getCpuInfo() {
		String hardware = null;
		String processor = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				int i = line.indexOf(':');
				if (i < 0) {
					continue;
				}
				String key = line.substring(0, i).trim();
				String value = line.substring(i + 1).trim();
				if (hardware == null && key.equals("Hardware")) {
					hardware = value;
				} else if (processor == null
						&& (key.equals("Processor") || key.equals("model name"))) {
					processor = value;
				}
			}
			reader.close();
		} catch (IOException e) {
			LogUtil.error(e);
		}
		if (hardware != null) {
			return hardware;
		}
		return processor == null ? "" : processor;
	}

	/**
	 * 总内存（/proc/meminfo 的 MemTotal），如 "1.86G"
	 */
	public static String getTotalMemory() {
		long kb = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal")) {
					kb = Long.parseLong(line.replaceAll("[^0-9]", ""));
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			LogUtil.error(e);
		}
		return String.format("%.2fG", kb / 1024.0 / 1024.0);
	}

	/**
	 * 是否已 root（存在 su）
	 */
	public static boolean isRoot() {
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
