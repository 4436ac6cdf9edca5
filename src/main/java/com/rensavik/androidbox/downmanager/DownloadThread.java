/*
 * Downloads one block of a remote file over HTTP and writes it into the shared save file at that
 * block's offset, so several instances can fill one file in parallel. Blocks are numbered from 1
 * by threadId, which selects both the URL in downUrl and the byte range. run sends a Range request
 * starting after the bytes already saved, streams the response into a RandomAccessFile, and
 * reports each chunk to FileDownloader through appendDownloadSize and the final offset through
 * update. After run returns, the caller reads finish, stop, netErroe, ioSpaceError and
 * getDownLength to decide whether to resume, retry or report an error.
 */
package com.rensavik.androidbox.downmanager;

import android.content.Context;
import android.net.Proxy;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/*
 * 文件分块下载
 *
 */
public class DownloadThread extends Thread {

    private final Handler messageHandler;

    /**
     * Read buffer size in bytes (512 KiB), allocated once per run.
     */
    private final int netLoadStepSize = 524288;

    /**
     * 上下文环境
     */
    protected static final Context DownloadActivity = null;

    /**
     * 分块下载的url
     */
    private final URL[] downUrl;

    /**
     * 保存的文件
     */
    private final File saveFile;

    /**
     * 分块大小
     */
    private final long block;

    /**
     * 已经下载的大小(分块）
     */
    public long downLength;

    /**
     * 线程编号
     */
    private int threadId = -1;

    /**
     * 下载器
     */
    private final FileDownloader downloader;

    /**
     * 是否完成
     */
    private boolean finish = false;

    /**
     * 是否停止
     */
    public volatile boolean stop = false;

    /**
     * Set only by the constructor; run does not read it, it is only returned by getConnNum.
     */
    private int connNum = 0;

    public int getConnNum() {
        return connNum;
    }

    /**
     * true代表存储空间不足。
     */
    public boolean ioSpaceError = false;

    /**
     * Set by run when the stream ended before the block was complete, or when an IOException
     * carries one of the network messages handled in the catch block.
     */
    public boolean netErroe = false;

    /**
     * Bytes this thread expects, set in run: block - downLength for a normal block; for the last
     * block, file size minus the block start, e.g. 2,500,000 - 1,000,000*2 = 500,000 for threadId
     * 3 with block 1,000,000.
     */
    private long lCurrThreadDownSize = 0;
    private final Context context;
    private final int appId;
    private  final DownFileDao downFileService;
    /**
     * Must be set before start(); it makes run size the last block from the file size and lets
     * readWithTimeout report end of data early.
     */
    public boolean bLastThread = false;

    /**
     * Read timeout in milliseconds handed to setReadTimeout; a stalled read then fails with an
     * IOException.
     */
    public int iTimeout = 5 * 1000;

    private int iCacheByteCount = 2;

    private final AppListItemData appListItemData;

    /**
     * 分块下载的实例
     * context 上下文对象
     * downUrl URL
     * saveFile 本地文件名
     * block    分块大小
     * downLength 分块下载的
     * threadId 相当于分块
     */
    public DownloadThread(Context context, FileDownloader downloader,
                          URL downUrl[], File saveFile, long block, long downLength,
                          int threadId, int connNum, int appId,
                          AppListItemData appListItemData) {

        // threadId is 1-based and downLength is the count already saved for this block, which run
        // uses as its resume offset.
        this.appId = appId;

        downFileService = DownFileDao.getInstance(context);

        this.context = context;

        this.downUrl = downUrl;
        this.saveFile = saveFile;
        this.block = block;
        this.downloader = downloader;
        this.threadId = threadId;
        this.downLength = downLength;
        this.connNum = connNum;

        this.appListItemData = appListItemData;

        messageHandler = new MessageHandler(Looper.getMainLooper());
    }

