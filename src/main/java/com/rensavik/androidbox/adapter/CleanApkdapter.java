/*
 * Lists APK files offered for cleaning, each with icon, name, size and a checkbox. Selection lives
 * in ischeck, keyed by CleanFile, with checknum counting checked rows. The checkbox listener and
 * the row click both update those two fields and switch CleanApkPage's static btnAkey and btnAkeyn
 * buttons between visible and gone. A long press opens a dialog that can delete the file from
 * storage and drop it from the backing list. checkAll sets every entry at once, and the map is
 * shared with callers through getIscheck and setIscheck.
 */
package com.rensavik.androidbox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.CleanApkPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.CleanFile;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.gametools.SdcardUnFull;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class CleanApkdapter extends ArrayAdapter<CleanFile>{
	/**
	 * Keys are CleanFile items. getView reads true as checked and treats both false and a missing
	 * key as unchecked.
	 */
	private HashMap<Object,Boolean> ischeck;
	/**
	 * The same list object handed to ArrayAdapter, so removing from it here also removes the row
	 * from the adapter.
	 */
	private List<CleanFile> cleanApkList;
	private Context context;
	/**
	 * Count of checked rows; it decides which of the two CleanApkPage buttons is visible, with 0
	 * meaning nothing is selected.
	 */
	private int checknum=0;
	
	
	public CleanApkdapter(Activity activity,List<CleanFile> cleanApkList){
		super(activity,0,cleanApkList);
		this.context=activity;
		this.cleanApkList=cleanApkList;
        this.ischeck = new HashMap<Object,Boolean>();//标记点击

	}
	
	  @SuppressLint("UseValueOf")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CleanFile cleanApk=getItem(position);
		final ViewHolder holder;
        if (convertView == null) {
            Activity activity=(Activity)getContext();
            convertView = activity.getLayoutInflater().inflate(R.layout.clean_mobile_apk_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
        	holder=(ViewHolder)convertView.getTag();
        }
        final ImageView icoImageView = holder.getIvCleanIcon();
		// Items with no icon drawable get the default_clean image.
		if(cleanApk.getIcons()!=null)
			icoImageView.setImageDrawable(cleanApk.getIcons());
		else
			icoImageView.setImageResource(R.drawable.default_clean);
        holder.getTvCleanName().setText(cleanApk.getName());
        holder.getTvSize().setText(FileUtils.formatFileSize(cleanApk.getSize()));
        
        // A missing entry is treated as unchecked. The recycled row's old listener is detached
        // first, so restoring the state neither touches the previous item nor counts twice.
        holder.getCheckClear().setOnCheckedChangeListener(null);
        holder.getCheckClear().setChecked(getIscheck().get(cleanApk)==null?false:getIscheck().get(cleanApk));
        holder.getCheckClear().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking stores the item, increments the count and at once shows btnAkey in
				// place of btnAkeyn.
				if(isChecked){
					getIscheck().put(cleanApk, true);
					checknum++;
					CleanApkPage.btnAkey.setVisibility(View.VISIBLE);
					CleanApkPage.btnAkeyn.setVisibility(View.GONE);
				}else{
					// Unchecking removes the key and decrements, but the buttons switch back only
					// once the count reaches 0.
					getIscheck().remove(cleanApk);
					checknum--;
					if(checknum==0){
						CleanApkPage.btnAkey.setVisibility(View.GONE);
						CleanApkPage.btnAkeyn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
        // Tapping the row toggles through the map rather than the checkbox. notifyDataSetChanged
        // then redraws, and getView sets the checkbox from ischeck with the listener detached, so
        // the count changes only once.
        holder.getLayoutApk().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(holder.getCheckClear().isChecked()){
					getIscheck().remove(cleanApk);
					checknum--;
					if(checknum==0){
						CleanApkPage.btnAkey.setVisibility(View.GONE);
						CleanApkPage.btnAkeyn.setVisibility(View.VISIBLE);
					}
				}else{
					getIscheck().put(cleanApk, true);
					checknum++;
					if(checknum>0){
						CleanApkPage.btnAkey.setVisibility(View.VISIBLE);
						CleanApkPage.btnAkeyn.setVisibility(View.GONE);
					}
				}
				notifyDataSetChanged();
			}
		});
        // Returning true consumes the long press, so the row's click listener does not also toggle
        // the item.
        holder.getLayoutApk().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
                new AlertDialog.Builder(context).setTitle("温馨提示")
                        .setMessage(cleanApk.getName()+" V:"+cleanApk.getVersionName()+"\n破损、老版本或已安装的Apk无需覆盖安装。")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the file at the item's path from storage before dropping
                                // the item from the list.
                                SdcardUnFull.deleteImg(new File(cleanApk.getFilepath()));
                                cleanApkList.remove(cleanApk);
                                // When the last item is gone, the no-result layout is shown
                                // in place of the result layout.
                                notifyDataSetChanged();
                                if(cleanApkList.size()==0){
                                    CleanApkPage.layoutNoResult.setVisibility(View.VISIBLE);
                                    CleanApkPage.layoutResult.setVisibility(View.GONE);
                                }
                                // The size is still readable from cleanApk after its removal, so
                                // the toast reports the space the file used.
                                Toast.makeText(context, "删除成功,释放空间"+FileUtils.formatFileSize(cleanApk.getSize()), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).show();
				return true;
			}
		});

		return convertView;
	}
	
	  
	  
	/**
	 * Each getter runs findViewById only on its first call and caches the result for later binds
	 * of the recycled row.
	 */
	public class ViewHolder {
	    private View view;
	    private CheckBox checkClear;
	    private ImageView ivCleanIcon;
	    private TextView tvCleanName;
	    private TextView tvSize;
	    private RelativeLayout layoutApk;
	    
	    public ViewHolder(View view) {
	      this.view = view;
	    }
	    public RelativeLayout  getLayoutApk() {
	    	if(layoutApk==null){
	    		layoutApk = (RelativeLayout) view.findViewById(R.id.layout_clean_apk);
	    	}
	        return layoutApk;
	    }
	    public TextView getTvSize() {
	      if (tvSize == null) {
	    	  tvSize = (TextView) view.findViewById(R.id.tv_clean_apk_size);
	      }
	      return tvSize;
	    }
	    public ImageView getIvCleanIcon() {
		      if (ivCleanIcon == null) {
		    	  ivCleanIcon = (ImageView) view.findViewById(R.id.iv_clean_apk_icon);
		      }
		      return ivCleanIcon;
		    }
	    public TextView getTvCleanName() {
		      if (tvCleanName == null) {
		    	  tvCleanName = (TextView) view.findViewById(R.id.tv_clean_apk_name);
		      }
		      return tvCleanName;
		    }
	    public CheckBox getCheckClear() {
		      if (checkClear == null) {
		    	  checkClear = (CheckBox) view.findViewById(R.id.check_apk_clear);
		      }
		      return checkClear;
		    }
	  }

	/**
	 * Returns the live map, not a copy, so callers read and change the same selection the rows
	 * use.
	 */
	public HashMap<Object,Boolean> getIscheck() {
		return ischeck;
	}
	/**
	 * Replaces the map that getView and the click listeners read from then on.
	 */
	public void setIscheck(HashMap<Object,Boolean> ischeck) {
		this.ischeck = ischeck;
	}
	/**
	 * Writes true or false for every entry, sets checknum to match, then redraws. The button
	 * visibility is left to CleanApkPage.
	 */
	public void checkAll(boolean check){
		// With 3 items, check true sets checknum to 3 and stores true for each. Check false sets 0
		// and stores false for each, which getView shows as unchecked.
		checknum = check ? cleanApkList.size() : 0;
		for(CleanFile apkfile:cleanApkList){
			if(check){
				getIscheck().put(apkfile, true);
			}else{
				getIscheck().put(apkfile, false);
			}
		}
		notifyDataSetChanged();
	}
}
