/*
 * Deletes a downloaded APK once the system reports that its package was added. ApkUtil.appFile
 * fills the shared installAPK list before it launches the installer. This receiver matches the
 * broadcast's data string against the keys in that list, deletes the file of the first match, and
 * drops that entry.
 */
package com.rensavik.androidbox.gametools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rensavik.androidbox.downmanager.DownloadMessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ApkInstallReceiver extends BroadcastReceiver {
    /**
     * Each map holds one entry: the key "package:" plus the package name, and the value the APK's
     * absolute path.
     */
    public static ArrayList<HashMap<String,String>> installAPK = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver acts only on package-added broadcasts, only when something is registered,
        // and only when the "delete_data" preference is non-empty.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !installAPK.isEmpty() && !DownloadMessionManager.sp.getString("delete_data","").equals("")){
            LogUtil.debug("捕获包添加事件：" + intent.getDataString());
            for (int i = 0; i < installAPK.size(); i++) {
                if (installAPK.get(i).containsKey(intent.getDataString())){
                    File file = new File(installAPK.get(i).get(intent.getDataString()));
                    // If the file is already gone, its entry stays in the list.
                    if (file.exists()){
                        LogUtil.debug("删除APK");
                        file.delete();
                        // Removing by index inside the loop is fine here because the break ends
                        // the loop at once.
                        installAPK.remove(i);
                        break;
                    }
                }
            }
        }
    }
}
