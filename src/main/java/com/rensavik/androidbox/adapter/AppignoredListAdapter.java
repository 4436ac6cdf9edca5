/*
 * Lists apps whose updates the user has chosen to ignore. Each row shows the installed app's icon,
 * label and version next to the newer version and size offered for it. A detail area opens
 * MainAppDetail with the offered app's data. A button moves the entry from FindPage.ignoreDataList
 * back to FindPage.rowDataList, refreshes the list, closes the activity once nothing is ignored,
 * and deletes the ignore record through DownFileDao on a background thread. changeImageVisable
 * toggles each row's hidden menu and records the result in mLastView, mLastPosition and
 * mLastVisibility, and getView reads these so recycled rows show the right menu state.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavik.androidbox.FindPage;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.UpdateAppListItemData;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.util.List;

/**
 * 排除应用列表适配器
 */

public class AppignoredListAdapter extends BaseAdapter {

    /**
     * Holds one row's child views so each findViewById runs once per row: a getter looks its view
     * up on first use and keeps it. relMenu is the exception, because getView assigns it directly
     * right after inflating.
     */
    class CancelRowViewCache {
        private final View rowView;
        private ImageView icoImgView;
        private TextView nameTextView;
        private TextView verTextView;
        private TextView newVersion;
        private TextView appSizeTextView;
        private Button cancelIgnoreBtn ;
        private RelativeLayout rel_detail;

        RelativeLayout relMenu ;
        public RelativeLayout getDetail() {
            if (null == rel_detail) {
                rel_detail = (RelativeLayout) rowView.findViewById(R.id.rel_detail);
            }
            return rel_detail;
        }  
     

        public TextView getNewVersion() {
            if (null == newVersion) {
                newVersion = (TextView) rowView.findViewById(R.id.app_new_version);
            }
            return newVersion;
        }
        public TextView getAppSize() {
            if (null == appSizeTextView) {
                appSizeTextView = (TextView) rowView.findViewById(R.id.appsize);
            }
            return appSizeTextView;
        }
        public CancelRowViewCache(View rowView) {
            this.rowView = rowView;
        }

        public ImageView getIcoImgView() {
            if (null == icoImgView) {
                icoImgView = (ImageView) rowView.findViewById(R.id.app_ico_img);
            }
            return icoImgView;
        }

        public TextView getNameTextView() {
            if (null == nameTextView) {
                nameTextView = (TextView) rowView.findViewById(R.id.app_name_text);
            }
            return nameTextView;
        }

        public TextView getVerTextView() {
            if (null == verTextView) {
                verTextView = (TextView) rowView.findViewById(R.id.app_version_text);
            }
            return verTextView;
        }
        
        /**
         * Unlike the other getters, this one looks the button up again on every call instead of
         * reusing the stored reference.
         */
        public Button getIgnoreBtn(){
        	cancelIgnoreBtn = (Button) rowView.findViewById(R.id.cancel_ignore_btn);
            return cancelIgnoreBtn;
            
        }

    }

    private final Activity activity;
    private final List<UpdateAppListItemData> dataList;
    private final ListView listView;
    private final MessageHandler messageHandler;
    private final DownFileDao dao;
    /**
     * These three fields record the row last passed to changeImageVisable and the state its menu
     * was left in. Starting at position 0 with GONE means no menu shows before the first toggle.
     */
    private View mLastView;
    private int mLastPosition = 0; 
    private int mLastVisibility = View.GONE;
    
