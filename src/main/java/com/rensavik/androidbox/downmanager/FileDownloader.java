/*
 * Downloads one file of a size known in advance by splitting it into equal blocks, one per
 * DownloadThread, and resumes from per-thread progress that FileService stores under publicurl.
 * The constructor chooses the save file, loads or resets that progress record and computes the
 * block size, so it must run before download(). download() blocks its caller: it starts the
 * threads whose block is unfinished, then polls them in a loop, restarting failed ones, until all
 * finish, a stop flag is set or an abort condition returns early. The stop and cancel methods set
 * the flags that end both the threads and that loop. The synchronized progress methods can take
 * concurrent callers.
 */
package com.rensavik.androidbox.downmanager;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.gametools.DownloadListener;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.ThreadiD;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载器
 */
public class FileDownloader {
    /* 下载器 */
    // 已下载文件长度
    public long downloadSize = 0;
    // 获取连接次数
    private int connectCount = 0;
    // 原始文件长度
    public long predownloadSize = 0;
    /**
     * Total length, taken from the first idelist entry rather than from the server; the
     * constructor aborts if it is not positive.
     */
    private long fileSize = 0;
    // 缓存各线程下载的长度
    private final Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
    // 每条线程下载的大小
    private long block;
    // 文件名
    private String filename;
    // 处理下载线程类

    public DownloadThread[] threads;
    // 下载线程信息列表
    private List<ThreadiD> idelist;
    // 存放下载的文件
    private File saveFile;
    private Context context;
    public static final String TAG = "FileDownloader";
    private AppListItemData appListItemData;
    private DownMissonData downMissonData;

    // 辅助下载类
    private FileService fileService;
    /**
     * Shared by every instance and bound to the main looper, so messages handled by it run on the
     * UI thread.
     */
    private static MessageHandler messageHandler = new MessageHandler(
            Looper.getMainLooper());

    // 下载停止标识
    private volatile boolean stop = false;
    /**
     * Polling flag in download(): set to true at the start of each pass and cleared again by any
     * started thread that is still running.
     */
    private boolean finish = false;
    /**
     * Set by every failure path in the constructor; download() then returns 0 at once without
     * starting any thread.
     */
    private boolean netError = false;
    DownloadListener downloadListener;
    // 外网
    public boolean outwebsite = false;

    /**
     * Key of the stored progress record in FileService, kept apart from the real URL so a record
     * stays tied to this address even when the actual download location differs.
     */
    public String publicurl;

    /**
     * Leaves every field at its default; threads, listener and save file are only set up by the
     * other constructor.
     */
    public FileDownloader() {
    }

    /**
     * 下载器
     *
     * @param publicDownloadUrl 下载记录使用的地址
     * @param realDownloadUrl   实际下载路径
     * @param fileSaveDir       文件保存目录
     * @param threadNum         下载线程数
     */
    public FileDownloader(Context context, final String publicDownloadUrl,
                          final String realDownloadUrl, File fileSaveDir, int threadNum,
                          DownloadListener downloadListener, AppListItemData appListItemData,
                          List<ThreadiD> idelist, DownMissonData downMissonData,
                          boolean outwebsite) {
        this.appListItemData = appListItemData;
        this.downMissonData = downMissonData;
        this.downloadListener = downloadListener;
        this.idelist = idelist;
        publicurl = publicDownloadUrl;
        realDodnloadUrl = realDownloadUrl;
        this.outwebsite = outwebsite;
        try {
            this.context = context;
            fileService = new FileService(this.context);
            Log.e("testUrl", realDownloadUrl);
            // 实例化URL对象，检查地址格式
            new URL(realDownloadUrl);
            Log.e("ccccc", realDownloadUrl);
            if (!fileSaveDir.exists())
                fileSaveDir.mkdirs();
            // 创建保存目录
            threads = new DownloadThread[threadNum];
            // 获取下载文件的总大小
            LogUtil.debug("completed download url：" + realDownloadUrl);
            // An empty idelist makes this get throw, which is handled by the general Exception
            // branch below as a download error with netError set.
            fileSize = idelist.get(0).getSize();
            Log.e("sizeBig大小：---->", fileSize + "<----");
            // A zero or negative size is thrown as a RuntimeException and handled by the general
            // Exception branch below.
            if (fileSize <= 0)
                throw new RuntimeException("Unkown file size ");
            // 获取文件名

            filename = getFileName();
            // 把数据存入路径+文件名
            File rfile = new File(fileSaveDir + "/gamedog" + "");
            // The gamedog subdirectory is created here because the external-storage branches below
            // place the file inside it.
            if (!rfile.exists()) {
                rfile.mkdir();
            }
            // A name ending in .apk with no colon is used as is, otherwise appId +
            // "phoneassist.apk" is used: ".../game.apk" keeps "game.apk", while ".../get?id=5"
            // gets the built name. Without external storage, a usable name goes to the internal
            // files dir but a built name still goes under fileSaveDir/gamedog.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                if (filename.endsWith(".apk") && !filename.contains(":")) {
                    saveFile = new File(fileSaveDir + "/gamedog/", filename);
                } else {
                    filename = downMissonData.getAppId() + "phoneassist" + ".apk";
                    saveFile = new File(fileSaveDir + "/gamedog/", filename);
                }
            } else {
                if (filename.endsWith(".apk") && !filename.contains(":")) {
                    saveFile = new File(context.getFilesDir(), filename);
                } else {
                    filename = downMissonData.getAppId() + "phoneassist" + ".apk";
                    saveFile = new File(fileSaveDir + "/gamedog/", filename);
                }
            }
            // The listener learns the final path before any byte is fetched.
            downloadListener.starDownload(saveFile.getPath());
            // 本地访问文件
            Map<Integer, Long> logdata = fileService.getData(publicurl);
            // 查询文件中已保存的下载记录

