package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.fragment.SoftwareDownloadManage;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.io.File;

/**
 * 安装包工具：普通安装、root 静默安装，以及下载状态界面的刷新
 */
public class PackageUtils {
	private static final MessageHandler messageHandler = new MessageHandler(Looper.getMainLooper());

	/**
	 * 调用系统安装器安装
	 */
	public static void installNormal(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 通过 root 执行 pm install -r 静默安装；失败时恢复为已下载状态并改用系统安装器。
	 * 在工作线程调用。安装中的记录状态为 3，已下载为 1。
	 */
	public static void installSilent(Context context, String filePath, String packageName,
			AppData appData, ArrayAdapter<AppListItemData> adapter, Object extra) {
		DownFileDao dao = DownFileDao.getInstance(context);
		dao.updateDownLoadinstalledState(packageName);
		if (appData != null) {
			appData.setState(3);
		}
		notifyAdapter(adapter);

		String[] cmds = { "export LD_LIBRARY_PATH=/vendor/lib:/system/lib",
				"pm install -r '" + filePath.replace("'", "'\\''") + "'" };
		ShellUtils.CommandResult result = ShellUtils.execCommand(cmds, true);
		if (result.result == 0 && result.successMsg != null
				&& result.successMsg.contains("Success")) {
			// 安装成功后由 BootReceiver 收到 PACKAGE_ADDED 更新记录
			LogUtil.debug("静默安装成功 " + packageName);
			return;
		}
		LogUtil.debug("静默安装失败 " + packageName + " " + result.errorMsg);
		dao.updateDownLoadinstState(packageName);
		if (appData != null) {
			appData.setState(1);
		}
		notifyAdapter(adapter);
		installNormal(context, filePath);
	}

	/**
	 * 本应用是否为系统应用
	 */
	public static boolean isSystemApplication(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * 下载状态改变：通知详情页同步按钮状态，并刷新下载管理列表（主线程调用）
	 */
	public static void refush(Context context) {
		context.sendBroadcast(new Intent("com.gamedog.mainapp").putExtra("flush", "1"));
		refushDownling(context);
	}

	/**
	 * 刷新下载管理页的正在下载/已下载列表（主线程调用）
	 */
	public static void refushDownling(Context context) {
		SoftwareDownloadManage software = SoftwareDownloadManage.software;
		if (software != null && software.getActivity() != null) {
			software.startRefresh();
		}
	}

	private static void notifyAdapter(final ArrayAdapter<AppListItemData> adapter) {
		if (adapter == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {
			@Override
			public void exec() {
				adapter.notifyDataSetChanged();
			}
		};
		messageHandler.sendMessage(msg);
	}
}
