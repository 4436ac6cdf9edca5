/*
 * Binds each record of an already-downloaded app to a list row: icon, name, size, version, grade,
 * an expandable menu with share, delete and re-download actions, and an install or open button.
 * getView fills the row from the record and then starts a background thread. That thread checks
 * the installed package and the APK file, updates the database and hands view changes to the
 * main-looper MessageHandler. changeImageVisable tracks one toggled row position and its
 * visibility, and getView restores that state when the same position is rebound. Deletion and
 * uninstall cleanup run on worker threads and end by changing appDataList or the row's buttons
 * through the handler.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.FaceSharingPage;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.InstalledGameUtil;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.io.File;
import java.util.List;

public class DownedAdapter extends ArrayAdapter<AppData> {
	/**
	 * Activity used to inflate rows, build dialogs and start the sharing and detail screens.
	 */
	private final Activity context;
	private final List<AppData> appDataList;
	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;
	private final PendingImages pendingImages = new PendingImages();
	/**
	 * Built on the main looper; worker threads send it messages whose obj is a HandlerMission
	 * carrying a view or list change.
	 */
	private final MessageHandler messageHandler;

	/**
	 * Both are overwritten at the start of every getView call, so listeners and the worker thread
	 * get their own copies through setData, setInputData or final locals.
	 */
	private Holder holder;
	private View rowView;
	/**
	 * Id of the last bound non-null item, used to build the "btns_box" tag of the button box.
	 */
	private int appId;
	/**
	 * Position whose menu was last toggled and the visibility it was left in; -1 means no row has
	 * been toggled yet.
	 */
	private int mLastVisibility;
	private int mLastPosition = -1;
	/**
	 * Row view of that position, used to collapse its menu when another position is toggled.
	 */
	private View mLastView;
	private ImageView imageView;

	public DownedAdapter(Activity context,
			List<AppData> appDataList) {
		super(context, 0, appDataList);
		this.appDataList = appDataList;
		this.context = context;
		messageHandler = new MessageHandler(Looper.getMainLooper());
		// 此处使用MainApplication中的队列
		requestQueue = MainApplication.queue;
		// Volley loader backed by BitmapCache, sharing the request queue from MainApplication.
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuse convertView when the list offers one; its tag is the Holder caching the menu,
		// flag, divider and button box views.
		rowView = convertView;
		holder = null;

		if (rowView == null) {
			holder = new Holder();
			rowView = View.inflate(context, R.layout.down_list_item_view, null);
			holder.relMenu = (LinearLayout) rowView.findViewById(R.id.menu);
			holder.imgFlag = (ImageView) rowView.findViewById(R.id.imgflag);
			holder.imgXian = (ImageView) rowView.findViewById(R.id.xian);
			holder.downloadBox = (RelativeLayout) rowView.findViewById(R.id.btns_box);
			rowView.setTag(holder);
		} else {
			holder = (Holder) rowView.getTag();
		}

		// Only the last toggled position keeps its menu state; any other position, including a
		// recycled view that last showed an open menu, is reset to collapsed. Example: after row 3
		// is expanded, rebinding position 3 shows the menu with the shouqi flag, while position 4
		// shows it hidden with zhankai.
		if (mLastPosition == position) {
			holder.relMenu.setVisibility(mLastVisibility);
			holder.imgXian.setVisibility(mLastVisibility);
			// 更改菜单标志图片的状态
			if (mLastVisibility == View.VISIBLE) {
				holder.imgFlag.setBackgroundResource(R.drawable.shouqi);
			} else {
				holder.imgFlag.setBackgroundResource(R.drawable.zhankai);
			}

		} else {
			holder.relMenu.setVisibility(View.GONE);
			holder.imgXian.setVisibility(View.GONE);
			// 更改菜单标志图片的状态
			ImageView imgFlag = (ImageView) rowView.findViewById(R.id.imgflag);
			imgFlag.setBackgroundResource(R.drawable.zhankai);
		}

		final AppData item = getItem(position);

		if (item != null) {
			appId = item.getId();
		}

		String imageUrl = item.getImageUrl();
		imageView = (ImageView) rowView
				.findViewById(R.id.down_list_item_ico_img);

		RelativeLayout delete = (RelativeLayout) rowView
				.findViewById(R.id.rel_delete);
		RelativeLayout redown = (RelativeLayout) rowView
				.findViewById(R.id.rel_redown);
		RelativeLayout share = (RelativeLayout) rowView
				.findViewById(R.id.rel_share);

		// Share: state 1 shows a toast, state 0 opens FaceSharingPage, and any other state does
		// nothing.
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (item.getState() == 1) {
					Toast.makeText(getContext(), "\u8be5\u5e94\u7528\u672a\u5b89\u88c5\uff0c\u8bf7\u5b89\u88c5\u540e\u624d\u80fd\u98de\u9e3d\u4f20\u4e66!",
							Toast.LENGTH_SHORT).show();
				} else if (item.getState() == 0) {
					((Activity) getContext()).startActivity(new Intent(
							context, FaceSharingPage.class));
				}
			}
		});

		// Delete only asks for confirmation here; the actual removal happens in downedDialogShow.
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 是否要删除对话框的显示
				downedDialogShow(item.getName(),
						item.getApkPath(), item.getId(),
						item);
			}
		});

		// Re-download opens MainAppDetail with the record's fields packed in a Bundle; the keys
		// are spelled as written, including "verionCode", so whatever reads them must use the same
		// strings.
		redown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到应用详情
				Intent intent = new Intent(context, MainAppDetail.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", item.getId());
				bundle.putString("name", item.getName());
				bundle.putString("imageUrl", item.getImageUrl());
				bundle.putFloat("size", item.getSize());
				bundle.putString("token", item.getToken());
				bundle.putInt("grade", item.getGrade());
				bundle.putString("version", item.getVersion());
				bundle.putInt("did", item.getDid());
				bundle.putString("packageName", item.getPackageName());
				bundle.putInt("verionCode", item.getVerionCode());
				bundle.putInt("state", item.getState());
				bundle.putString("zq", item.getZq());

				LogUtil.debug("\u6d4b\u8bd5\u4e00\u4e0b\u72b6\u6001\uff1a" + item.getState());

				intent.putExtras(bundle);

				DownedAdapter.this.context.startActivity(intent);
			}
		});

		// Above HONEYCOMB_MR2 (API 13) the icon loads through Volley with default_image as both
		// placeholder and error image; older versions use ShutterbugManager. A null URL shows
		// default_image on either path.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (imageUrl != null) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						imageView, R.drawable.default_image,
						R.drawable.default_image);
				pendingImages.load(imageLoader, imageUrl, imageView, listener);
			} else {
				imageView.setImageResource(R.drawable.default_image);
			}
		} else {
			// Shutterbug
			if (imageUrl == null) {
				imageView.setImageResource(R.drawable.default_image);
			} else {
				ShutterbugManager shutter = new ShutterbugManager(context);
				shutter.download(imageUrl, imageView);
			}
		}

		TextView name = (TextView) rowView
				.findViewById(R.id.down_list_item_name_text);
		name.setText(item.getName());

		TextView size = (TextView) rowView
				.findViewById(R.id.down_list_item_size_text);
		// Size is shown as the number with an M appended.
		size.setText(item.getSize() + "M");

		TextView vision = (TextView) rowView
				.findViewById(R.id.down_list_item_version_text);
		vision.setText("V " + item.getVersion());

		int rank = item.getGrade();
		ImageView grade = (ImageView) rowView
				.findViewById(R.id.down_list_item_grade_img);
		// Grades 0 to 5 pick the matching app_grade drawable; any other value, e.g. -1 or 7, falls
		// back to the zero grade.
		grade.setImageResource(rank == 5 ? R.drawable.app_grade_5_9
				: (rank == 4 ? R.drawable.app_grade_4_9
						: (rank == 3 ? R.drawable.app_grade_3_9
								: (rank == 2 ? R.drawable.app_grade_2_9
										: (rank == 1 ? R.drawable.app_grade_1_9
												: (rank == 0 ? R.drawable.app_grade_0_9
														: R.drawable.app_grade_0_9))))));

		// 链接安装
		String apkPath = item.getApkPath();

		// Tag is "btns_box" plus the id, e.g. "btns_box42" for id 42.
		rowView.findViewById(R.id.btns_box).setTag("btns_box" + appId);
		final Button unziping_btn = (Button) rowView
				.findViewById(R.id.unziping_btn);
		// The unzip button is hidden for every row in this list.
		unziping_btn.setVisibility(View.GONE);
		final Button install_btn = (Button) rowView
				.findViewById(R.id.anzhuang_btn);
		final Button yianzhuang_btn = (Button) rowView
				.findViewById(R.id.yianzhuang_btn);

		// The worker thread compares against this tag later to tell whether the recycled row still
		// shows the same item.
		holder.downloadBox.setTag(Integer.valueOf(item.getId()));

		if (item.getId() == (Integer) holder.downloadBox.getTag()) {
			// 假如下载的表格里面的包版本大于等于现在包的版本，不要用户安装
			PackageInfo appPackInfo = PackageTool
					.getInstalledAppInfoByPackageName(getContext(),
							item.getPackageName());

			// If the installed versionCode is at least the record's, install is hidden and open
			// shown, e.g. installed 12 against record 10. Otherwise state 1 shows an enabled
			// install button and state 3 a disabled in-progress one. Any other state leaves the
			// buttons as the recycled row had them.
			if (appPackInfo != null
					&& appPackInfo.versionCode >= item
							.getVerionCode()) {
				Button install = ((Button) holder.downloadBox
						.findViewById(R.id.anzhuang_btn));
				Button open = ((Button) holder.downloadBox
						.findViewById(R.id.yianzhuang_btn));

				install.setVisibility(View.GONE);
				open.setVisibility(View.VISIBLE);
			} else {
				if (item.getState() == 1) {
					Button install = ((Button) holder.downloadBox
							.findViewById(R.id.anzhuang_btn));
					Button open = ((Button) holder.downloadBox
							.findViewById(R.id.yianzhuang_btn));
					install.setText("\u5b89\u88c5");
					install.setClickable(true);

					install.setVisibility(View.VISIBLE);
					open.setVisibility(View.GONE);

					install.setEnabled(true);
					install.setTextSize(15);

				} else if (item.getState() == 3) {
					Button install = ((Button) holder.downloadBox
							.findViewById(R.id.anzhuang_btn));
					Button open = ((Button) holder.downloadBox
							.findViewById(R.id.yianzhuang_btn));
					install.setText("\u5b89\u88c5\u4e2d");

					install.setVisibility(View.VISIBLE);
					open.setVisibility(View.GONE);

					install.setClickable(false);
					install.setEnabled(false);

				}
			}
		}

		// The item is passed in through setInputData. If the package is no longer installed, the
		// uninstalled dialog appears; otherwise the app is launched from a new thread.
		yianzhuang_btn
				.setOnClickListener(new View.OnClickListener() {
					private AppData appData;

					public View.OnClickListener setInputData(AppData appData) {
						this.appData = appData;
						return this;
					}

					@Override
					public void onClick(View v) {
						LogUtil.debug("Start Btn click");
						PackageInfo pInfo = PackageTool
								.getInstalledAppInfoByPackageName(context,
										appData.getPackageName());
						if (pInfo == null) { // 打开失败!
							showOpenFailedDialog(appData.getPackageName(),
									item.getApkPath(),
									item.getId(), install_btn,
									yianzhuang_btn);

						} else {
							new Thread() {
								public void run() {
									ApkUtil.runApp(appData.getPackageName());
								}
							}.start();
						}
					}
				}.setInputData(item));

		// The listener gets the APK path and this row's view now, because the rowView field
		// changes on the next bind.
		install_btn.setOnClickListener(new InstallClickListener(this)
				.setData(apkPath, rowView));

		// Set view
		Thread checkdownload = new Thread() {
			private AppData appData;
			private Holder viewCache;

			public Thread setData(AppData appData, Holder holder) {
				this.appData = appData;
				viewCache = holder;
				return this;
			}

			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
				// 判断是否重复下载

				PackageInfo appPackInfo = PackageTool
						.getInstalledAppInfoByPackageName(getContext(),
								appData.getPackageName());
				DownFileDao df = DownFileDao.getInstance(getContext());
				// Installed at an equal or newer version: the database record is marked
				// downloaded, then on the UI thread the state becomes 0 and install is swapped for
				// open.
				if (appPackInfo != null
						&& appPackInfo.versionCode >= appData.getVerionCode()) {
					// 更新数据表
					df.updateDownloadedState(appData.getPackageName());

					Message msg = new Message();
					msg.obj = new MessageHandler.HandlerMission() {
						public void exec() {
							appData.setState(0);
							// Skip the view change if a later bind has tagged this holder's box
							// with another item's id.
							if ((Integer) viewCache.downloadBox.getTag() == appData
									.getId()) {
								viewCache.downloadBox.findViewById(
										R.id.anzhuang_btn).setVisibility(
										View.GONE);
								viewCache.downloadBox.findViewById(
										R.id.yianzhuang_btn).setVisibility(
										View.VISIBLE);
							}
						}
					};

					messageHandler.sendMessage(msg);

				} else {

					File tmpFile = new File(appData.getApkPath());
					// With the APK file gone, the record is deleted, and on the UI thread the item
					// is removed from the list, which redraws the visible rows.
					if (!tmpFile.exists()) {
						df.deleteDownInstall(appData.getId());

						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								// 如果安装包都没有了，就不用给应用缓存
								appDataList.remove(appData);
								notifyDataSetChanged();
							}
						};
						messageHandler.sendMessage(msg);

					} else {

						// File still present: refresh the buttons from state 1 or 3 as getView
						// does, again only if the row still shows this item.
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								if ((Integer) viewCache.downloadBox.getTag() == appData
										.getId()) {
									if (appData.getState() == 1) {
										Button button = ((Button) viewCache.downloadBox
												.findViewById(R.id.anzhuang_btn));
										button.setText("\u5b89\u88c5");
										button.setVisibility(View.VISIBLE);
										button.setClickable(true);
										button.setEnabled(true);
										button.setTextSize(15);
										viewCache.downloadBox.findViewById(
												R.id.yianzhuang_btn)
												.setVisibility(View.GONE);
									} else if (appData.getState() == 3) {
										Button button = ((Button) viewCache.downloadBox
												.findViewById(R.id.anzhuang_btn));
										button.setVisibility(View.VISIBLE);
										button.setText("\u5b89\u88c5\u4e2d");

										button.setVisibility(View.VISIBLE);
										button.setClickable(false);
										button.setEnabled(false);
										viewCache.downloadBox.findViewById(
												R.id.yianzhuang_btn)
												.setVisibility(View.GONE);
									}
								}
							}
						};
						messageHandler.sendMessage(msg);
					}
				}
			}
		}.setData(item, holder);

		checkdownload.start();

		return rowView;

	}

	/**
	 * Toggles the menu of the row at position after collapsing the previously toggled row if that
	 * was a different position and open. Example: tapping closed row 2 opens it and stores 2 and
	 * VISIBLE; tapping row 5 closes row 2, opens row 5 and stores 5 and VISIBLE; tapping row 5
	 * again closes it and stores GONE.
	 */
	public void changeImageVisable(View view, int position) {
		Holder holder;
		if (mLastView != null && mLastPosition != position) {
			holder = (Holder) mLastView.getTag();
			switch (holder.relMenu.getVisibility()) {
			case View.VISIBLE:
				holder.relMenu.setVisibility(View.GONE);
				holder.imgXian.setVisibility(View.GONE);
				holder.imgFlag.setBackgroundResource(R.drawable.zhankai);
				mLastVisibility = View.GONE;
				break;
			}
		}

		mLastPosition = position;
		mLastView = view;

		// view must be a row built by getView, because its tag is read as a Holder.
		holder = (Holder) view.getTag();

		switch (holder.relMenu.getVisibility()) {
		case View.GONE:
			holder.relMenu.setVisibility(View.VISIBLE);
			holder.imgXian.setVisibility(View.VISIBLE);
			mLastVisibility = View.VISIBLE;
			holder.imgFlag.setBackgroundResource(R.drawable.shouqi);
			break;
		case View.VISIBLE:
			holder.relMenu.setVisibility(View.GONE);
			holder.imgXian.setVisibility(View.GONE);
			holder.imgFlag.setBackgroundResource(R.drawable.zhankai);
			mLastVisibility = View.GONE;
			break;
		}
	}

	private void downedDialogShow(String name, final String path, final int id,
			final AppData item) {
		// The dialog's message is the app name. Confirming deletes the APK if present, stops any
		// download mission for id and removes the app through FileService, then on the UI thread
		// drops item from appDataList and refreshes.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("\u786e\u5b9a\u5220\u9664?");
		builder.setMessage(name);
		builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 删除下载过的APK文件并移改变数据库的状态
				new Thread(new Runnable() {

					@Override
					public void run() {

						File file = new File(path);
						if (file.exists()) {
							file.delete();
						}
						DownloadMessionManager.stopDownMisson(id);
						// 删除数据库
						FileService fileService = new FileService(context);
						fileService.deleteApp(id);

						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							public void exec() {
								appDataList.remove(item);
								notifyDataSetChanged();
							}
						};

						messageHandler.sendMessage(msg);
					}

				}).start();

				return;
			}
		});
		builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
		builder.create().show();

	}

	/**
	 * Views looked up once per inflated row and stored as the row's tag.
	 */
	class Holder {
		LinearLayout relMenu;
		ImageView imgFlag;
		ImageView imgXian;
		RelativeLayout downloadBox;
	}

	/** 处理当安装包误删状况的处理 */
	private void showOpenFailedDialog(final String packageName,
			final String packagePath, final int addId,
			final Button install_btn, final Button yianzhuang_btn) {
		// Reached when the open button finds the package not installed. On confirm, a worker
		// thread clears the downloaded state and the installed-game record.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("\u6253\u5f00\u63d0\u793a");
		builder.setMessage("\u8be5\u5e94\u7528\u5df2\u7ecf\u88ab\u5378\u8f7d");
		builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread() {
					public void run() {
						DownFileDao dao = DownFileDao.getInstance(context);
						dao.DeltetDownloadedState(packageName);

						InstalledGameUtil.getInstance(context).deleteGameApp(
								packageName);
						// If the APK is still at packagePath, the row switches back to its install
						// button and the DAO install state is updated; otherwise the FileService
						// record for addId is deleted.
						File file = new File(packagePath);
						if (file.exists()) {
							Message msg = new Message();
							msg.obj = new MessageHandler.HandlerMission() {
								public void exec() {
									install_btn.setVisibility(View.VISIBLE);
									yianzhuang_btn.setVisibility(View.GONE);
									DownFileDao dao = DownFileDao
											.getInstance(context);
									dao.updateDownLoadinstState(packageName);
								}
							};
							messageHandler.sendMessage(msg);
						} else {
							FileService fileService = new FileService(context);
							fileService.deleteApp(addId);

						}

					}
				}.start();
			}

		});

		builder.create().show();

	}

}