            if (saveFile.exists() && logdata.size() == 0) {
                // A file on disk with no progress record is emptied, so resumed offsets are never
                // applied to bytes of unknown origin.
                saveFile.delete();
                saveFile.createNewFile();
            } else if (!saveFile.exists()) {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    saveFile.createNewFile();
                } else {
                    saveFile.createNewFile();
                    // With MODE_PRIVATE, openFileOutput creates or truncates the file of this name
                    // in the internal files directory.
                    context.openFileOutput(filename, Context.MODE_PRIVATE).close();
                }
                // Any record is dropped when the file is missing, since its offsets would refer to
                // bytes no longer on disk.
                logdata.clear();
            }
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // 无外部存储时修改文件权限
                saveFile.setReadable(true, false);
            }
            // 下载记录
            if (logdata.size() > 0) {
                for (Map.Entry<Integer, Long> entry : logdata.entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }

            }
            // A record is kept only if it has exactly one entry per thread, keyed 1 to n;
            // downloadSize becomes their sum, e.g. {1:100, 2:50, 3:0} gives 150. Any other record
            // is deleted and every thread restarts at 0.
            if (this.data.size() == this.threads.length) {
                for (int i = 0; i < this.threads.length; i++) {
                    downloadSize += this.data.get(i + 1);
                }
                LogUtil.debug("已经下载的长度" + downloadSize + " [url:"
                        + realDownloadUrl + "]", true);

            } else {
                this.fileService.delete(publicurl);
                this.data.clear();
                for (int i = 0; i < this.threads.length; i++) {
                    this.data.put(i + 1, 0l);
                }

            }
            // 计算每条线程下载大小
            this.block = (fileSize % this.threads.length) == 0 ? fileSize
                    / this.threads.length : fileSize / this.threads.length + 1;
            // The block above is the ceiling of fileSize / thread count: 10 bytes on 3 threads
            // gives 4, so three blocks of 4 cover at least the 10 bytes.
            LogUtil.error("文件大小：" + fileSize);
        } catch (IOException e) {
            LogUtil.debug("e.getMessage():" + e.getMessage());
            // Only the exact message "Permission denied" is reported as storage being unavailable;
            // a null or any other message is reported as an SD card or network problem.
            if (e.getMessage() == null || !e.getMessage().equals("Permission denied")) {
                LogUtil.error("下载异常 [downloadUrl:" + realDownloadUrl + "]\n网路不稳定\n" + e);
                netError = true;
                if (context != null) {
                    MobclickAgent.onEvent(context, "phoneassist0012");
                }
                downloadListener.onError("IO异常，请检查SD卡和网络是否正常", false);
            } else {
                LogUtil.error("内存卡不可用，请检查\n" + e);
                netError = true;
                downloadListener.onError("内存卡不可用，请选择USB连接", false);
            }

        } catch (Exception e) {
            netError = true;
            // An exception with the exact message "server no response" gets its own analytics
            // event and prompt; every other exception gets the generic network message.
            if(e.getMessage()!=null && e.getMessage().equals("server no response")) {
                LogUtil.error("服务无响应 [downloadUrl:" + realDownloadUrl + "]\n"
                        + e.getMessage());

                if (context != null) {
                    MobclickAgent.onEvent(context, "phoneassist0011");
                }
                downloadListener.onError("服务无响应，请重试", false);
            }else{
                LogUtil.error("下载异常\n"+e.getMessage());
                downloadListener.onError("下载异常，请检查网络连接", false);
            }

        }
    }

    /**
     * 获取线程数
     */
    public int getThreadSize() {
        return threads.length;
    }

    /**
     * Lets callers tell whether construction failed, in which case download() will return 0.
     */
    public boolean isNetError() {
        return netError;
    }

    /**
     * 获取文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 累计已下载大小
     *
     * @param size 本次下载的长度
     */
    protected synchronized void appendDownloadSize(long size) {
        // Synchronized because += on a long is not atomic, and concurrent callers would otherwise
        // lose updates.
        downloadSize += size;
    }

    /**
     * 更新指定线程最后下载的位置
     *
     * @param threadId 线程id
     * @param pos      最后下载的位置
     */
    protected synchronized void update(int threadId, long pos) {
        // Every call rewrites the whole map under publicurl, so after an interruption each thread
        // resumes from its last reported value; synchronized keeps the map and its stored copy in
        // step.
        this.data.put(threadId, pos);
        this.fileService.update(publicurl, this.data);
    }

    /**
     * Set by the constructor; getFileName and every thread URL in download() are built from it.
     */
    public String realDodnloadUrl;

    /**
     * 获取文件名
     */
    private String getFileName() {
        String filename = realDodnloadUrl.substring(realDodnloadUrl
                .lastIndexOf('/') + 1);
        LogUtil.debug("文件名为：" + filename);
        return filename;
    }

    /**
     * Static, so it is shared by every downloader; download() stores the current total into it per
     * instance.
     */
    public static long lastDownSize = 0;

    /**
     * 开始下载文件
     */
    public long download() {
        // The listener is told the download is running even when the check just below returns 0.
        downloadListener.onDownloading(null);

        // 线程请求次数
        connectCount = 0; // 统计连接次数
        // A constructor failure leaves the downloader unusable, and a stop that came before this
        // call has ended the task; either way 0 is returned without starting any thread.
        if (netError || stop)
            return 0;
        try {
            // One entry per thread, all on the download URL.
            URL urls[] = new URL[this.threads.length];

            // The array is sized by thread count but filled per idelist entry, every slot with the
            // same real URL.
            for (int i = 0; i < idelist.size(); i++) {
                URL url = new URL(realDodnloadUrl);
                try {
                    urls[i] = url;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Sets the first slot to the real URL even if idelist is empty.
            if (outwebsite) {
                urls[0] = new URL(realDodnloadUrl);
            }
            LogUtil.error("url" + urls + "--" + downloadSize + "---"
                    + fileSize + "thread:" + threads.length);
            // If the resumed record already sums to fileSize, no thread starts and completion is
            // reported directly.
            if (this.downloadSize < this.fileSize) {
                // 断点续传，只启动未下载完的线程
                for (int i = 0; i < threads.length; i++) {
                    // Per-thread progress within its block; a thread starts only while this is
                    // below block, so finished blocks are not fetched again.
                    long downLength = data.get(i + 1);

                    Log.e("test", "下载线程中---" + publicurl + data + "this.data.get(i + 1)" + data.get(i + 1));
                    if (downLength < block) {
                        this.threads[i] = new DownloadThread(context, this, urls,
                                this.saveFile, this.block, this.data.get(i + 1),
                                i + 1, 0, appListItemData.getId(), appListItemData);
                        // 多线程执行
                        this.threads[i].setPriority(Thread.NORM_PRIORITY);
                        // Only the thread for the final block is flagged, and re-flagged on every
                        // restart below.
                        if (i == (threads.length - 1)) {
                            this.threads[i].bLastThread = true;
                        }
                        this.threads[i].start();
                    }
                }


                // Stores the record before polling, so a record exists even if no thread reports
                // progress.
                fileService.save(publicurl, data);

                this.lastDownSize = this.downloadSize;
                LogUtil.error("下载线程“" + publicurl + data);
                int j = 0;
                // No pause between passes; each pass inspects every slot, and slots never started
                // stay null and are skipped.
                while (!this.finish) {
                    this.finish = true;
                    j++;
                    // 查看下载线程是否完成
                    for (int i = 0; i < threads.length; i++) {
                        Log.i("e", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + threads[i] + "--isfinish--" + (threads[i] != null && !threads[i].isFinish()));
                        if (threads[i] != null && !threads[i].isFinish()) {
                            this.finish = false;
                            if (threads[i] != null) {
                                // A full card on any thread stops every thread and ends the
                                // download with 0.
                                if (threads[i].ioSpaceError) {
                                    stopDownload();
                                    downloadListener.onError(
                                            "下载停止，当前内存卡已满", true);
                                    Log.i("e", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~io~" + threads[i].ioSpaceError);
                                    return 0;
                                }
                                // A network failure is retried while the connection count is at
                                // most 50: a new thread resumes from the stored progress with the
                                // count plus one, so a thread failing at count 50 is replaced by
                                // one at 51, and its next failure gives up.
                                if (threads[i].netErroe && threads[i].getConnNum() <= 50) {
                                    Log.e("e", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~net~" + threads[i].netErroe);
                                    this.threads[i] = new DownloadThread(context, this,
                                            urls, this.saveFile, this.block,
                                            this.data.get(i + 1), i + 1,
                                            (threads[i] == null ? 0
                                                    : threads[i]
                                                    .getConnNum() + 1), appListItemData.getId(),
                                            appListItemData);
                                    // 重新下载
                                    this.threads[i].setPriority(Thread.NORM_PRIORITY);
                                    if (i == (threads.length - 1)) {
                                        this.threads[i].bLastThread = true;
                                    }
                                    this.threads[i].start();
                                    LogUtil.error("线程" + threads[i]
                                            + "下载失败，重启(neterroe)....");
                                } else if (threads[i].getConnNum() > 50) {
                                    // 重连次数超过50次即判断当前服务器挂了
                                    LogUtil.error("下载线程“" + threads[i].getName()
                                            + "”" + "重连超过50次 "
                                            + "已放弃连接 [downloadUrl:"
                                            + realDodnloadUrl + "]");
                                    // Over 50 connections the download is stopped and 0 returned;
                                    // a network error is reported as a server timeout, anything
                                    // else as a network state problem.
                                    if (threads[i].netErroe) {
                                        if (context != null) {
                                            MobclickAgent
                                                    .onEvent(
                                                            context,
                                                            "phoneassist009");
                                        }
                                        stopDownload();

                                        // 服务器超时
                                        downloadListener.onError("服务器超时，暂停下载", true);
                                    } else {
                                        if (context != null) {
                                            MobclickAgent
                                                    .onEvent(
                                                            context,
                                                            "phoneassist0010");
                                        }
                                        stopDownload();
                                        downloadListener.onError(
                                                "下载停止，请检查当前网络状态", true);
                                    }

                                    return 0;
                                }
                            }

                            // A thread reporting length -1 is replaced the same way, resuming from
                            // its stored progress with an incremented connection count.
                            if (threads[i].getDownLength() == -1) {
                                LogUtil.error("线程" + threads[i]
                                        + "下载失败，重启(downlength=1)....");
                                this.threads[i] = new DownloadThread(context, this,
                                        urls, this.saveFile, this.block,
                                        this.data.get(i + 1), i + 1,
                                        (threads[i] == null ? 0 : threads[i]
                                                .getConnNum() + 1), appListItemData.getId(),appListItemData);
                                this.threads[i].setPriority(Thread.NORM_PRIORITY);
                                if (i == (threads.length - 1)) {
                                    this.threads[i].bLastThread = true;
                                }
                                // 重新下载
                                this.threads[i].start(); // 启动线程
                            }
                        }
                    }
                    // Checked once per pass after the threads are handled, so a stop returns the
                    // partial total instead of waiting for the loop to end.
                    if (stop) {
                        // 强制停止返回已经下载的大小
                        return this.downloadSize;
                    }
                    if (downloadListener != null) {
                        // lastDownSize only advances when the total grew since the previous pass;
                        // otherwise the pass is only logged.
                        if (this.downloadSize > this.lastDownSize) {
                            this.lastDownSize = this.downloadSize;
                        } else {
                            Log.i("downtest","!!!!!!!!!!~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                        }
                    }

                    LogUtil.debug("已下载" + downloadSize);


                }
                // 下载失败
                if (this.downloadSize < this.fileSize) {
                    // All threads ended but the total is short: -1 is returned and the record is
                    // kept, so a later call can resume.
                    LogUtil.error("下载异常+fileSize" + this.fileSize);
                    downloadListener.onError("下载异常+fileSize" + this.fileSize, true);
                    // 下载失败
                    return -1;
                } else {
                    // On success the record is deleted, so the next download of this address
                    // starts fresh.
                    downloadListener.onDone(saveFile.getPath());
                    // 删除下载记录
                    this.fileService.delete(publicurl);
                }
            } else {
                // Completion path for a download already whole when called; the record is removed
                // here too.
                if (downloadListener != null) {
                    downloadListener.onDone(saveFile.getPath());
                }
                this.fileService.delete(publicurl);
            }

        } catch (Exception e) {
            // Any exception inside the try is reported once, and the method then returns whatever
            // downloadSize has reached.
            if (context != null) {
                MobclickAgent.onEvent(context, "phoneassist008");
            }
            LogUtil.error(e);
            LogUtil.error("" + e.getMessage());
            downloadListener.onError("下载异常", true);
            // 下载异常
        }
        // The results are 0 for an early abort, -1 for a short finish, otherwise the bytes
        // downloaded so far.
        return this.downloadSize;
    }

    /**
     * 获取Http响应头字段
     */
    public static Map<String, String> getHttpResponseHeader(
            HttpURLConnection http) {
        // LinkedHashMap keeps headers in server order; indexes are read until getHeaderField
        // returns null, and a null key is stored as is.
        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int i = 0; ; i++) {
            String value = http.getHeaderField(i);
            if (value == null)
                break;
            header.put(http.getHeaderFieldKey(i), value);
        }
        return header;
    }

    public boolean stopDownload() {
        // Flags every started thread, then the downloader itself so the polling loop returns;
        // onStop gets null.
        for (DownloadThread thread : this.threads) {
            if (thread != null)
                thread.stop = true;
        }
        stop = true;
        if (downloadListener != null) {
            downloadListener.onStop(null);
        }
        return true;
    }

    /**
     * Same as stopDownload, except that onStop gets false instead of null.
     */
    public boolean stopDownloadNoneToast() {
        for (DownloadThread thread : this.threads) {
            if (thread != null)
                thread.stop = true;
        }
        stop = true;
        if (downloadListener != null) {
            downloadListener.onStop(false);
        }
        return true;

    }

    /**
     * Same flags as stopDownload, but the listener gets onCancel(null) instead of onStop.
     */
    public boolean cancelDownload() {
        for (DownloadThread thread : this.threads) {
            if (thread != null)
                thread.stop = true;
        }
        stop = true;
        if (downloadListener != null) {
            downloadListener.onCancel(null);
        }
        return true;
    }

    /**
     * Same as cancelDownload, except that onCancel gets false instead of null.
     */
    public boolean cancelDownloadNoneToast() {
        for (DownloadThread thread : this.threads) {
            if (thread != null)
                thread.stop = true;
        }
        stop = true;
        if (downloadListener != null) {
            downloadListener.onCancel(false);
        }
        return true;
    }

    /**
     * 打印http头信息
     */
    public static void printResponseHeader(HttpURLConnection http) {
        Map<String, String> header = getHttpResponseHeader(http);
        for (Map.Entry<String, String> entry : header.entrySet()) {
            // Entries with a null key are printed as the value alone, without a "key:" prefix.
            String key = entry.getKey() != null ? entry.getKey() + ":" : "";
            LogUtil.debug(key + entry.getValue());
        }
    }

    public synchronized void setDowningView(final DownMissonData downMissonData,
                                            final Context context,
                                            MessageHandler messageHandler) {
        // Runs only once per mission: the state is set to ING both in memory and in the database, so
        // later calls do nothing.
        if (downMissonData.getState() != DataTypeMap.DownMissionState.ING
                ) {
            // The database row is updated with the same state as the object, so the check above
            // also holds for objects later loaded from the database.
            DownFileDao dowmissondao = DownFileDao
                    .getInstance(context);
            Log.i("appdetailfragemnt", "name" + downMissonData.getName()+"state"+downMissonData.getState());
            downMissonData
                    .setState(DataTypeMap.DownMissionState.ING);
            dowmissondao.updateDownMissonState(
                    downMissonData.getAppId(),
                    DataTypeMap.DownMissionState.ING);

            // The HandlerMission object carries the work; PackageUtils.refush runs on the looper
            // of the handler passed in, not on the caller's thread.
            Message msg = new Message();
            msg.obj = new MessageHandler.HandlerMission() {

                @Override
                public void exec() {
                    PackageUtils.refush(context);
                }
            };
            messageHandler.sendMessage(msg);

        }
    }
}
