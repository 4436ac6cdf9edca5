/*
 * Shows a details page for one app: a WebView loads the page URL passed in the launching Intent,
 * while a header shows the app's icon, name, type and size above a row of download-state buttons.
 * onCreate reads the extras, then intDownload wires the button listeners, loadview fills the
 * header and configures the WebView, and intview adds back navigation and loads the URL. Each
 * onResume runs UpdateDate on a background thread; it compares the installed package, the
 * downloaded-file record and the queued download for MainAppDetail.appData, then posts the
 * matching button layout through messageHandler. Starting a download also starts a ProgressThread,
 * which polls the shared downloader map and pushes percentages to the progress view.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.R.id;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppDetailListData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DetailWebViewActivity extends Activity {

	/**
	 * Page-load progress bar; webclient shows it on every progress callback and hides it at 100.
	 */
	public ProgressBar bar;
	private WebView bodyView;
	private TextView txt_title;
	private String title, type, icon, packagename, token;
	/**
	 * Static, so the last opened screen's "name" extra is what every instance reads; it feeds both
	 * the header name and the share text.
	 */
	public static String headTitle;
	private ImageView btnShare;
	private TextView sizename, typename;
	/**
	 * Megabytes shown in the header with an "M" suffix and passed to the progress view; comes from
	 * the "size" extra, or from the installed APK when the token branch in onCreate runs.
	 */
	private float size;
	/**
	 * versionCode of the installed package, left at 0 when the package is not found.
	 */
	private int version = 0;
	/**
	 * Installed APK size in megabytes rounded to two decimals; stays 0 when the package is not
	 * installed.
	 */
	private float sumSize;

	private String url;
	private RequestQueue queue;

	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static DetailWebViewActivity detailwv;
	private int appId;
	private CustomProgress progress;
	/**
	 * The current download poller; initCustomProgress stops the previous one before replacing it,
	 * so only the newest keeps posting updates.
	 */
	private ProgressThread progressThread;

	private Button downloadBtn, anzhuangbutton, zantingbutton, anzhuangzhong,
			yianzhuangbutton, gengxinbutton, waitButton;

	/**
	 * Bound to the main looper; background threads wrap view changes in HandlerMission objects
	 * placed in msg.obj and send them here so the views are touched from the UI thread.
	 */
	private Handler messageHandler;

	private DownFileDao downFileService;
	/**
	 * US symbols force a dot decimal separator so the text can be read back by Float.parseFloat;
	 * under a comma locale "2,35" would make parseFloat throw.
	 */
	private final DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.app_detail_webview);
		detailwv = this;
		queue = MainApplication.queue;
		messageHandler = new MessageHandler(Looper.getMainLooper());

		downFileService = DownFileDao.getInstance(this);

		Bundle bundle = this.getIntent().getExtras();

		// With no extras every string field stays null, including url and packagename.
		if (bundle != null) {
			title = bundle.getString("title");
			url = bundle.getString("url");
			appId = bundle.getInt("id");
			headTitle = bundle.getString("name");
			icon = bundle.getString("image");
			type = bundle.getString("type");
			size = bundle.getFloat("size");
			packagename = bundle.getString("packagename");
			token = bundle.getString("token");

			PackageManager packageManager = getPackageManager();

			PackageInfo packInfo = null;

			try {
				// Throws NameNotFoundException when the package is not installed; the catch then
				// leaves version and sumSize at 0.
				packInfo = packageManager.getPackageInfo(packagename, 0);
				version = packInfo.versionCode;
				// This local int shadows the size field and holds the installed APK length in
				// bytes; for example 2,465,792 bytes / 1024 / 1024 = 2.3515625, formatted to
				// "2.35" and parsed to 2.35f.
				int size = new Long(new File(
						packInfo.applicationInfo.publicSourceDir.toString())
						.length()).intValue();
				String apkFileSize = df.format(size / 1024.0F / 1024.0F);
				sumSize = Float.parseFloat(apkFileSize);
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}

			// Only for this exact token does the screen build its own AppListItemData from the
			// extras and the installed version and publish it as MainAppDetail.appData; otherwise
			// appData is whatever was set before, and the size field is replaced by sumSize, which
			// is 0 when the app is not installed.
			if (token != null && token.equals("10086")) {
				AppListItemData data = new AppListItemData();
				data.setPackageName(packagename);
				data.setId(appId);
				data.setVerionCode(version);
				MainAppDetail.appData = data;
				size = sumSize;
			}

		}

		// intview must follow loadview because it uses bodyView, which loadview looks up;
		// intDownload only needs the layout set above.
		intDownload();

		loadview();

		intview();

	}

	private void loadview() {

		btnShare = (ImageView) this.findViewById(id.top_share);

		txt_title = (TextView) this.findViewById(id.title_img_view);
		// The header title is a fixed string, not the "title" extra.
		txt_title.setText("专区");

		ImageView close = (ImageView) this.findViewById(id.finish);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DetailWebViewActivity.this.finish();
			}
		});

		bodyView = (WebView) this.findViewById(id.webview);
		bar = (ProgressBar) findViewById(id.pb);

		// Scripts may run and open windows, while file access from the page is turned off.
		bodyView.getSettings().setJavaScriptEnabled(true);

		bodyView.getSettings().setPluginState(
				WebSettings.PluginState.ON);

		bodyView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		bodyView.getSettings().setAllowFileAccess(false);

		// 设置编码
		bodyView.getSettings().setDefaultTextEncodingName("UTF-8");
		// Together with wide viewport this makes pages lay out at their own width and zoom out to
		// fit the screen.
		bodyView.getSettings().setLoadWithOverviewMode(true);
		bodyView.getSettings().setUseWideViewPort(true);

		// Every request sends this fixed mobile user-agent string.
		bodyView.getSettings()
				.setUserAgentString(
						"gamedog/1.0 (Linux; Android 4.2.1; en-us; Nexus 4 Build/JOP40D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");

		bodyView.setWebChromeClient(new webclient());

		bodyView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		final ImageView iconview = (ImageView) findViewById(id.app_list_item_ico_img);
		sizename = (TextView) findViewById(id.game_size_tv);
		final TextView name = (TextView) findViewById(id.app_list_item_name_text1);
		typename = (TextView) findViewById(id.app_list_item_size_text);
		// Float text plus "M", e.g. 2.35 becomes "2.35M", and 0.0 becomes "0.0M" when nothing set
		// it.
		sizename.setText(size + "M");

		// Above API 13 the icon loads through Volley with BitmapCache, using the default image
		// both while loading and on error; older devices use ShutterbugManager instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {

			com.android.volley.toolbox.ImageLoader iload = new com.android.volley.toolbox.ImageLoader(
					MainApplication.queue, new BitmapCache());
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(iconview,
					R.drawable.default_image, R.drawable.default_image);
			iload.get(icon, listener);
		} else {
			ShutterbugManager shutter = new ShutterbugManager(this);
			shutter.download(icon, iconview);
		}

		name.setText(headTitle);
		// A type of "-1" means the type is fetched from the server by initDataType; any other
		// value is shown as given.
		if (type != null && type.equals("-1")) {
			initDataType();

		} else {
			typename.setText(type);
		}

		// Shares a plain-text message built from the header name, the title extra and the page url
		// through a system chooser.
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"我在示例站点（sample-site.example）发现了"
								+ headTitle
								+ title
								+ "，觉得很好，推荐一下！"
								+ url);
				// NEW_TASK lets the chooser start as its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getTitle()));
			}

		});

	}

	/**
	 * Runs the request on a new thread with a single parameter pair aid = appId. Both callbacks
	 * post to messageHandler: failure shows a toast asking the user to check the network, success
	 * replaces the type and size labels with the values from AppDetailListData, so the size label
	 * then loses the "M" suffix added in loadview.
	 */
	public void initDataType() {
		new Thread() {
			@Override
			public void run() {
				new DataGeterImpl().getData(new String[][] { { "aid",
						"" + appId } }, new GetDataBackcall() {

					@Override
					public void errorBackcall(Object option) {

						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							public void exec() {

								Toast.makeText(DetailWebViewActivity.this,
										"游戏类型获取失败，请检查网络是否正常", Toast.LENGTH_SHORT)
										.show();
							}
						};
						messageHandler.sendMessage(message);

					}

					@Override
					public void backcall(Object option) {
						final AppDetailListData appData = (AppDetailListData) option;

						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								typename.setText(appData.getTypename());
								sizename.setText(appData.getSize());
							}
						};
						messageHandler.sendMessage(message);
					}

				}, DetailWebViewActivity.this);
			}
		}.start();
	}

	/**
	 * The back button steps back through WebView history and only closes the screen when there is
	 * none left.
	 */
	private void intview() {

		findViewById(id.back_btn).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (bodyView.canGoBack()) {
							bodyView.goBack();
						} else {
							DetailWebViewActivity.this.finish();
						}

					}
				});

		bodyView.loadUrl(url);

		bodyView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true keeps the WebView from navigating by itself; any different URL is
				// loaded into the same view, while a link back to the starting url does nothing.
				if (!url.equals(DetailWebViewActivity.this.url)) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

			}
		});

	}

	/**
	 * UpdateDate runs on every resume, so the buttons are recomputed after returning from an
	 * installer or another screen; the analytics page start here pairs with the page end in
	 * onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (bodyView != null) {
			bodyView.onResume();
		}
		UpdateDate();
		MobclickAgent.onPageStart("Detailwebview");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bodyView != null) {
			bodyView.onPause();
		}
		MobclickAgent.onPageEnd("Detailwebview");
		MobclickAgent.onPause(this);
	}

	/**
	 * Clearing the flag makes the poller leave its loop after the current one-second sleep; the
	 * thread is not interrupted.
	 */
	@Override
	protected void onDestroy() {
		if (progressThread != null) {
			progressThread.downloadFlag = false;
		}
		super.onDestroy();
	}

	/**
	 * Finds every state button and makes the download button visible by default; the listeners
	 * below all act on MainAppDetail.appData, so that must be set before any button is tapped.
	 */
	private void intDownload() {
		downloadBtn = (Button) findViewById(id.download_btn_xiazai);
		anzhuangbutton = (Button) findViewById(id.download_btn_anzhuang);
		progress = (CustomProgress) findViewById(id.downloading_progress);
		yianzhuangbutton = (Button) findViewById(id.download_btn_yianzhuang);
		zantingbutton = (Button) findViewById(id.download_btn_zanting);
		gengxinbutton = (Button) findViewById(id.download_btn_gengxin);
		anzhuangzhong = (Button) findViewById(id.download_btn_anzhuangzhong);
		waitButton = (Button) findViewById(id.download_btn_wait);

		downloadBtn.setVisibility(View.VISIBLE);

		// zantingbutton: starts a poller, hides itself and starts a new download mission on a
		// background thread. A "等待中" report hides downloadBtn and shows waitButton; any other
		// report shows zantingbutton again with a toast that the download queue is full.
		zantingbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initCustomProgress(MainAppDetail.appData);
				zantingbutton.setVisibility(View.GONE);
				new Thread() {
					public void run() {

						DownloadMessionManager.startNewDownloadMession(
								MainAppDetail.appData,
								getApplicationContext(), new StateListen() {
									public void state(String option) {
										if (option.equals("等待中")) {
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													downloadBtn
															.setVisibility(View.GONE);
													waitButton
															.setVisibility(View.VISIBLE);

												}
											};
											messageHandler.sendMessage(msg);

										} else {
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													zantingbutton
															.setVisibility(View.VISIBLE);
													Toast.makeText(
															DetailWebViewActivity.this,
															"下载队列已满",
															Toast.LENGTH_SHORT)
															.show();
												}
											};
											messageHandler.sendMessage(msg);
										}

									}
								});
					}
				}.start();

			}
		});
		// Tapping the progress view hides it, shows zantingbutton and stops the mission for this
		// app id on a background thread.
		progress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progress.setVisibility(View.GONE);
				zantingbutton.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						DownloadMessionManager.stopDownMisson(MainAppDetail.appData
								.getId());
					}
				}.start();
			}
		});

		// Same flow as zantingbutton, except that downloadBtn stays visible when the mission is
		// not queued, so only the queue-full toast appears.
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initCustomProgress(MainAppDetail.appData);

				new Thread() {
					public void run() {

						DownloadMessionManager.startNewDownloadMession(
								MainAppDetail.appData,
								getApplicationContext(), new StateListen() {
									public void state(String option) {

										if (option.equals("等待中")) {
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													downloadBtn
															.setVisibility(View.GONE);
													waitButton
															.setVisibility(View.VISIBLE);

												}
											};
											messageHandler.sendMessage(msg);

										} else {
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													Toast.makeText(
															DetailWebViewActivity.this,
															"下载队列已满",
															Toast.LENGTH_SHORT)
															.show();
												}
											};
											messageHandler.sendMessage(msg);
										}

									}

								});
					}
				}.start();

			}
		});

		// gengxinbutton hides itself and shows the progress view at once; a report other than
		// "等待中" brings gengxinbutton back with the queue-full toast.
		gengxinbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initCustomProgress(MainAppDetail.appData);
				gengxinbutton.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {

						DownloadMessionManager.startNewDownloadMession(
								MainAppDetail.appData,
								getApplicationContext(), new StateListen() {
									public void state(String option) {
										if (option.equals("等待中")) {
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												public void exec() {
													gengxinbutton
															.setVisibility(View.GONE);
													waitButton
															.setVisibility(View.VISIBLE);

												}
											};
											messageHandler.sendMessage(msg);

										} else {
											Message msg = new Message();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													gengxinbutton
															.setVisibility(View.VISIBLE);
													Toast.makeText(
															DetailWebViewActivity.this,
															"下载队列已满",
															Toast.LENGTH_SHORT)
															.show();
												}
											};
											messageHandler.sendMessage(msg);
										}

									}
								});
					}
				}.start();
			}
		});
		// Launches the installed app by its package name off the UI thread.
		yianzhuangbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				new Thread() {
					public void run() {
						ApkUtil.runApp(MainAppDetail.appData.getPackageName());

					}
				}.start();
			}
		});
	}

	/**
	 * Stops the previous poller by clearing its flag before starting a new one for the given app.
	 */
	private void initCustomProgress(AppListItemData appListItemData) {

		if (progressThread != null) {
			progressThread.downloadFlag = false;
		}
		progressThread = new ProgressThread(appListItemData);
		progressThread.start();
	}

	/**
	 * The anonymous thread captures MainAppDetail.appData through setData, which returns the
	 * thread so start can be chained. It reads the installed package, the downloaded-file record
	 * and the queued mission off the main thread, then picks a layout: installed but older shows
	 * install, the queued state or update; installed at the same or newer version shows the
	 * installed button; not installed with a file shows install or anzhuangzhong; otherwise the
	 * queued state or the download button. Example: installed versionCode 5, appData version 6, no
	 * file and no mission gives gengxinbutton and state 6.
	 */
	public void UpdateDate() {
		new Thread() {
			private AppListItemData appData;

			public Thread setData(AppListItemData appData) {
				this.appData = appData;
				return this;
			}

			public void run() {
				// Runs at display priority so the button state is ready quickly.
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
				// 获取是否安装该应用
				PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(
						getApplicationContext(), appData.getPackageName());
				// 获取是否下载完成的APK
				final AppData donefile = downFileService
						.getDownloadedData(appData.getId());
				// 获取下载队列中的任务

				final DownMissonData downMissonData = downFileService
						.getDownMissonData(appData.getId());

				// An installed versionCode lower than appData's means an update is available.
				if (appPackInfo != null
						&& appPackInfo.versionCode < appData.getVerionCode()) {

					if (donefile != null) {
						// 已经安装，老版本，下载完成后安装未安装
						// 有需要更新的文件，将更新内容赋值
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								// Inside this branch the install button installs the downloaded
								// APK at its stored path.
								anzhuangbutton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										ApkUtil.install(donefile.getApkPath());
									}
								});
								// A record state of 3 maps to app state 7, any other to 4; both
								// show the install button.
								if (donefile.getState() == 3) {
									appData.setState(7);
									downloadBtn.setVisibility(View.GONE);
									anzhuangbutton.setVisibility(View.VISIBLE);
									waitButton.setVisibility(View.GONE);
									progress.setVisibility(View.GONE);

								} else {
									appData.setState(4);
									downloadBtn.setVisibility(View.GONE);
									anzhuangbutton.setVisibility(View.VISIBLE);
									waitButton.setVisibility(View.GONE);
									progress.setVisibility(View.GONE);
								}
							}
						};
						messageHandler.sendMessage(msg);
					} else if (downMissonData != null) {
						// 已经安装旧版本 下载列表当前版本下载中或等待中状态
						// 有需要更新的文件 将更新内容赋值
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								downloadBtn.setVisibility(View.GONE);
								appData.setState(downMissonData.getState());
								// The buttons mirror the queued mission: paused shows
								// zantingbutton, waiting shows waitButton, and any other state
								// shows the progress view and starts a poller.
								if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
									// 已经安装旧版本，下载列表当前版本暂停
									progress.setVisibility(View.GONE);
									zantingbutton.setVisibility(View.VISIBLE);
									waitButton.setVisibility(View.GONE);

								} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
									// 已经安装旧版本，下载列表当前版本等待
									zantingbutton.setVisibility(View.GONE);

									progress.setVisibility(View.GONE);
									waitButton.setVisibility(View.VISIBLE);
								} else {
									progress.setVisibility(View.VISIBLE);
									zantingbutton.setVisibility(View.GONE);
									waitButton.setVisibility(View.GONE);
									initCustomProgress(appData);
								}

							}
						};
						messageHandler.sendMessage(msg);
					} else {
						// No file and no mission for an outdated install: offer the update button
						// and set state 6.
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								appData.setState(6);
								downloadBtn.setVisibility(View.GONE);
								gengxinbutton.setVisibility(View.VISIBLE);
								zantingbutton.setVisibility(View.GONE);
								waitButton.setVisibility(View.GONE);
							}
						};
						messageHandler.sendMessage(msg);

					}

				} else if (appPackInfo != null
						&& appPackInfo.versionCode >= appData.getVerionCode()) {
					Message msg = new Message();
					msg.obj = new MessageHandler.HandlerMission() {
						public void exec() {
							if (donefile != null) {

								// This local df is the DAO and shadows the DecimalFormat field;
								// the downloaded record's state is updated by package name because
								// the app is already up to date.
								DownFileDao df = DownFileDao
										.getInstance(getApplicationContext());
								df.updateDownloadedState(appData
										.getPackageName());

							}
							downloadBtn.setVisibility(View.GONE);
							yianzhuangbutton.setVisibility(View.VISIBLE);
							zantingbutton.setVisibility(View.GONE);
							anzhuangzhong.setVisibility(View.GONE);
							anzhuangbutton.setVisibility(View.GONE);
							progress.setVisibility(View.GONE);
							gengxinbutton.setVisibility(View.GONE);
							zantingbutton.setVisibility(View.GONE);
							waitButton.setVisibility(View.GONE);

						}
					};
					messageHandler.sendMessage(msg);

				} else if (appPackInfo == null && donefile != null) {
					// Before offering install, the APK must still exist on disk; if it was
					// removed, the record is deleted and the buttons reset to download, and the
					// return skips attaching the install listener.
					File tmpFile = new File(donefile.getApkPath());

					if (!tmpFile.exists()) {
						DownFileDao df = DownFileDao
								.getInstance(getApplicationContext());
						df.deleteDownInstall(appData.getId());
						appData.setState(0);
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								downloadBtn.setVisibility(View.VISIBLE);
								anzhuangbutton.setVisibility(View.GONE);

								progress.setVisibility(View.GONE);
								gengxinbutton.setVisibility(View.GONE);
								yianzhuangbutton.setVisibility(View.GONE);
								zantingbutton.setVisibility(View.GONE);
								anzhuangzhong.setVisibility(View.GONE);
								waitButton.setVisibility(View.GONE);

							}
						};
						messageHandler.sendMessage(msg);
						return;
					}
					Message msg = new Message();
					msg.obj = new MessageHandler.HandlerMission() {
						public void exec() {
							// A record state of 3 shows anzhuangzhong and sets state 7; any other
							// shows the install button and sets state 4.
							if (donefile.getState() == 3) {
								appData.setState(7);
								downloadBtn.setVisibility(View.GONE);
								anzhuangzhong.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);
							} else {
								appData.setState(4);
								downloadBtn.setVisibility(View.GONE);
								anzhuangbutton.setVisibility(View.VISIBLE);
								waitButton.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
							}
						}
					};
					messageHandler.sendMessage(msg);

					// The listener is attached here directly rather than through messageHandler;
					// setData binds the APK path at this moment and returns the listener so it can
					// be passed inline.
					anzhuangbutton.setOnClickListener(new View.OnClickListener() {
						private String apkPath;

						public View.OnClickListener setData(String apkPath) {
							this.apkPath = apkPath;
							return this;
						}

						// Re-checks the file on each tap, since it can be deleted after the screen
						// was drawn; a missing file deletes the record and resets the buttons to
						// download.
						public void onClick(View v) {
							File tmpPath = new File(apkPath);
							if (!tmpPath.exists()) {
								DownFileDao df = DownFileDao
										.getInstance(getApplicationContext());
								df.deleteDownInstall(appData.getId());
								appData.setState(0);
								Message msg = new Message();
								msg.obj = new MessageHandler.HandlerMission() {
									public void exec() {
										downloadBtn.setVisibility(View.VISIBLE);
										anzhuangbutton
												.setVisibility(View.GONE);
										progress
												.setVisibility(View.GONE);
										gengxinbutton
												.setVisibility(View.GONE);
										yianzhuangbutton
												.setVisibility(View.GONE);
										zantingbutton
												.setVisibility(View.GONE);
										anzhuangzhong
												.setVisibility(View.GONE);
										waitButton
												.setVisibility(View.GONE);
									}
								};
								messageHandler.sendMessage(msg);
								return;
							}
							String sdcardState = Environment
									.getExternalStorageState();
							// With external storage mounted the APK is installed by
							// PackageUtils.installSilent on a new thread; otherwise
							// ApkUtil.install is used.
							if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
								new Thread(new Runnable() {
									
									public void run() {
										PackageUtils
												.installSilent(
														MainApplication.gApp,
														apkPath,
														appData.getPackageName(),
														donefile, null,
														null);
									}
								}).start();
							} else {
								ApkUtil.install(apkPath);
							}
						}
					}.setData(donefile.getApkPath()));

				} else if (appPackInfo == null && donefile == null) {
					// Not installed and not downloaded: the queued mission, if any, decides the
					// buttons the same way as in the outdated-install branch.
					if (downMissonData != null) {
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {

								downloadBtn.setVisibility(View.GONE);

								appData.setState(downMissonData.getState());
								if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
									// 没有安装，无已下载完成内容
									// 下载列表当前版本 暂停
									zantingbutton.setVisibility(View.VISIBLE);
									progress.setVisibility(View.GONE);
									waitButton.setVisibility(View.GONE);

								} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
									// 没有安装，无已下载完成内容
									// 下载列表当前版本等待
									zantingbutton.setVisibility(View.GONE);
									progress.setVisibility(View.GONE);
									waitButton.setVisibility(View.VISIBLE);
								} else {
									zantingbutton.setVisibility(View.GONE);
									progress.setVisibility(View.VISIBLE);
									initCustomProgress(appData);
									waitButton.setVisibility(View.GONE);
								}
							}
						};
						messageHandler.sendMessage(msg);
					} else {
						// 没有安装，无已下载完成的内容，不在下载列表内
						// 初始化按钮状态为下载
						Message msg = new Message();
						// Nothing installed, downloaded or queued: only the download button is
						// shown and state is reset to 0.
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								appData.setState(0);
								downloadBtn.setVisibility(View.VISIBLE);
								anzhuangbutton.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
								gengxinbutton.setVisibility(View.GONE);
								yianzhuangbutton.setVisibility(View.GONE);
								zantingbutton.setVisibility(View.GONE);
								anzhuangzhong.setVisibility(View.GONE);
								waitButton.setVisibility(View.GONE);
							}
						};
						messageHandler.sendMessage(msg);
					}
				}

			}
		}.setData(MainAppDetail.appData).start();
	}

	/**
	 * Polls one download once per second; downloadFlag is volatile so the UI thread's writes in
	 * initCustomProgress and onDestroy are seen by the loop.
	 */
	private class ProgressThread extends Thread {
		private DownMissonData downMissonData;
		private final AppListItemData appListItemData;
		private volatile boolean downloadFlag;

		public ProgressThread(AppListItemData appListItemData) {
			this.appListItemData = appListItemData;
			downloadFlag = true;
		}

		public void run() {
			while (downloadFlag) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
				// Polls the shared downloader map once per second by app id. A missing entry ends
				// the loop, as does clearing downloadFlag when a newer poller starts or the
				// screen is destroyed.
				FileDownloader downjudge = DownloadMessionManager.fileDownloaderMap
						.get(appListItemData.getId());
				if (downjudge != null) {
					// Updates are posted only while fewer bytes are downloaded than the file size;
					// once they are equal the loop keeps polling without posting until the entry
					// disappears or the flag is cleared.
					if (downjudge.getFileSize() > downjudge.downloadSize) {
						final long filesize = downjudge.getFileSize();
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								// downloadSize is read again when the mission runs on the UI
								// thread, so it can be newer than the value compared above, while
								// filesize is the one captured earlier.
								long downloadSize = downjudge.downloadSize;
								double nowprogress;
								if (filesize != 0) {
									// Long integer division truncates before the double
									// conversion: 3,500,000 of 10,000,000 bytes gives 35, and
									// 9,999 of 1,000,000 gives 0.
									nowprogress = 100 * downloadSize / filesize;
								} else {
									nowprogress = 0;
								}
								progress.setsize(size);
								// A computed 0 is shown as 1.
								if (nowprogress == 0) {
									progress.setProgress(1);
								} else {
									progress.setProgress((int) nowprogress);
								}
							}
						};
						messageHandler.sendMessage(message);

					}
				} else {
					downloadFlag = false;
					break;
				}

			}// end while

			try {
				Thread.sleep(1000);

			} catch (InterruptedException e) {

			}
		}// end run

	}

	/**
	 * Shows the page-load bar on each progress report and hides it once loading reaches 100.
	 */
	class webclient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			bar.setVisibility(View.VISIBLE);
			bar.setProgress(newProgress);

			if (newProgress == 100) {
				bar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