    public AppignoredListAdapter(Activity activity,
            List<UpdateAppListItemData> dataList, ListView listView) {
        super();
        this.activity = activity;
        this.dataList = dataList;
        this.listView = listView;
        this.messageHandler = new MessageHandler(Looper.getMainLooper());
        // The DAO comes from DownFileDao.getInstance and is used here only to delete ignore
        // records.
        this.dao = DownFileDao.getInstance(activity);

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        
        CancelRowViewCache rowViewCache;
        // The installed package info and the offered update data both come from the same list
        // entry at this position.
        final PackageInfo appPackageInfo = dataList.get(position)
                .getPackageInfo();
        final AppListItemData rowData = dataList.get(position).getData();
        // A row without a tag is inflated again as well, because every later step reads the
        // CancelRowViewCache from the tag.
        if (null == rowView || null == rowView.getTag()) {
            rowView = View.inflate(activity, R.layout.app_ignored_list_item_view, null);
            rowViewCache = new CancelRowViewCache(rowView);
            rowViewCache.relMenu = (RelativeLayout) rowView.findViewById(R.id.menu) ;
            rowView.setTag(rowViewCache);
        } else {
            rowViewCache = (CancelRowViewCache) rowView.getTag();
        }
        
        // Only the last toggled row gets back its remembered menu state. Other rows are hidden so
        // a recycled view does not carry an open menu to another item.
        if (mLastPosition == position) {
        	rowViewCache.relMenu.setVisibility(mLastVisibility);
		} 
        else {
        	rowViewCache.relMenu.setVisibility(View.GONE);
		}
 
        // Icon and label are loaded from PackageManager on each bind. The new version and size
        // come from the offered update data instead.
        rowViewCache.getIcoImgView().setImageDrawable(appPackageInfo.applicationInfo.loadIcon(activity.getPackageManager()));
        rowViewCache.getNameTextView().setText(appPackageInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
        rowViewCache.getNewVersion().setText("V" + rowData.getVersion());
        // With versionName 1.2 this reads "版本：\tV 1.2-". A size of 12.5 on the next line reads
        // "大小:12.5M".
        rowViewCache.getVerTextView().setText(
                "版本：\t" + "V " + appPackageInfo.versionName + "-");
        rowViewCache.getAppSize().setText("大小:" + rowData.getSize()+ "M");
     
        // A new listener is attached on every bind, so a recycled row always opens the item it
        // shows now. The receiving activity can read these values only under these exact keys,
        // including verionCode, zt and ka.
        rowViewCache.getDetail().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, MainAppDetail.class);
		        Bundle bundle = new Bundle();
		        bundle.putInt("id", rowData.getId());
		        bundle.putString("name", rowData.getName());
		        bundle.putString("imageUrl", rowData.getImageUrl());
		        bundle.putFloat("size", rowData.getSize());
		        bundle.putString("token", rowData.getToken());
		        bundle.putInt("grade", rowData.getGrade());
		        bundle.putString("version", rowData.getVersion());
		        bundle.putInt("classId", rowData.getClassId());
		        bundle.putString("packageName", rowData.getPackageName());
		        bundle.putInt("verionCode", rowData.getVerionCode());
		        bundle.putInt("state", rowData.getState());
		        bundle.putBoolean("zt", rowData.getZT());
		        bundle.putBoolean("ka", rowData.getKA());
		        bundle.putString("typename", rowData.getTypename());
		        intent.putExtras(bundle);
		        activity.startActivity(intent);
				
			}
        });
        
        
        // position and appPackageInfo are captured when the row is bound, so a click acts on the
        // item shown at bind time.
        rowViewCache.getIgnoreBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The entry is read from dataList on both lines, before anything is removed, so
                // both calls act on the same item. Because it is added first and removed second,
                // the item is never missing from both lists at once.
                FindPage.rowDataList.add(dataList.get(position));
                FindPage.ignoreDataList.remove(dataList.get(position));

                notifyDataSetChanged();
                // When no ignored apps remain the activity is closed. The record deletion below
                // still starts after finish.
                if (FindPage.ignoreDataList.size() == 0) {
                    activity.finish();
                }
                
                // The database delete runs off the UI thread, keyed by the installed package name,
                // and nothing waits for it to finish.
                Thread thread = new Thread() {
                    public void run() {
                        dao.deleteIgnoreUpdateData(appPackageInfo.packageName);
                    }
                };
                thread.start();
                
            }
        });
        
        return rowView;
    }
    
    
/**
 * 切换被点击项的菜单显示状态，并隐藏上一次展开的菜单
 */
public void changeImageVisable(View view, int position){

	// The previously opened row's menu is closed first when it is a different row, and then this
	// row's menu is toggled. Example: with row 1 open, tapping row 3 hides row 1's menu, shows row
	// 3's, and leaves mLastPosition 3 and mLastVisibility VISIBLE. Tapping row 3 again skips this
	// block and hides its menu, leaving GONE.
	if ((mLastView != null) && (mLastPosition != position)) { 
		// The view must be a row built by getView, because its tag is cast to CancelRowViewCache
		// and relMenu is read from it.
		CancelRowViewCache holder = (CancelRowViewCache) mLastView.getTag(); 
		switch(holder.relMenu.getVisibility()) {
		case View.VISIBLE:
				holder.relMenu.setVisibility(View.GONE); 
				mLastVisibility = View.GONE;
			break;
			default: break;
			}

	} 
	// The position and view are recorded here, and the toggle below sets mLastVisibility, so
	// getView can restore this row's menu state after the row is recycled.
	mLastPosition = position; 
	mLastView = view;
	CancelRowViewCache holder = (CancelRowViewCache) view.getTag(); 
	switch(holder.relMenu.getVisibility()) {
	case View.GONE:
			holder.relMenu.setVisibility(View.VISIBLE); 
			mLastVisibility = View.VISIBLE;
		break;
		case View.VISIBLE: 
			holder.relMenu.setVisibility(View.GONE); 
			mLastVisibility = View.GONE;
		break;
		default: break;
		}


} 

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (dataList != null) ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null or empty list yields null instead of an index error.
        return (dataList != null && dataList.size() != 0) ? dataList
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
