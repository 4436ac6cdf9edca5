package com.rensavik.androidbox;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.rensavik.androidbox.adapter.DownloadObjMap;
import com.rensavik.androidbox.adapter.GamelistDownloadObjMap;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application: what every page reads (gApp, the Volley queue, the comment sdk, the share
 * controller), and the sender of the running downloads' progress to the page that flag names.
 */
public class MainApplication extends Application {
	public static Context gApp;
	public static RequestQueue queue;
	public static CyanSdk sdk;
	public static UMSocialService mController;
	/** Class name of the list page in front; its static handler gets the progress (what 100). */
	public static String flag;
	/** Mirror numbers for the downloads; null means the first. */
	public static int[] flagnum;

	private static Handler progressHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		gApp = this;
		queue = Volley.newRequestQueue(this);
		sdk = CyanSdk.getInstance(this);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		DownloadObjMap.init();
		GamelistDownloadObjMap.init();
		progressHandler = new Handler(Looper.getMainLooper());
		progressHandler.postDelayed(sendProgress, 1000);
	}

	private final Runnable sendProgress = new Runnable() {
		@Override
		public void run() {
			List<HandlerData> data = new ArrayList<HandlerData>();
			synchronized (DownloadMessionManager.fileDownloaderMapKey) {
				for (Map.Entry<Integer, FileDownloader> entry : DownloadMessionManager.fileDownloaderMap.entrySet()) {
					FileDownloader loader = entry.getValue();
					HandlerData hd = new HandlerData();
					hd.setAppId(entry.getKey());
					hd.setFilesize(loader.getFileSize());
					hd.setDownsize(loader.downloadSize);
					if (loader.getFileSize() > 0) {
						hd.setProgress((int) (loader.downloadSize * 100 / loader.getFileSize()));
						hd.setProgressSize(loader.downloadSize * 100.0 / loader.getFileSize());
					}
					hd.setSpeed(loader.downloadSize - loader.predownloadSize);
					loader.predownloadSize = loader.downloadSize;
					data.add(hd);
				}
			}
			if (!data.isEmpty() && flag != null) {
				for (Handler handler : pageHandlers(flag)) {
					Message msg = handler.obtainMessage(100, data);
					handler.sendMessage(msg);
				}
			}
			progressHandler.postDelayed(this, 1000);
		}
	};

	/** The static handlers of the page that flag names, and of the fragments it holds. */
	private static List<Handler> pageHandlers(String page) {
		String[] fields;
		if ("GameMainPage".equals(page)) {
			fields = new String[] { "fragment.BestChoseFragment.handler", "fragment.GameFragment.handler",
					"fragment.OnlineFragment.handler" };
		} else if ("GameList".equals(page)) {
			fields = new String[] { "fragment.OnLineGameFragment.handlermessage", "fragment.PcGameFragment.handlermessage" };
		} else if ("SearchResultActivity".equals(page)) {
			fields = new String[] { "fragment.SearchAppFragment.handler" };
		} else {
			fields = new String[] { page + ".handler" };
		}
		List<Handler> handlers = new ArrayList<Handler>();
		for (String field : fields) {
			int dot = field.lastIndexOf('.');
			try {
				Object handler = Class.forName("com.rensavik.androidbox." + field.substring(0, dot))
						.getField(field.substring(dot + 1)).get(null);
				if (handler instanceof Handler) {
					handlers.add((Handler) handler);
				}
			} catch (Exception e) {
				// A page without a progress handler gets nothing.
			}
		}
		return handlers;
	}
}