    /**
     * 分块线程下载的方法
     */
    @Override
    public synchronized void run() {
        // Background priority keeps block downloads from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        HttpURLConnection http = null;
        InputStream inStream = null;
        RandomAccessFile threadfile = null;
        // A block that is already full skips the whole request; finish then stays false.
        if (downLength < block) {// 未下载完成
            try {
                // For network types 4 or 5, the system default proxy is used only when both its
                // host and port are set; other types connect directly.
                if(NetTool.checkNetworkType(this.context) ==4 ||NetTool.checkNetworkType(this.context) ==5){
                    String proxyHost= android.net.Proxy.getDefaultHost();
                    int proxyPort= android.net.Proxy.getDefaultPort();
                    if (proxyHost != null && proxyPort != -1) {
                        InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
                        // An HTTP proxy type carries both plain and secure requests through the proxy.
                        java.net.Proxy.Type type = java.net.Proxy.Type.HTTP;
                        java.net.Proxy proxy = new java.net.Proxy(type, socketAddress);
                        http = (HttpURLConnection) this.downUrl[threadId - 1].openConnection(proxy);
                    } else {
                        http = (HttpURLConnection) this.downUrl[threadId - 1].openConnection();
                    }
                }else{
                    http = (HttpURLConnection) downUrl[threadId - 1]
                            .openConnection();
                }
                // The connect timeout is 100 seconds; iTimeout is used as the read timeout.
                http.setConnectTimeout(100*1000);
                http.setReadTimeout(iTimeout);
                http.setRequestMethod("GET");
                http.setRequestProperty("Accept","image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, \tapplication/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                http.setRequestProperty("Accept-Language","zh-CN");
                http.setRequestProperty("Referer",downUrl[threadId - 1].toString());
                http.setRequestProperty("Charset","UTF-8");
                //当前要下载资源的起始位置
                long startPos=block*(threadId-1)+downLength;
                // endPos is inclusive, the last byte of this block; for the last block the server
                // shortens the range to the end of the file.
                long endPos=block*threadId-1;
                lCurrThreadDownSize=(block-downLength);
                if(this.bLastThread){//如果是最后一块需要把设置剩余的长度
                    lCurrThreadDownSize=this.downloader.getFileSize()-(block*(threadId-1));
                }
                http.setRequestProperty("Range","bytes="+startPos+"-"+endPos);
                http.setRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                http.setRequestProperty("Accept","*/*");
                http.setRequestProperty("Connection","Keep-Alive");

                http.connect();

                int ResponseCode=http.getResponseCode();
                // Besides error codes, any reply other than 206 at a nonzero start is refused,
                // because a server that ignored Range would send from byte 0 and that data would
                // be written at the wrong offset.
                if(ResponseCode>=400 || (ResponseCode!=HttpURLConnection.HTTP_PARTIAL && startPos>0)){
                    throw new IOException("HTTP response " + ResponseCode);
                }
                inStream=new BufferedInputStream(http.getInputStream());

                byte[] buffer = new byte[netLoadStepSize];
                LogUtil.debug(("Thread "+threadId+" start download from position "+startPos));

                // Mode "rwd" writes content through to the device on every write, and the seek
                // puts this thread in its own byte range of the shared file.
                threadfile= new RandomAccessFile(this.saveFile,"rwd");
                Log.e("test","threadfile:"+threadfile+"--"+startPos);
                threadfile.seek(startPos);
                Log.e("test","-----------------------");
                Log.e("downlength", "downlength:"+downLength+" |block:"+block+" |stop:"+stop+"|len:"+"stop:"+(! stop));
                int len = 0;

                while(downLength<block){
                    if(downLength<block){
                        // A blocking read bounded by iTimeout; it may return fewer bytes than the
                        // buffer holds.
                        len = inStream.read(buffer);
                        // 读完或被停止时丢弃本次读取的数据并退出
                        if(len==-1 || stop){
                            break;
                        }
                        if(len!=0){
                            downLength+= len;
                            threadfile.write(buffer, 0,len);
                            Log.e("test", "看看追加的数据的:write:"+len);
                            // Each chunk is added to the downloader's overall total as it arrives,
                            // while the per-block offset is reported only once, after the loop.
                            downloader.appendDownloadSize(len);
                            Log.e("test", "看看追加的数据的:"+len);
                        }

                    }else{
                        break;
                    }
                }
                Log.e("test","downtest出循环"+threadId);
                // The block is complete when it is full, or for the last block when it holds the
                // rest of the file. A stream that ended short of that is a broken connection, not a
                // finished block.
                boolean complete = downLength >= block || (bLastThread && downLength >= lCurrThreadDownSize);
                if (!stop && complete) {
                    Log.e("downtest","下载完成");
                    finish = true;
                    Log.e("test", "Thread" + threadId + "下载完成");
                } else if (stop) {
                    Log.e("downtest", "下载暂停");
                    LogUtil.debug("Thread" + threadId + "下载暂停");
                }
                // The final downLength is reported on completion, pause and a broken connection.
                downloader.update(this.threadId,downLength);
                // Set only once the offset is saved: the downloader restarts the block from there.
                netErroe = !stop && !complete;
                threadfile.close();
                inStream.close();

            } catch (IOException e) {
                LogUtil.debug("update~~~~~~@!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+e.toString());
                // downLength becomes -1 on any IOException, and downloader.update is not called on
                // this path.
                downLength = -1;
                try
                {
                    // The failure is classified by message text. "No space" sets ioSpaceError; the
                    // two network texts set netErroe, and "read timeout blocked" is the message
                    // readWithTimeout throws. A null message throws inside this try and is swallowed,
                    // leaving both flags false.
                    if (e.getMessage().contains("No space")) {
                        LogUtil.error("内存已满");
                        ioSpaceError = true;
                    } else if (e.getMessage().contains(
                            "unexpected end of stream")
                            || e.getMessage().contains(
                            "read timeout blocked")) {
                        netErroe = true;
                    } else
                    {
                        // Failures matching none of the known messages raise an analytics event
                        // and are logged with the block's URL.
                        try {
                            if (context!=null ) {
                                MobclickAgent.onEvent(context,"phoneassist007");

                            }
                            Log.i("tagDebug",e.getMessage());
                        } catch (Exception e2) {
                        }
                        LogUtil.error("下载线程‘Thread " + threadId + "’链接失败  [url:"
                                + downUrl[threadId - 1] + "]",
                                true);
                        LogUtil.error(e);
                    }
                }  catch (Exception e1) {
                }
                LogUtil.error(e);
            } catch (Exception e) {

                // Other exceptions also set downLength to -1, but leave netErroe and ioSpaceError
                // unchanged.
                downLength = -1;
                LogUtil.error("下载线程‘Thread " + threadId + "’链接失败  [url:" + downUrl + "]",
                        true);
                Log.e("phoneassist", "exception", e);
                LogUtil.error(e.getMessage());
                e.getMessage();

            }finally {
                // The connection, file and stream are released on every path, including failures.
                if (threadfile != null) {
                    try { threadfile.close(); } catch (IOException e) { }
                }
                if (inStream != null) {
                    try { inStream.close(); } catch (IOException e) { }
                }
                if (http != null) {
                    http.disconnect();
                }

            }
        }
        // Runs after every call of run, including the one that skipped an already-full block.
        System.gc();
    }

    /**
     * 下载是否完成
     */
    public boolean isFinish() {
        // True only when the block was filled without stop being set; a stop, a short stream or an
        // exception leaves it false.
        return finish;
    }

    /**
     * 已经下载的内容大小
     */
    public long getDownLength() {
        return downLength;
    }

    /**
     * Waits for data by polling available() about every millisecond and throws IOException "read
     * timeout blocked" once timeout milliseconds pass with no bytes, which the catch block in run
     * classifies as a network error.
     */
    private int readWithTimeout(InputStream in,int timeout,byte[] buffer) throws IOException
    {
        long startime=System.currentTimeMillis();
        if (bLastThread)
        {
            // For the last block, -1 is returned once downLength reaches the expected remaining
            // size, so end of data is reported without waiting on the stream.
            if (this.downLength ==this.lCurrThreadDownSize)
            {
                return -1;
            }
        }
        while(in.available()<=0)
        {
            long time=System.currentTimeMillis();
            if((time-startime)>timeout)
            {
                LogUtil.error("读超时，抛出异常，重启线程");
                throw new IOException("read timeout blocked");
            }
            try
            {
                sleep(1);
            }catch (InterruptedException e){}
        }
        // Reached only after available() reports bytes, so this read returns without waiting; it
        // may fill less than the buffer.
        return in.read(buffer);
    }
}
