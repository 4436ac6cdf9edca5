/*
 * Lists the junk found by CleanPage (thumbnail cache, log files, unused files and a list of
 * residue entries), lets the user pick categories and entries, and deletes the picked ones.
 * onCreate gets the residue DAO; initView then fills counts and sizes from CleanPage's static
 * fields and hides empty categories. initClick wires one shared checkbox listener and one shared
 * click listener, and initData attaches the list adapter. Both listeners end by choosing which of
 * the two clean buttons is visible, based on the three category boxes and the adapter's static
 * checked count. The clean action changes CleanPage's static lists and sizes, then broadcasts a
 * refresh intent.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.CleanTrashdapter;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.common.FilesData;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.sqlite.ResiduesDao;
import com.rensavik.androidbox.view.MyListview;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CleanTrashPage extends Activity {
	
	private ImageView btnBack,ivLine1,ivLine2;
	private LinearLayout layoutAkey,layoutNoResult,layoutResult;
	private CheckBox checkThumbnails,checkTxt,checkNofile,checkTrash;
	private MyListview listTrashView;
	private TextView tvSumNums,tvSumSizes,tvThumbnailsNum,tvThumbnailsSize,
					 tvNoFileSize,tvNoFileNum,tvLogNum,tvLogSize,tvRamNoFile;
	private RelativeLayout layoutNofile,layoutThumbnails,layoutTXT,layoutNotrash;
	/**
	 * btnAkey is the active clean button and btnAkeyn the greyed one. The listeners keep exactly
	 * one of them visible.
	 */
	public static Button btnAkey;
	public static Button btnAkeyn;
	private CleanTrashdapter cleanTranshAdapter;
	
	private ResiduesDao residuesDao;
	private boolean selectAllOnNextTap=true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clean_mobile_trash);
		// The DAO is obtained before initClick so that the clean handler can remove residue
		// records.
		residuesDao=ResiduesDao.getInstance(this);
		initView();
		initClick();
		initData();
	}
	
	/** 初始化页面控件  */
	private void initView() {
		btnBack = (ImageView)findViewById(R.id.btn_clean_back);
		layoutNoResult = (LinearLayout)findViewById(R.id.layout_clear_notrash);
		layoutResult = (LinearLayout)findViewById(R.id.layout_clear_yestrash);
		btnAkey = (Button)findViewById(R.id.btn_clean_Akey);
		btnAkeyn = (Button)findViewById(R.id.btn_clean_Akey_hui);
		listTrashView = (MyListview) findViewById(R.id.listview_clean_trash);
		listTrashView.setFocusable(false);
		checkTrash = (CheckBox) findViewById(R.id.check_trash_clear);
		checkThumbnails = (CheckBox) findViewById(R.id.check_clear_trash_ram);
		checkTxt = (CheckBox) findViewById(R.id.check_clear_trash_txt);
		checkNofile = (CheckBox) findViewById(R.id.check_clear_trash_nofile);
		
		tvSumNums = (TextView) findViewById(R.id.tv_trash_number);
		tvSumSizes = (TextView) findViewById(R.id.tv_trash_sizes);
		tvNoFileSize = (TextView) findViewById(R.id.tv_clean_trash_nofile_size);
		tvNoFileNum = (TextView) findViewById(R.id.tv_clean_trash_nofile_number);
		tvLogNum= (TextView) findViewById(R.id.tv_clean_trash_log_number);
		tvLogSize= (TextView) findViewById(R.id.tv_clean_trash_log_size);
		tvThumbnailsNum = (TextView) findViewById(R.id.tv_clean_trash_thumbnails_number);
		tvThumbnailsSize = (TextView) findViewById(R.id.tv_clean_trash_thumbnails_size);
		
		layoutThumbnails = (RelativeLayout) findViewById(R.id.relativelayout_ram);  //数量大于0时显示
		layoutTXT = (RelativeLayout) findViewById(R.id.relativelayout_txt);
		layoutNofile = (RelativeLayout) findViewById(R.id.relativelayout_nofile);
		layoutAkey = (LinearLayout) findViewById(R.id.layout_btn_Akey);
		layoutNotrash = (RelativeLayout) findViewById(R.id.layout_notrash);
		tvRamNoFile = (TextView) findViewById(R.id.tv_clean_ram_notrash);
		
		ivLine1 = (ImageView) findViewById(R.id.iv_line1);
		ivLine2 = (ImageView) findViewById(R.id.iv_line2);
		
		//缩略图文件夹大小赋值
		this.tvThumbnailsNum.setText(CleanPage.thumbnailCount+"");
		this.tvThumbnailsSize.setText(FileUtils.formatFileSize(CleanPage.thumbnailsSumSize));
		// Each category's visibility test compares the text just set, so "0" here means a count of
		// zero, and the row and its divider are hidden.
		if(this.tvThumbnailsNum.getText().equals("0")){
			layoutThumbnails.setVisibility(View.GONE);
			ivLine1.setVisibility(View.GONE);
		}
		//日志
		this.tvLogNum.setText(CleanPage.logFileCount+"");
		this.tvLogSize.setText(FileUtils.formatFileSize(CleanPage.logsSumSizes));
		if(this.tvLogNum.getText().equals("0")){
			layoutTXT.setVisibility(View.GONE);
			ivLine2.setVisibility(View.GONE);
		}
		//无用文件
		this.tvNoFileNum.setText(CleanPage.emptyDirCount+"");
		this.tvNoFileSize.setText(FileUtils.formatFileSize(CleanPage.nofileSumSizes));
		if(this.tvNoFileNum.getText().equals("0")){
			layoutNofile.setVisibility(View.GONE);
		}
		// The no-category message appears only when all three categories are empty; the residue
		// list has its own empty row in initData.
		if(this.tvNoFileNum.getText().equals("0") && this.tvLogNum.getText().equals("0") && this.tvThumbnailsNum.getText().equals("0") ){
			tvRamNoFile.setVisibility(View.VISIBLE);
		}
		// The totals mix sources: unused and log counts come from list sizes, the thumbnail count
		// from its counter, plus the residue entries. For example, 2 unused, 5 logs, 10 thumbnails
		// and 3 residues gives 20.
		int sum = CleanPage.listNofiles.size()+CleanPage.listLogfiles.size()+CleanPage.thumbnailCount+CleanPage.fileDataList.size();
		long sizes = CleanPage.nofileSumSizes+CleanPage.logsSumSizes+CleanPage.thumbnailsSumSize+CleanPage.clSumSizes;
		tvSumNums.setText(sum+"");
		tvSumSizes.setText(FileUtils.formatFileSize(sizes));
	}
	
	/** 初始化控件点击事件  */
	private void initClick() {
		this.checkNofile.setOnCheckedChangeListener(checkListener);
		this.checkThumbnails.setOnCheckedChangeListener(checkListener);
		this.checkTxt.setOnCheckedChangeListener(checkListener);
		
		this.btnBack.setOnClickListener(listener);
		this.layoutThumbnails.setOnClickListener(listener);
		this.layoutNofile.setOnClickListener(listener);
		this.layoutTXT.setOnClickListener(listener);
		this.btnAkey.setOnClickListener(listener);
		this.checkTrash.setOnClickListener(listener);
	}
	
	/** 初始化页面数据  */
	@SuppressLint("HandlerLeak")
	private void initData() {
		// A null or empty list shows the no-trash row and never creates cleanTranshAdapter. The
		// select-all branches below guard their adapter calls with a size check.
		if(CleanPage.fileDataList==null || CleanPage.fileDataList.size()==0){
			layoutNotrash.setVisibility(View.VISIBLE);
			listTrashView.setVisibility(View.GONE);
		}else{
			cleanTranshAdapter = new CleanTrashdapter(CleanTrashPage.this, CleanPage.fileDataList);
			listTrashView.setAdapter(cleanTranshAdapter);
		}
	}
	
	/** CheckBox选中监听 */
	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each case sets the box to the state it already has. CompoundButton.setChecked only
			// notifies on an actual change, so this does not call the listener again.
			switch (buttonView.getId()) {
			case R.id.check_clear_trash_ram:
				if(isChecked){
					checkThumbnails.setChecked(true);
				}else{
					checkThumbnails.setChecked(false);
				}
				break;
			case R.id.check_clear_trash_txt:
				if(isChecked){
					checkTxt.setChecked(true);
				}else{
					checkTxt.setChecked(false);
				}
				break;
			case R.id.check_clear_trash_nofile:
				if(isChecked){
					checkNofile.setChecked(true);
				}else{
					checkNofile.setChecked(false);
				}
				break;
			}
			
			// Like the click listener below, this check also counts checked list entries.
			if(checkThumbnails.isChecked()|| checkTxt.isChecked() || checkNofile.isChecked() || CleanTrashdapter.count>0){
				// The enabled button shows when any category or residue entry is picked. For
				// example, all boxes off with a count of 0 leaves only the greyed button.
				btnAkey.setVisibility(View.VISIBLE);
				btnAkeyn.setVisibility(View.GONE);
			}else{
				btnAkey.setVisibility(View.GONE);
				btnAkeyn.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/** Button Click Listener */
	private final View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_clean_back:
				finish();
				break;
			case R.id.btn_clean_Akey:
				
				// Sums the sizes of the residue entries actually deleted, which are added to the
				// category sizes in the toast.
				long dataSizes=0;
				// 删除选中的缩略图文件
				if (checkThumbnails.isChecked()) {
					// 调用删除缩略图文件
					FileUtils.deleteDirectory("/DCIM/.thumbnails");
					layoutThumbnails.setVisibility(View.GONE);
					ivLine1.setVisibility(View.GONE);
				} else {
					// Zeroing an unchecked category's shared size keeps it out of the toast total
					// below. A checked category keeps its scanned size.
					CleanPage.thumbnailsSumSize = 0;
				}

				//删除选中的垃圾文件
				if (CleanTrashdapter.count>0) {
					// Deleted entries are collected and removed after the loop, because removing
					// from fileDataList while iterating it would throw
					// ConcurrentModificationException.
					List<FilesData> fdList=new ArrayList<FilesData>();
					for(FilesData fData:CleanPage.fileDataList){
						if(fData.isIscheck()){
							dataSizes+=fData.getFilesizes();
							FileUtils.deleteDirectory(fData.getFilepath());
							// The residue record is removed by file name in addition to deleting
							// its path on disk.
							residuesDao.deleteResiduesData(fData.getFileName());
							fdList.add(fData);
						}
					}
					CleanPage.fileDataList.removeAll(fdList);
					// The deleted entries are no longer checked entries of the list.
					CleanTrashdapter.count -= fdList.size();
					if(CleanPage.fileDataList.size()==0){
						layoutNotrash.setVisibility(View.VISIBLE);
						listTrashView.setVisibility(View.GONE);
					}else{
						cleanTranshAdapter.notifyDataSetChanged();
					}
				}

				// 删除选中的日志文件
				if (checkTxt.isChecked()) {
					// Each listed log path is deleted, then the log row and its divider are
					// hidden.
					for (String path: CleanPage.listLogfiles) {
						FileUtils.deleteFileWithPath(path);
					}
					layoutTXT.setVisibility(View.GONE);
					ivLine2.setVisibility(View.GONE);
				} else {
					CleanPage.logsSumSizes = 0;
				}
				
				// 删除选中的无用文件 
				if (checkNofile.isChecked()) {
					for (String path: CleanPage.listNofiles) {
						File file = new File(path);
						 file.delete();  //删除文件
						 //处理无用文件上一级空的文件夹
						 String parentPath=path.substring(0, path.lastIndexOf("/"));
							// At most two ancestor levels are removed, each only if it is a
							// directory left with no entries. A non-empty parent stops the climb.
							if(new File(parentPath).isDirectory()){
								if( new File(parentPath).list().length==0){
									new File(parentPath).delete();
									String grandparentPath=parentPath.substring(0, parentPath.lastIndexOf("/"));
									if(new File(grandparentPath).isDirectory()){
										if( new File(grandparentPath).list().length==0){
											new File(grandparentPath).delete();
										}
									}
								}
							}
						
					}
					// Clearing the list makes the unused-file part of the total count zero on a
					// later open of this page.
					CleanPage.listNofiles.clear();
					layoutNofile.setVisibility(View.GONE);
				} else {
					CleanPage.nofileSumSizes = 0;
				}
				// Shows the no-category message once all three rows are hidden, whether they
				// started hidden or this cleaning hid them.
				if(layoutThumbnails.getVisibility()==View.GONE && layoutTXT.getVisibility()==View.GONE
						&& layoutNofile.getVisibility()==View.GONE){
					tvRamNoFile.setVisibility(View.VISIBLE);
				}
				// && binds tighter than ||, so this reads: all three boxes and every remaining
				// residue entry are checked, or all rows are hidden and the residue list is empty.
				// In either case the page switches to its empty state and hides the clean button
				// bar.
				if(checkThumbnails.isChecked() && checkNofile.isChecked() && checkTxt.isChecked() &&
						CleanTrashdapter.count==CleanPage.fileDataList.size() ||
						layoutThumbnails.getVisibility()==View.GONE && layoutTXT.getVisibility()==View.GONE
						&& layoutNofile.getVisibility()==View.GONE && CleanPage.fileDataList.size()==0){
					layoutNoResult.setVisibility(View.VISIBLE);
					layoutResult.setVisibility(View.GONE);
					layoutAkey.setVisibility(View.GONE);
				}
				//发通知更新垃圾量
				sendBroadcast(new Intent().setAction("cn.gamedog.REFRESHCLEAN")); //发广播 
				// Unchecked categories were zeroed above, so this sums only what was deleted. For
				// example, 4 MB of checked thumbnails plus 1 MB of deleted residues reports 5 MB.
				ImageGetForHttp.ToastMessage(CleanTrashPage.this, "清理成功，共释放空间"+FileUtils.formatFileSize(CleanPage.nofileSumSizes+CleanPage.logsSumSizes+CleanPage.thumbnailsSumSize+dataSizes));
				break;
			case R.id.relativelayout_ram:
				if(checkThumbnails.isChecked()){
					checkThumbnails.setChecked(false);
					// A row tap flips its box. The box's own listener fires too; neither changes
					// the count of checked list entries.
				}else{
					checkThumbnails.setChecked(true);
				}
				break;
			case R.id.relativelayout_txt:
				if(checkTxt.isChecked()){
					checkTxt.setChecked(false);
				}else{
					checkTxt.setChecked(true);
				}
				break;
			case R.id.relativelayout_nofile:
				if(checkNofile.isChecked()){
					checkNofile.setChecked(false);
				}else{
					checkNofile.setChecked(true);
				}
				break;
			case R.id.check_trash_clear:
				// selectAllOnNextTap starts true, so the first tap selects everything and the next clears
				// everything. Individual box changes do not update it.
				if(selectAllOnNextTap){
					if(CleanPage.fileDataList.size()>0){
						// checkAll is reached only when the list is non-empty, which is the case
						// where initData created the adapter.
						cleanTranshAdapter.checkAll(true);
					}
					checkThumbnails.setChecked(true);
					checkTxt.setChecked(true);
					checkNofile.setChecked(true);
					btnAkey.setVisibility(View.VISIBLE);
					btnAkeyn.setVisibility(View.GONE);
					selectAllOnNextTap=false;
				}else{
					if(CleanPage.fileDataList.size()>0){
						cleanTranshAdapter.checkAll(false);
					}
					checkThumbnails.setChecked(false);
					checkTxt.setChecked(false);
					checkNofile.setChecked(false);
					btnAkey.setVisibility(View.GONE);
					btnAkeyn.setVisibility(View.VISIBLE);
					selectAllOnNextTap=true;
				}
				break;
			}
			
			// Every click ends here, so the final button choice always reflects the current box
			// states and the checked-entry count.
			if(checkThumbnails.isChecked()|| checkTxt.isChecked() || checkNofile.isChecked() || CleanTrashdapter.count>0){
				btnAkey.setVisibility(View.VISIBLE);
				btnAkeyn.setVisibility(View.GONE);
			}else{
				btnAkey.setVisibility(View.GONE);
				btnAkeyn.setVisibility(View.VISIBLE);
			}
		}
	};
	
	
	
	// 友盟统计
	protected void onResume() {
		// Page tracking started here is ended in onPause under the same page name.
		super.onResume();
		MobclickAgent.onPageStart("CleanTrashPage"); // 统计页面

		MobclickAgent.onResume(this); // 统计时长
	}

	protected void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPageEnd("CleanTrashPage"); 
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The context check skips clearing when a newer CleanTrashPage has already replaced the
		// static buttons, for example if its onCreate ran before this onDestroy.
		if (btnAkey != null && btnAkey.getContext() == this) {
			btnAkey = null;
			btnAkeyn = null;
		}
	}
	
}
