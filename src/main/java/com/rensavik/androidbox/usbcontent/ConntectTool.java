/*
 * Converts device, app and image data into length-prefixed GBK frames written to a
 * DataOutputStream, and installs APKs received from a stream. Each frame is a ten-character,
 * zero-padded decimal byte count built by getStringLeng, followed by GBK-encoded JSON produced
 * with the caller's Gson. jodge writes a fixed frame that stands for an empty result. getappinfo
 * and getPic can follow their frame with raw image bytes whose count is carried inside the JSON.
 * file_put_contents copies a known number of bytes to a file, then installs it through a root
 * shell via excuteSuCMD or through ApkUtil.
 */
package com.rensavik.androidbox.usbcontent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.rensavik.androidbox.CaptureActivity;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.CApk;
import com.rensavik.androidbox.common.ImageInfo;
import com.rensavik.androidbox.common.PCmodel;
import com.rensavik.androidbox.common.PhoneUse;
import com.rensavik.androidbox.common.UpdataListPc;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.ControlManagerUtil;
import com.rensavik.androidbox.gametools.ImageZoom;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.SdcardUnFull;
import com.rensavik.androidbox.gametools.ShellUtils;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.rensavik.androidbox.wificontent.wifiService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; apart from the cmd_install constant, the state they read lives in other
 * classes, such as the battery levels and CaptureActivity.fileSocket.
 */
public class ConntectTool {

