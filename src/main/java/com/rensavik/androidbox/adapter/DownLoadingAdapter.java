/*
 * Binds rows of a download list for missions that are still in progress, keyed by each mission's
 * appId. getView inflates a row and shows the saved progress, either from the static sizeMap or
 * from the on-disk log read by getSizeforInt. It then picks the pause, resume or waiting button
 * from the mission state and wires the share, delete, redownload, pause and resume actions. For a
 * running download it also starts a progressThread on the pool. Background threads never change
 * views directly: they put a MessageHandler.HandlerMission in message.obj and send it through
 * downloadingHandler, which is built on the main looper.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ArrayAdapter over the mission list. The same list reference is kept in list so the delete
 * dialog can remove the confirmed item directly before calling notifyDataSetChanged.
 */
public class DownLoadingAdapter extends ArrayAdapter<DownMissonData> {

	private final ImageLoader imageLoader;
	private final DownFileDao dao;
	private final FileService fileservice;

	/**
	 * Holds the state of the mission bound by the latest getView call; it is overwritten on every
	 * bind and read only inside that call.
	 */
	private int state;
	/**
	 * Overwritten at the start of every getView call, so it holds the position of the most
	 * recently bound row.
	 */
	public int lastBoundPosition = -1;

	private ImageView imageView;

	public boolean isshow = false;
	private final List<DownMissonData> list;
	private final RequestQueue requestQueue;
	private int mLastVisibility;
	private View mLastView;
	private int mLastPosition = -1;
	/**
	 * Static, so it is shared by every adapter instance. It maps appId to the last downloaded byte
	 * count a polling task saw. getView uses this value before falling back to reading the log
	 * from disk, and the delete path removes the entry.
	 */
	public static Map<Integer, Long> sizeMap = new HashMap<Integer, Long>();
	/**
	 * Built on the main looper. Worker threads in this adapter hand UI work to it as
	 * HandlerMission objects instead of touching views themselves.
	 */
	final Handler downloadingHandler;

	final Activity context;

