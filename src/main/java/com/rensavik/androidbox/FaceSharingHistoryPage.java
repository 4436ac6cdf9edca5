/*
 * Shows the history of shared files stored through ShareFileDao with their total size, and lets
 * the user delete checked entries. onCreate sets up the main-looper handler and the DAO before
 * initData, whose worker thread loads every record, sums their sizes and hands the list and total
 * to the handler for display. Deleting reads the adapter's static selection map, collects the
 * matching ids and paths into comma-separated strings and asks for confirmation. It then removes
 * the rows and files, reloads the list and recomputes the total.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.adapter.ReceviceListAdapter;
import com.rensavik.androidbox.common.ShareFileEntity;
import com.rensavik.androidbox.common.Utils;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.sqlite.ShareFileDao;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class FaceSharingHistoryPage extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_sharing_history);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		shareFielDao = ShareFileDao.getInstance(this);
		initView();
		initData();
		initListener();
	}
	
	private void initView() {
		btnBack = (ImageView) findViewById(R.id.btn_facesharing_history_back);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		tvHisdata = (TextView) findViewById(R.id.tv_facesharing_data);
		receviceView = (ListView) findViewById(R.id.listview_history_file);
	}

	private void initData() {
		new Thread(){
			@SuppressWarnings("unchecked")
			public void run() {
				// Runs off the main thread, and the sum accumulates into apkSumsize: sizes 1.5 and
				// 2.25 give 3.75, which the 0.00 format shows as "3.75M".
				receviceList = shareFielDao.getAllShareFile();
				for (ShareFileEntity shareEntity : receviceList) {
			 		apkSumsize += shareEntity.getSize();
				}
				Message msg = Message.obtain();
				msg.obj = new HandlerMission() {
					@Override
					public void exec() {
						tvHisdata.setText(df.format(apkSumsize) + "M");
						receviceAdapter = new ReceviceListAdapter(FaceSharingHistoryPage.this, receviceList);
						receviceView.setAdapter(receviceAdapter);
					}
				};
				messageHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void initListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FaceSharingHistoryPage.this.finish();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("rawtypes")
			public void onClick(View v) {
				// Both strings are reset on each tap, so ids gathered for an earlier, cancelled
				// dialog are not deleted.
				selectedIds = "";
				selectedPaths = "";
				// The null check covers a tap before the loader thread has delivered its mission,
				// and sumNum, read as the count of checked rows, gates the selection prompt.
				if (null == receviceAdapter || 0 == receviceList.size()) {
					Toast.makeText(FaceSharingHistoryPage.this, "无删除的文件", Toast.LENGTH_SHORT).show();
				} else if (sumNum<=0) {
					Toast.makeText(FaceSharingHistoryPage.this, "请选择要删除的文件", Toast.LENGTH_SHORT).show();
				} else {
					Map<Integer, Boolean> isSelected=ReceviceListAdapter.getIsSelected();
					
					// Map keys are record ids, not list positions: each checked key is matched
					// against entity ids, and each match appends a trailing comma, so ids 3 and 7
					// give "3,7,".
					for(Map.Entry<Integer, Boolean> entry : isSelected.entrySet()) {
						if(entry.getValue()){
							int recordId = entry.getKey();
							for (ShareFileEntity entity : receviceList) {
								if(entity.getId()==recordId) {
									selectedIds += entity.getId() +",";
									selectedPaths += entity.getFilepath() +",";
								}							
							}							
						}
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(FaceSharingHistoryPage.this);	
					builder.setTitle("温馨提示");
					builder.setMessage("确定删除文件?");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Dropping the last character removes the trailing comma before
							// splitting, so "3,7," becomes ["3","7"]; paths are split the same way
							// and handled in a separate loop.
							String[] ids = selectedIds.substring(0, selectedIds.length()-1).split(",");
							for (int i = 0; i < ids.length; i++) {
								shareFielDao.deleteShareData(ids[i]);
							}
							String[] filePaths = selectedPaths.substring(0, selectedPaths.length()-1).split(",");
							for (int i = 0; i < filePaths.length; i++) {
								Utils.deleteFile(new File(filePaths[i]));
							}
							// The list object that was passed to the adapter is refilled from the
							// DAO rather than reassigned, and the adapter is then notified.
							receviceList.clear();
							receviceList.addAll(ShareFileDao.getInstance(FaceSharingHistoryPage.this).getAllShareFile());
							receviceAdapter.notifyDataSetChanged();
							// The total is reset before summing again, so it reflects only the
							// remaining records.
							apkSumsize = 0;
							for (ShareFileEntity shareEntity : receviceList) {
								apkSumsize += shareEntity.getSize();
							}
							tvHisdata.setText(df.format(apkSumsize) + "M");
							Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_LONG)
							.show();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					noticeDialog = builder.create();
					noticeDialog.show();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FaceSharingHistoryPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FaceSharingHistoryPage");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Public and static; this class only reads it, in the delete handler.
	 */
	public static int sumNum = 0;
	private ImageView btnBack;
	private Button btnDelete;
	private  List<ShareFileEntity> receviceList;
	private ShareFileDao shareFielDao;
	private ListView receviceView;
	private String selectedIds, selectedPaths;
	private Handler messageHandler;
	private ReceviceListAdapter receviceAdapter;
	private TextView tvHisdata;
	/**
	 * Two fixed decimals, so a total of 4.656 displays as 4.66.
	 */
	private final DecimalFormat df = new DecimalFormat("0.00");
	private float apkSumsize;

	private Dialog noticeDialog;
	
}