    /**
     * Writes exactly one frame describing the device; NameNotFoundException from reading this
     * app's own version propagates to the caller, while an encoding failure is only printed.
     */
    public static void getPhoneInfo(Context context, DataOutputStream out, Gson gson) throws IOException, PackageManager.NameNotFoundException {
        //获取手机信息
        PhoneUse use = SdcardUnFull.getSize(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        use.setImei(imei);
        use.setModel(Build.MODEL);
        use.setSystem_version(Build.VERSION.RELEASE);
        use.setCpu(SdcardUnFull.getCpuInfo());
        use.setHelp_version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        use.setMarket_version("0.0.0");
        use.setRam(SdcardUnFull.getTotalMemory());
        // The battery source depends on whether CaptureActivity.fileSocket is set: when it is null
        // the level comes from androidService, otherwise from wifiService.
        if (CaptureActivity.fileSocket == null) {
            use.setBattery(androidService.level + "%");
        } else {
            use.setBattery(wifiService.level + "%");
        }
        if (SdcardUnFull.isRoot()) {
            use.setRoot("已ROOT");
        } else {
            use.setRoot("没有ROOT");
        }
        String useContent = gson.toJson(use);
        try {
            // The length counts GBK bytes rather than characters because the frame is written in
            // GBK; a 120-byte JSON body gives the header "0000000120".
            String useSum = "" + useContent.getBytes("GBK").length;//得到内容的总字节数
            String leng = getStringLeng(useSum);

            out.write((leng + useContent).getBytes("GBK"));
            out.flush();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes nothing directly: the frame is sent from the backcall that dataGeter invokes once it
     * has the update list, on whatever thread it uses.
     */
    public static void getUpdateInfo(final Context context, final DataOutputStream out,final Gson  gson,final DataGeterImpl dataGeter) {
        List<PackageInfo> installAppList = PackageTool.getInstalledNonSysAppList(context);
        Map<String, PackageInfo> installAppsMap = new HashMap<String, PackageInfo>();
        for (PackageInfo packageInfo:installAppList){
            installAppsMap.put(packageInfo.packageName,packageInfo);
        }

        dataGeter.getUpdateApps(installAppList, new GetDataBackcall() {
            @Override
            public void errorBackcall(Object option) {

            }

            @Override
            public void backcall(Object option) {

                List<AppListItemData> update_list = (List<AppListItemData>) option;
                List<UpdataListPc> pclist = new ArrayList<>();
                // An empty update list sends the jodge frame instead of an empty JSON array.
                if (update_list.size() == 0) {
                    jodge(out);
                } else {
                    for (int i = 0; i < update_list.size(); i++) {
                        PackageManager pm = context.getPackageManager();
                        try {
                            UpdataListPc up = new UpdataListPc();
                            String token = update_list.get(i).getToken();
                            String id = update_list.get(i).getId() + "";
                            // Reads the installed version from PackageManager; if the package is
                            // no longer installed, the exception is caught below and only that
                            // entry is dropped, while the rest are still sent.
                            String installedVersion = pm.getPackageInfo(update_list.get(i).getPackageName(), 0).versionName;
                            String latestVersion = update_list.get(i).getVersion();
                            String size = update_list.get(i).getSize() + "M";
                            String name = update_list.get(i).getShortName();
                            String packagename = update_list.get(i).getPackageName();
                            String imageUrl = update_list.get(i).getImageUrl();
                            String icon = update_list.get(i).getPackageName() + ".png";
                            // The update URL is built from the item's id and token through
                            // getDownString.
                            String url = getDownString(update_list.get(i).getId() + "", update_list.get(i).getToken());
                            up.setName(name);
                            up.setSize(size);
                            up.setUpdateURL(url);
                            up.setVersion1(installedVersion);
                            up.setVersion2(latestVersion);
                            up.setIconPath(icon);
                            up.setImageUrl(imageUrl);
                            up.setPackagename(packagename);
                            up.setToken(token);
                            up.setId(id);
                            pclist.add(up);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // All collected entries go out together as one JSON array in a single frame.
                    String JsonString = gson.toJson(pclist);
                    try {
                        String strLeng = getStringLeng(new String("" + JsonString.getBytes("GBK").length));
                        String content = strLeng + JsonString;
                        out.write(content.getBytes("GBK"));
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        },context);
    }

    /**
     * Sends one frame per APK, each followed by that app's PNG icon bytes; errors in one entry
     * skip it and the loop moves on to the next.
     */
    public static void getappinfo(Context context, List<CApk> apks, Gson gson, DataOutputStream out) {
        for (int i = 0; i < apks.size(); i++) {
            PackageManager pm = context.getPackageManager();
            DataInputStream iconStream = null;
            try {
                String iconDir;
                // Icons are cached under the external directory when storage is mounted, and
                // otherwise under the app's private files directory; the cache file is named after
                // the package.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    iconDir = "/sdcard/gdicon/";
                } else {
                    iconDir = context.getFilesDir().getAbsolutePath()+"/";
                }


                File f_icon = new File(iconDir + apks.get(i).getM_PkgName() + ".png");
                if (f_icon.exists()) {
                    // A cached icon is streamed as is; otherwise the icon is loaded from
                    // PackageManager, saved through ControlManagerUtil.savebitmap, decoded back
                    // from the cache path and turned into a stream.
                    iconStream = new DataInputStream(new FileInputStream(new File(iconDir + apks.get(i).getM_PkgName() + ".png")));
                } else {
                    Drawable icon = pm.getPackageInfo(apks.get(i).getM_PkgName(), 0).applicationInfo.loadIcon(pm);
                    Bitmap bitmap = ControlManagerUtil.drawableToBitmap(icon);
                    ControlManagerUtil.savebitmap(context, bitmap, apks.get(i).getM_PkgName());
                    Bitmap savedIcon = BitmapFactory.decodeFile(iconDir + apks.get(i).getM_PkgName() + ".png");
                    InputStream bitinput = ControlManagerUtil.BitmaptoInput(savedIcon);
                    iconStream = new DataInputStream(bitinput);

                }
                // available() is taken as the icon length and sent in the leng field, so the
                // receiver knows how many raw bytes follow the JSON; a 3500-byte icon gives leng
                // "3500" and then 3500 bytes after the frame.
                int size = iconStream.available();
                PCmodel moedl = new PCmodel();

                moedl.setVersion(apks.get(i).getM_Version());
                moedl.setPackagename(apks.get(i).getM_PkgName());
                moedl.setIconname(apks.get(i).getM_apkName() + ".png");
                moedl.setLeng(size + "");
                moedl.setApksize(apks.get(i).getM_FileSize());
                apks.get(i).getM_softName().getBytes();
                moedl.setAppname(apks.get(i).getM_softName().trim());
                // num counts down so the receiver can tell how many entries remain: with three
                // APKs the values are 3, 2 and 1.
                moedl.setNum(apks.size() - i);

                if (ControlManagerUtil.isInstallOnSDCard(context, apks.get(i).getM_PkgName())) {
                    moedl.setLocation("SD卡");
                } else {
                    moedl.setLocation("内存");
                }
                String title = gson.toJson(moedl);

                String josnheadsize = "" + title.getBytes("GBK").length;//得到信息总字节数


                String jsonleng = getStringLeng(josnheadsize);


                String content = jsonleng + title;//头部信息+内容
                byte[] data = new byte[size];
                // The JSON frame is written before the icon bytes; both go out before the single
                // flush.
                iconStream.read(data);
                out.write(content.getBytes("GBK"));
                out.write(data);
                out.flush();
                iconStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally covers the exception path; on success the stream has already
                // been closed once.
                if (iconStream != null) {
                    try {
                        iconStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends the one image selected by the command, as a 150x150 thumbnail; any exception is
     * swallowed and then nothing is written.
     */
    public static void getPic(List<ImageInfo> images, boolean withImageData, java.io.DataOutputStream out, String command, com.google.gson.Gson gson) {
        try{
            if(images.size()==0){
                jodge(out);
            }else {

                // Characters 15 to 19 of command hold a 1-based index; if they read "00003",
                // position is 3 and images.get(2) is used.
                String positionText = command.substring(15, 20);
                int position = Integer.valueOf(positionText);
                Bitmap bit = BitmapFactory.decodeFile(images.get(position - 1).getUrl());
                InputStream bitinput = ControlManagerUtil.BitmaptoInput(ImageZoom.extractThumbnail(bit, 150, 150));
                DataInputStream thumbStream = new DataInputStream(bitinput);
                // If the thumbnail stream is empty, no frame is written at all.
                if (thumbStream.available() > 0) {
                    int size = thumbStream.available();
                    ImageInfo image = images.get(position - 1);
                    // leng holds the count of images from this one to the end: with 10 images and
                    // position 3 it is 8.
                    image.setLeng(images.size() - position + 1);
                    image.setPicsize(thumbStream.available() + "");
                    String title = gson.toJson(image);
                    String jsonleng = getStringLeng(title.getBytes("GBK").length + "");
                    byte[] data = new byte[size];
                    thumbStream.read(data);
                    String content = jsonleng + title;//头部信息+内容
                    out.write(content.getBytes("GBK"));
                    // When withImageData is false, only the JSON frame goes out, although picsize
                    // still gives the thumbnail length.
                    if (withImageData) {
                        out.write(data);
                    }
                    out.flush();
                    thumbStream.close();//最后记得关闭!!!
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Left-pads with '0' to ten characters, so "57" becomes "0000000057" and "" becomes
     * "0000000000"; a string of ten or more characters is returned unchanged.
     */
    public static String getStringLeng(String str) {
        while (str.length() < 10) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Writes the fixed empty-result frame; the text is ASCII, so the default-charset byte count
     * matches GBK, giving the header "0000000014" for the 14-byte body.
     */
    public static void jodge(DataOutputStream out) {
        String emity = "{\"emity\":\"ok\"}";
        String leng = (emity.getBytes().length) + "";
        String head = getStringLeng(leng);
        try {
            out.write((head + emity).getBytes("GBK"));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id and token are concatenated into the query string as given, with no URL encoding.
     */
    public static String getDownString(String id, String token) {
        String baseUrl = "http://marketapi.appmarket.example/index.php?m=index&a=";
        String downloadQuery = "download&aid=";
        return baseUrl + downloadQuery + id + "&token=" + token;
    }

    /**
     * The -r flag makes pm reinstall over an existing package of the same name.
     */
    private static String cmd_install = "pm install -r ";

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one word; a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
    /**
     * Creates the file if needed, copies up to size bytes from is into it, then installs it; the
     * File is returned whether or not the copy or install succeeded.
     */
    public static File file_put_contents(String file_name, InputStream is,Context context,long size) {
        File file = new File(file_name);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            long file_length = size;
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int read_length = 1024;
                int length = 0;
                int count = 0;
                // read_length shrinks near the end so no bytes beyond size are consumed from the
                // stream; with size 2500 the reads are 1024, 1024 and then 452, and count reaching
                // 2500 ends the loop.
                while ((length = is.read(buffer, 0, read_length)) > 0) {
                    count = count + length;
                    if (file_length - count < read_length) {
                        read_length = (int) (file_length - count);
                    }
                    Log.i("hahaha", buffer.length+"长度");
                    os.write(buffer, 0, length);
                    if (file_length == count) {
                        break;
                    }
                }
                Log.d("difitest", buffer.length + "结束");
                os.flush();

                // System apps and rooted devices install silently through su and pm; otherwise the
                // path is handed to ApkUtil.appFile.
                if(PackageUtils.isSystemApplication(context)||ShellUtils.checkRootPermission()){
                    excuteSuCMD(cmd_install+shellQuote(file.toString()));
                }else{
                    ApkUtil.appFile(file.toString());
                }
            } catch (Exception e) {
                Log.i("wifitest",e.toString());
                e.printStackTrace();
            } finally {
                try {
                    os.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return file;
        }

    public static void installApk(File apkfile, Context context) {
        if (!apkfile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        context.startActivity(intent);

    }

    /**
     * 执行一条linux指令, <br>
     * 请在其他线程中进行
     * @param cmd
     * @return 执行cmd后的返回状态
     */
    public static int excuteSuCMD(String cmd) {
        // Stays -1 when starting su or waiting for it fails, so callers can tell that case apart
        // from a real exit code.
        int exitValue = -1;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream dos = new DataOutputStream(process.getOutputStream());
            // The library path is exported inside the su shell before the command runs.
            dos.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n");
            dos.writeBytes(cmd + "\n");
            dos.flush();
            // The exit line ends the su shell; without it the shell would keep waiting for input
            // and waitFor would block.
            dos.writeBytes("exit\n");
            dos.flush();
            process.waitFor();
            exitValue = process.exitValue();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // destroy runs even after a normal exit, so the su process is released on every
                // path.
                process.destroy();
            }
        }
        return exitValue;
    }

}