	public DownLoadingAdapter(Activity cxt, List<DownMissonData> missionList) {
		super(cxt, 0, missionList);
		this.list = missionList;
		context = cxt;
		downloadingHandler = new MessageHandler(Looper.getMainLooper());
		requestQueue = MainApplication.queue;
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());
		dao = DownFileDao.getInstance(context);
		fileservice = new FileService(context);
		adapter = this;
	}

	/**
	 * Self reference used by the AsyncTask callbacks in both dialogs to call notifyDataSetChanged.
	 */
	private DownLoadingAdapter adapter;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		lastBoundPosition = position;
		// convertView is ignored and a new row is inflated on every call. Each bound row therefore
		// owns its own view, which a progressThread keeps and keeps writing to.
		View view = View.inflate(context, R.layout.download_list_item_loading, null);

		final Button resume_btn = ViewHolder.get(view, R.id.down1_list_item_btn);
		final Button pause_btn = ViewHolder.get(view, R.id.down_list_item_btn);
		final Button zhunbei_btn = ViewHolder.get(view, R.id.zhunbeizhong);
		final Button waiting_btn = ViewHolder.get(view, R.id.waiting);
		RelativeLayout relMenu = ViewHolder.get(view, R.id.menu);
		ImageView imgXian = ViewHolder.get(view, R.id.xian);
		final ImageView imgFlag = ViewHolder.get(view, R.id.imgflag);
		RelativeLayout share = ViewHolder.get(view, R.id.rel_share);
		RelativeLayout down = ViewHolder.get(view, R.id.rel_redown);
		RelativeLayout delete = ViewHolder.get(view, R.id.rel_delete);
		// Every row starts with its action menu and divider hidden and the expand indicator shown;
		// changeImageVisable toggles them later.
		relMenu.setVisibility(View.GONE);
		imgXian.setVisibility(View.GONE);
		imgFlag.setBackgroundResource(R.drawable.zhankai);

		final DownMissonData downMissonData = getItem(position);

		state = downMissonData.getState();
		final int appId = downMissonData.getAppId();
		final String imageUrl = downMissonData.getIcoUrl();
		imageView = ViewHolder.get(view, R.id.down_list_item_ico_img);
		// The icon, size text, progress bar and speed text are tagged with appId, so deferred UI
		// callbacks can compare the tag with the mission's appId before writing into the view.
		imageView.setTag(appId);

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(context, "必须下载完成之后才能飞鸽传书!",
						Toast.LENGTH_SHORT).show();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				downingDialogShow(downMissonData.getName(),
						downMissonData.getApkUrl(), downMissonData.getId(),
						downMissonData, resume_btn, pause_btn);
			}
		});

		// On API levels above HONEYCOMB_MR2 the icon is loaded through Volley's ImageLoader with
		// the shared queue and BitmapCache, using default_image for both the placeholder and the
		// error image. Older versions use ShutterbugManager instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {

			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					imageView, R.drawable.default_image, R.drawable.default_image);
			imageLoader.get(imageUrl, listener);

		}else {
			ShutterbugManager shutter = new ShutterbugManager(context);
			shutter.download(imageUrl, imageView);
		}

		TextView name = ViewHolder.get(view, R.id.down_list_item_name_text);
		name.setText(downMissonData.getName());
		final TextView appsize = ViewHolder.get(view, R.id.appsize);
		final ProgressBar progress = ViewHolder.get(view,
				R.id.down_manage_progress11);
		final TextView textViewProgress = ViewHolder.get(view,
				R.id.TextView_loading_precent);

		appsize.setTag(appId);
		progress.setTag(appId);
		textViewProgress.setTag(appId);
		// A byte count cached by an earlier poll is shown at once. Without one, getSizeforInt
		// reads the saved log on a background thread, and the row keeps its layout defaults until
		// that message runs.
		if (sizeMap.get(downMissonData.getAppId()) != null) {
			long lastsize = sizeMap.get(downMissonData.getAppId());
			// Floating division keeps the fraction, so 3,670,016 bytes becomes 3.5 and then
			// 3.50 after rounding to two decimals.
			BigDecimal b = new BigDecimal(lastsize / 1024.00 / 1024.00);
			double downloadedMb = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			// downloadedMb is a double, so this is floating division against the size in megabytes. For
			// example, 3.00 / 12 * 100 gives 25. A size of 0 gives infinity, which the int cast
			// turns into Integer.MAX_VALUE; ProgressBar clamps that to its max.
			int progressint = (int) (downloadedMb / downMissonData.getSize() * 100);
			if ((Integer) progress.getTag() == downMissonData.getAppId()) {
				if (progressint == 0) {
					// A computed 0% is shown as 1 so the bar always shows a sliver once a size is
					// known.
					progress.setProgress(1);
				} else {
					progress.setProgress(progressint);
				}
			} else {
				progress.setProgress(0);
			}

			int tagAppId = (Integer) appsize.getTag();
			if (tagAppId == downMissonData.getAppId()) {
				// downloadedMb is a double, so 3.50 prints as "3.5" in the text.
				appsize.setText(downloadedMb + "M/" + downMissonData.getSize() + "M");
			} else {
				appsize.setText("0.0M/" + downMissonData.getSize() + "M");
			}
		} else {
			getSizeforInt(downMissonData, progress, appsize);
		}

		down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				downDialogShow(downMissonData.getName(), downMissonData,
						resume_btn, pause_btn);
			}
		});

		// Each getView call for a running download with a live downloader starts a polling task
		// on the pool and stops the one it replaces for the same app.
		if (DownloadMessionManager.fileDownloaderMap.containsKey(downMissonData
				.getAppId()) && state == DataTypeMap.DownMissionState.ING) {
			progressThread task = new progressThread(downMissonData,
					downMissonData.getAppId(), view);
			progressThread old = progressTasks.put(downMissonData.getAppId(), task);
			if (old != null) {
				old.setflag(true);
			}
			threadpool.execute(task);
		}

		// Button choice by state: ING with a live downloader shows pause; ING with no downloader,
		// or PAUSE, shows resume; WAITING shows only the waiting button. Any other state leaves
		// the layout's default visibility.
		if (state == DataTypeMap.DownMissionState.ING) {
			Map<Integer, FileDownloader> fileDownloaderMap = DownloadMessionManager.fileDownloaderMap;
			if (fileDownloaderMap.get(downMissonData.getAppId()) != null) {
				if (resume_btn.getVisibility() != View.GONE) {
					resume_btn.setVisibility(View.GONE);
				}
				if (pause_btn.getVisibility() != View.VISIBLE) {
					pause_btn.setVisibility(View.VISIBLE);
				}
				if (waiting_btn.getVisibility() != View.GONE) {
					waiting_btn.setVisibility(View.GONE);
				}
			} else {
				resume_btn.setVisibility(View.VISIBLE);
				pause_btn.setVisibility(View.GONE);
				waiting_btn.setVisibility(View.GONE);
			}
		} else if (state == DataTypeMap.DownMissionState.PAUSE) {
			pause_btn.setVisibility(View.GONE);
			resume_btn.setVisibility(View.VISIBLE);
			waiting_btn.setVisibility(View.GONE);
		} else if (state == DataTypeMap.DownMissionState.WAITING) {
			pause_btn.setVisibility(View.GONE);
			resume_btn.setVisibility(View.GONE);
			waiting_btn.setVisibility(View.VISIBLE);
		}

		// The anonymous listener copies its views and appId into fields through setData. setData
		// returns this, so it can be passed straight to setOnClickListener.
		pause_btn.setOnClickListener(new View.OnClickListener() {
			Button pause_btn;
			Button resume_btn;
			ProgressBar progress;
			int appId;

			public View.OnClickListener setData(Button pause_btn, Button resume_btn,
					int appId, ProgressBar progress) {
				this.pause_btn = pause_btn;
				this.resume_btn = resume_btn;
				this.progress = progress;
				this.appId = appId;
				return this;
			}

			@Override
			public void onClick(View arg0) {

				// The worker thread queues the UI change, which hides pause, shows resume and
				// marks the mission PAUSE, before calling stopDownMisson. The UI update may
				// therefore run before or after the stop call finishes.
				new Thread() {
					@Override
					public void run() {
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {

							@Override
							public void exec() {

								pause_btn.setVisibility(View.GONE);
								resume_btn.setVisibility(View.VISIBLE);
								downMissonData
										.setState(DataTypeMap.DownMissionState.PAUSE);
								if (sizeMap.get(downMissonData.getAppId()) != null) {

									long lastsize = sizeMap.get(downMissonData
											.getAppId());
									BigDecimal b = new BigDecimal(
											lastsize / 1024.00 / 1024.00);
									double downloadedMb = b.setScale(2,
											BigDecimal.ROUND_HALF_UP)
											.doubleValue();
									int progressint = (int) (downloadedMb
											/ downMissonData.getSize() * 100);
									if ((Integer) progress.getTag() == downMissonData
											.getAppId()) {
										if (progressint == 0) {
											progress.setProgress(1);
										} else {
											progress.setProgress(progressint);
											pause_btn.setVisibility(View.GONE);
										}
									}
									int tagAppId = (Integer) appsize.getTag();
									if (tagAppId == downMissonData.getAppId()) {
										appsize.setText(downloadedMb + "M/"
												+ downMissonData.getSize()
												+ "M");
									}
								} else {
									getSizeforInt(downMissonData, progress,
											appsize);
								}
							}
						};
						downloadingHandler.sendMessage(message);
						DownloadMessionManager.stopDownMisson(appId);
					}
				}.start();
			}

		}.setData(pause_btn, resume_btn, appId, progress));
		// Resume starts the mission again on a worker thread. Its StateListen callback can arrive
		// on any thread, so both outcomes are posted through downloadingHandler.
		resume_btn.setOnClickListener(new View.OnClickListener() {
			Button pause_btn;
			Button resume_btn;
			Button waiting_btn;
			DownMissonData downMissonData;
			private int appId;

			public View.OnClickListener setData(Button pause_btn, Button resume_btn,
					Button waiting_btn, DownMissonData downMissonData, int appId) {
				this.pause_btn = pause_btn;
				this.resume_btn = resume_btn;
				this.waiting_btn = waiting_btn;
				this.downMissonData = downMissonData;
				this.appId = downMissonData.getAppId();
				return this;
			}

			@Override
			public void onClick(View arg0) {
				new Thread() {
					@Override
					public void run() {
						DownloadMessionManager.startNewDownloadMession(
								downMissonData, context, new StateListen() {

									@Override
									public void state(String option) {
										// Only this option string moves the row to the waiting
										// button and WAITING state. Any other option shows a toast
										// and puts the row back to resume with state PAUSE.
										if (option.equals("等待中")) {

											Message message = Message.obtain();
											message.obj = new MessageHandler.HandlerMission() {

												@Override
												public void exec() {

													resume_btn.setVisibility(View.GONE);
													pause_btn
															.setVisibility(View.GONE);
													waiting_btn
															.setVisibility(View.VISIBLE);
													zhunbei_btn
															.setVisibility(View.GONE);
													downMissonData
															.setState(DataTypeMap.DownMissionState.WAITING);
												}
											};
											downloadingHandler
													.sendMessage(message);
										} else {

											Message message = Message.obtain();
											message.obj = new MessageHandler.HandlerMission() {

												@Override
												public void exec() {
													Toast.makeText(getContext(),
															"请等待已有任务完成后再下载",
															Toast.LENGTH_SHORT)
															.show();
													resume_btn.setVisibility(View.VISIBLE);
													pause_btn
															.setVisibility(View.GONE);
													waiting_btn
															.setVisibility(View.GONE);
													zhunbei_btn
															.setVisibility(View.GONE);
													downMissonData
															.setState(DataTypeMap.DownMissionState.PAUSE);
												}
											};
											downloadingHandler
													.sendMessage(message);

										}
									}
								});
					}
				}.start();

			}

		}.setData(pause_btn, resume_btn, waiting_btn, downMissonData, appId));

		return view;
	}

	/**
	 * Works like an accordion. If a different row was expanded last, its menu and divider are
	 * collapsed first; then the tapped row toggles. For example, tapping row 2 expands it; tapping
	 * row 5 collapses row 2 and expands row 5; tapping row 5 again skips the first block, because
	 * mLastPosition matches, and collapses it.
	 */
	public void changeImageVisable(View view, final int postion) {

		if (mLastView != null && mLastPosition != postion) {

			switch (ViewHolder.get(mLastView, R.id.menu).getVisibility()) {
			case View.VISIBLE:
				ViewHolder.get(mLastView, R.id.menu).setVisibility(View.GONE);
				ViewHolder.get(mLastView, R.id.xian).setVisibility(View.GONE);
				mLastVisibility = View.GONE;
				break;
			case View.GONE:
				break;
			}
		}
		mLastPosition = postion;
		mLastView = view;

		switch (ViewHolder.get(mLastView, R.id.menu).getVisibility()) {
		case View.VISIBLE:
			ViewHolder.get(mLastView, R.id.menu).setVisibility(View.GONE);
			ViewHolder.get(mLastView, R.id.xian).setVisibility(View.GONE);
			ViewHolder.get(mLastView, R.id.imgflag).setBackgroundResource(
					R.drawable.zhankai);
			mLastVisibility = View.GONE;
			break;
		case View.GONE:
			ViewHolder.get(mLastView, R.id.menu).setVisibility(View.VISIBLE);
			ViewHolder.get(mLastView, R.id.xian).setVisibility(View.VISIBLE);
			ViewHolder.get(mLastView, R.id.imgflag).setBackgroundResource(
					R.drawable.shouqi);
			mLastVisibility = View.VISIBLE;
			break;

		}
	}

	/**
	 * Confirms deletion. onPreExecute runs on the main thread and removes the item and refreshes
	 * the list at once. The file and record cleanup runs afterwards on a separate thread.
	 */
	private void downingDialogShow(String name, String path, final int id,
			final DownMissonData data, final Button resume_btn,
			final Button pause_btn) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确定删除?");
		builder.setMessage(name);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						if (data != null) {
							// Removing from list changes the adapter's own backing list, so the
							// notifyDataSetChanged below drops the row.
							list.remove(data);
						}
						resume_btn.setVisibility(View.GONE);
						pause_btn.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}

					@Override
					protected void onPostExecute(Void result) {

					}

					@Override
					protected Void doInBackground(Void... params) {
						// Cleanup order: delete the file at path, stop the mission by id, post
						// removal of the sizeMap entry to the main thread, then delete the
						// in-progress record and the per-URL log through FileService.
						new Thread(new Runnable() {

							@Override
							public void run() {
								if (path != null) {
									File file = new File(path);
									if (file.exists()) {
										file.delete();
									}
								}
								DownloadMessionManager.stopDownMisson(id);
								Message message = Message.obtain();
								message.obj = new MessageHandler.HandlerMission() {

									@Override
									public void exec() {
										// Removed on the main thread, the same thread where
										// getView reads sizeMap.
										sizeMap.remove(data.getAppId());
									}
								};
								downloadingHandler.sendMessage(message);
								FileService fileService = new FileService(
										context);
								fileService.deleteDowning(id);
								fileService.delete(DownloadUtil
										.getDowmloadUrl(id, data.getToken()));
							}
						}).start();
						return null;
					}
				}.execute();
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	 /**
	  * A cached pool, which creates threads as needed, so each running row can have its own
	  * polling loop blocked in sleep.
	  */
	 ExecutorService threadpool = Executors.newCachedThreadPool();
	 /**
	  * Maps appId to the polling task currently registered for it. getView replaces the entry and
	  * stops the previous task on each bind.
	  */
	 private final Map<Integer, progressThread> progressTasks = new HashMap<Integer, progressThread>();

	// Polls the running download every 500 ms and updates the row's progress and speed
	private class progressThread extends Thread {
		private DownMissonData downMissonData;
		private int appid;
		private View convertView;
		/**
		 * volatile so that setflag, called from the main thread in getView, is seen by the loop
		 * running on a pool thread.
		 */
		private volatile boolean progressflag = false;
		/**
		 * The byte count at the last speed sample. It starts at the downloader's downloadSize so
		 * the first speed reading covers only new bytes.
		 */
		private long predownloadsize;
		/**
		 * The last speed text that did not start with "0.00"; it is shown again when a sample
		 * rounds to zero.
		 */
		private String speedCache = "0.0B/s";

		public progressThread(DownMissonData downMissonData, int appId,
				View convertView) {
			this.downMissonData = downMissonData;
			this.appid = appId;
			this.convertView = convertView;

		}

		/**
		 * Because the object is passed to the executor, run() executes on a pool thread and not as
		 * its own started thread.
		 */
		@Override
		public void run() {
			super.run();

			long timeoldone = System.currentTimeMillis();
			long progresstime = System.currentTimeMillis();
			final Map<Integer, FileDownloader> map = DownloadMessionManager.fileDownloaderMap;
			final FileDownloader down = map.get(downMissonData.getAppId());
			if (down != null) {
				predownloadsize = down.downloadSize;
			} else {
				predownloadsize = 0;
			}
			// The loop ends only when the downloader reports downloadSize at or past
			// getFileSize(), when setflag(true) is called, or once the downloader is absent, after
			// showing 0.0B/s.
			while (!progressflag) {
				timeoldone = System.currentTimeMillis();
				long nowtimeone = System.currentTimeMillis();
				final FileDownloader downjudge = map.get(downMissonData
						.getAppId());
				if (downMissonData.getAppId() == appid) {
					if (downjudge != null) {
						// While the file size is greater than downloadSize, every pass posts a
						// progress update. A speed update is added only when at least 1000 ms have
						// passed since the last one.
						if (downjudge.getFileSize() > downjudge.downloadSize) {
							long sizeup = downjudge.getFileSize();
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {

								@Override
								public void exec() {

									// downloadSize is read when exec runs on the main thread, so
									// it can be newer than at the moment the message was sent.
									long downloadSize = downjudge.downloadSize;
									BigDecimal b = new BigDecimal(
											downloadSize / 1024.00 / 1024.00);
									double downloadedMb = b.setScale(2,
											BigDecimal.ROUND_HALF_UP)
											.doubleValue();
									int progressint = (int) (downloadedMb
											/ downMissonData.getSize() * 100);
									final TextView appsize = ViewHolder.get(
											convertView, R.id.appsize);
									final ProgressBar progress = ViewHolder
											.get(convertView,
													R.id.down_manage_progress11);
									final TextView speedView = ViewHolder
											.get(convertView,
													R.id.TextView_loading_precent);
									if (appid == downMissonData.getAppId()) {

										if (progressint == 0) {
											progress.setProgress(1);
										} else {
											downMissonData
													.setProcess(progressint);

											progress.setProgress(progressint);
										}

										int tagAppId = (Integer) appsize.getTag();

										if (tagAppId == appid) {
											appsize.setText(downloadedMb
													+ "M/"
													+ downMissonData.getSize()
													+ "M");
										} else {
											appsize.setText("0.0M/"
													+ downMissonData.getSize()
													+ "M");

										}

									} else {
										progress.setProgress(1);
										appsize.setText("0M/"
												+ downMissonData.getSize()
												+ "M");
									}
									// Stores the displayed byte count so that a later getView for
									// this appId can show it without a disk read.
									sizeMap.put(downMissonData.getAppId(),
											downloadSize);
								}
							};
							downloadingHandler.sendMessage(message);
							// The interval since the last speed sample. With 500 ms sleeps, a
							// sample is taken about every second or third pass.
							long beishu = nowtimeone - progresstime;

							if (beishu >= 1000) {
								progresstime = nowtimeone;
								final long timeup = beishu;

								message = Message.obtain();
								message.obj = new MessageHandler.HandlerMission() {

									@Override
									public void exec() {

										long nowdownloadsize = downjudge.downloadSize;
										double comsize = 0;

										// Bytes per second over the interval. For example,
										// 1,536,000 new bytes over 1200 ms gives 1,280,000 B/s.
										comsize = (nowdownloadsize - predownloadsize)
												/ (timeup / 1000.00);
										predownloadsize = nowdownloadsize;
										String fileSizeString;
										DecimalFormat df = new DecimalFormat(
												"0.00");
										TextView tv = ViewHolder
												.get(convertView,
														R.id.TextView_loading_precent);
										// Unit choice: below 1024 uses B/s, below 512 KiB uses
										// K/s, below 1 GiB uses M/s, otherwise G/s. The 1,280,000
										// B/s example is at least 512 KiB, so it becomes 1,280,000
										// / 1,048,576, shown as "1.22M/s". Speeds between 512 KiB
										// and 1 MiB show as values such as "0.60M/s".
										if (comsize < 1024) {
											fileSizeString = df.format(comsize)
													+ "B/s";
										} else if (comsize < 512 * 1024) {
											comsize = comsize / 1024.00;
											fileSizeString = df.format(comsize)
													+ "K/s";
										} else if (comsize < 1024 * 1024 * 1024) {
											comsize = comsize
													/ (1024.00 * 1024.00);
											fileSizeString = df.format(comsize)
													+ "M/s";
										} else {
											comsize = comsize
													/ (1024.00 * 1024.00 * 1024.00);
											fileSizeString = df.format(comsize)
													+ "G/s";
										}
										if ((Integer) tv.getTag() == downMissonData
												.getAppId()) {
											// A zero delta formats as "0.00B/s". The cached speed
											// is shown instead, so the text does not flicker to
											// zero between samples.
											if (!fileSizeString.startsWith("0.00")) {
												tv.setText(fileSizeString);
												speedCache = fileSizeString;
											} else {
												tv.setText(speedCache);
											}

										} else {
											tv.setText("0.0B/s");
										}
									}
								};
								downloadingHandler.sendMessage(message);

							}
						} else {
							// Once downloadSize reaches the file size, polling stops without
							// posting a final update.
							progressflag = true;
						}
					} else {
						// With no downloader registered for this appId, the speed text is reset to
						// "0.0B/s" and the loop ends.
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {

							@Override
							public void exec() {
								final TextView tv = ViewHolder.get(convertView,
										R.id.TextView_loading_precent);
								tv.setText("0.0B/s");

							}
						};
						downloadingHandler.sendMessage(message);
						progressflag = true;

					}
				}

				try {
					// An interrupt only prints the stack trace; the loop continues until
					// progressflag is set.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void setflag(boolean flag) {
			progressflag = flag;
		}
	}

	/**
	 * Confirms a redownload. onPreExecute shows the pause button and refreshes the list on the
	 * main thread, then a worker thread restarts the mission with a StateListen that ignores every
	 * option.
	 */
	private void downDialogShow(String name,
			final DownMissonData downMissonData, final Button resume_btn,
			final Button pause_btn) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确定重新下载?");
		builder.setMessage(name);
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {

						resume_btn.setVisibility(View.GONE);
						pause_btn.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}

					@Override
					protected Void doInBackground(Void... params) {

						Thread t = new Thread() {

							@Override
							public void run() {
								if (downMissonData.getApkUrl() != null) {
									File file = new File(
											downMissonData.getApkUrl());
									if (file.exists()) {
										file.delete();
									}
								}

								// Stopping the old mission and removing its downloader from
								// fileDownloaderMap both happen, in that order, on the same thread
								// before startNewDownloadMession is called.
								DownloadMessionManager
										.stopDownMisson(downMissonData.getId());
								DownloadMessionManager.fileDownloaderMap
										.remove(downMissonData.getAppId());
								DownloadMessionManager.startNewDownloadMession(
										downMissonData, context,
										new StateListen() {

											@Override
											public void state(String option) {

											}
										});
							}
						};

						t.start();
						return null;
					}
				}.execute();
			}

		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads saved progress from the log for this mission's download URL on a new thread, sums the
	 * byte counts, and posts a message that fills in the progress bar and size text.
	 */
	final void getSizeforInt(final DownMissonData downMissonData,
			final ProgressBar progress, final TextView appsize) {

		new Thread(new Runnable() {
			long download = 0;

			@Override
			public void run() {
				FileService fileService = new FileService(context);
				Map<Integer, Long> logdata = fileService
						.getData(DownloadUtil.getDowmloadUrl(
								downMissonData.getId(),
								downMissonData.getToken()));
				Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
				if (logdata.size() > 0) {
					for (Map.Entry<Integer, Long> entry : logdata.entrySet()) {
						data.put(entry.getKey(), entry.getValue());
					}
				}

				// Only a log with exactly 5 entries, keys 1 to 5, or exactly 1 entry, key 1, is
				// summed. Any other count leaves download at 0, which the bar then shows as 1.
				if (data.size() == 5) {
					for (int i = 0; i < 5; i++) {
						download = download + data.get(i + 1);
					}
				} else if (data.size() == 1) {
					for (int i = 0; i < 1; i++) {

						download = download + data.get(i + 1);
					}
				}

				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {

					@Override
					public void exec() {

						// Floating division keeps the fraction: 2,621,440 bytes gives 2.50.
						BigDecimal b1 = new BigDecimal(download / 1024.00 / 1024.00);
						final double downloadedMb = b1.setScale(2,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						// For example, 1,048,576 bytes gives 1.00 MB; with a size of 20 that is
						// 1.00 / 20 * 100 = 5.
						int progressint = (int) (downloadedMb / downMissonData.getSize() * 100);
						if ((Integer) progress.getTag() == downMissonData
								.getAppId()) {
							if (progressint == 0) {
								progress.setProgress(1);
							} else {

								progress.setProgress(progressint);
							}
						}
						int tagAppId = (Integer) appsize.getTag();

						if (tagAppId == downMissonData.getAppId()) {
							appsize.setText(downloadedMb + "M/" + downMissonData.getSize()
									+ "M");
						}
					}
				};
				downloadingHandler.sendMessage(message);
			}
		}).start();

	}
}
