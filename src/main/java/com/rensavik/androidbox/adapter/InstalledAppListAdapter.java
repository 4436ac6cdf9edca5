/*
 * Lists installed packages as rows that show an icon, a label, a version, the APK size on disk and
 * an uninstall button. Rows are recycled through convertView, with a RowViewCache kept in the view
 * tag. The cache looks up child views lazily and keeps them. Clicking uninstall stores the row
 * position in the static positionlast, then passes the package name to ApkUtil.uninstall.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.gametools.ApkUtil;

import java.io.File;
import java.util.List;

public class InstalledAppListAdapter extends ArrayAdapter<PackageInfo> {

	private final Context context;
	/**
	 * Static, so every instance shares it and it outlives the adapter; it holds the row most
	 * recently clicked for uninstall.
	 */
	public static int positionlast;
	
	public InstalledAppListAdapter(Activity act, List<PackageInfo> installedAppList) {
		super(act, 0, installedAppList);
		this.context = act;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		final PackageInfo appPackageInfo = getItem(position);
		RowViewCache rowViewCache = null;
		View rowView = convertView;
		// A fresh row gets a new cache in its tag, and a recycled row reuses the cache already
		// stored there, so inflating a row and setting its tag must stay together.
		if (rowView == null) {
			LayoutInflater layoutInflater = ((Activity)getContext()).getLayoutInflater();
			rowView = layoutInflater.inflate(R.layout.installed_app_list_item_view, null);
			rowViewCache = new RowViewCache(rowView);
			rowView.setTag(rowViewCache);
		} else {
			rowViewCache = (RowViewCache)rowView.getTag();
		}
		
		ImageView icoImageView = rowViewCache.getIcoImgView();
		icoImageView.setImageDrawable(appPackageInfo.applicationInfo.loadIcon(context.getPackageManager()));
		
		// Size is the byte length of the APK file at publicSourceDir.
		long size = (new File(appPackageInfo.applicationInfo.publicSourceDir)).length();
		// Integer division truncates: 1,572,864 bytes shows 1M and 2,500 bytes shows 2KB. Exactly
		// 1,048,576 bytes is not above the first bound, so it shows 1024KB.
		if (size>1024*1024) {
			rowViewCache.getSizeTextView().setText(size/1024/1024 + "M");
		}else if (size>1024) {
			rowViewCache.getSizeTextView().setText(size/1024 + "KB");
		}else if (size<1024) {
			rowViewCache.getSizeTextView().setText(size + "B");
		}
		
		rowViewCache.getNameTextView().setText(appPackageInfo.applicationInfo.loadLabel(getContext().getPackageManager()).toString());
		rowViewCache.getVerTextView().setText("V" + appPackageInfo.versionName);
		// A new listener replaces the previous one on each bind, so a recycled button acts on the
		// package of its current row.
		rowViewCache.getUninstallBtn().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The position is stored before the uninstall is requested, so it is already set
				// when ApkUtil.uninstall runs.
				positionlast=position;
				ApkUtil.uninstall(appPackageInfo.packageName);
			}
		});
		return rowView;
	}

	public class RowViewCache {
		private final View rowView;
		private ImageView icoImgView;
		private TextView nameTextView;
		private TextView verTextView;
		private TextView sizeTextView;
		private Button uninstallBtn;
		
		public RowViewCache(View rowView) {
			super();
			this.rowView = rowView;
		}

		public ImageView getIcoImgView() {
			if (this.icoImgView==null) {
				this.icoImgView = (ImageView)rowView.findViewById(R.id.app_ico_img);
			}
			return icoImgView;
		}
		
		public TextView getNameTextView() {
			if (this.nameTextView==null) {
				this.nameTextView = (TextView)rowView.findViewById(R.id.app_name_text);
			}
			return nameTextView;
		}
		
		public TextView getVerTextView() {
			if (this.verTextView==null) {
				this.verTextView = (TextView)rowView.findViewById(R.id.app_version_text);
			}
			return verTextView;
		}
		
		public TextView getSizeTextView() {
			if (this.sizeTextView==null) {
				this.sizeTextView = (TextView)rowView.findViewById(R.id.app_size_text);
			}
			return sizeTextView;
		}
		
		/**
		 * Unlike the other getters, this one calls findViewById on every call instead of reusing
		 * the stored field.
		 */
		public Button getUninstallBtn() {
			this.uninstallBtn = (Button)rowView.findViewById(R.id.uninstall_app_btn);
			return uninstallBtn;
		}
	}
	
}
