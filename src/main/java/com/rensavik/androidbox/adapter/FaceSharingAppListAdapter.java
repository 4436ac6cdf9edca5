/*
 * Shows installed packages in a grid where each cell has an icon, a label, the APK size and a
 * checkbox, and tracks which packages the user picks for sharing. The constructor makes a tap
 * anywhere on a cell flip that cell's checkbox. The checkbox listener added in getView then
 * records the choice in the isSelected map, keyed by APK path. That same listener keeps
 * FaceSharingSelectPage's static share buttons, its checkNum counter and its sumSize total in step
 * with the selection, so those statics must exist before any cell is toggled.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.FaceSharingSelectPage;
import com.rensavik.androidbox.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FaceSharingAppListAdapter extends ArrayAdapter<PackageInfo>
{

	private GridView gridView;
	private Context context;
	/**
	 * Keys are publicSourceDir paths, and only checked packages have an entry, because unchecking
	 * removes the key rather than storing false.
	 */
	private HashMap<String, Boolean> isSelected;

	public FaceSharingAppListAdapter(Activity activity,
			List<PackageInfo> myAppList, GridView gridView)
	{
		super(activity, 0, myAppList);
		this.context = activity;
		this.isSelected = new HashMap<String, Boolean>();
		this.gridView = gridView;
		this.gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long index)
					{
						// Flipping the box here fires the OnCheckedChangeListener set in getView,
						// so a tap on the cell and a tap on the box update the selection in the
						// same way.
						CheckBox cb = (CheckBox) arg1
								.findViewById(R.id.checkBox_facesharing_select);
						if (cb.isChecked())
						{
							cb.setChecked(false);
						}
						else
						{
							cb.setChecked(true);
						}
					}
				});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final PackageInfo appPackageInfo = this.getItem(position);
		// The APK path serves both as the selection key and as the file whose length gives the
		// displayed size.
		final String appnamePath = appPackageInfo.applicationInfo.publicSourceDir;
		// A fresh row is inflated on every call, so the ViewHolder is new each time and no
		// checkbox listener is shared between rows.
		View view = ((Activity) getContext()).getLayoutInflater().inflate(
				R.layout.fragment_facesharing_select_item, null);

		ViewHolder viewHolder = new ViewHolder(view);
		view.setTag(viewHolder);
		viewHolder = (ViewHolder) view.getTag();
		view.setPadding(0, 0, 0, 0);
		// 设置应用图标、
		ImageView icoImageView = viewHolder.getIvMyGameIcon();
		
		icoImageView.setImageDrawable(appPackageInfo.applicationInfo
				.loadIcon(context.getPackageManager()));
		// 设置应用名称
		viewHolder.getTvmyGameName().setText(
				appPackageInfo.applicationInfo.loadLabel(
						getContext().getPackageManager()).toString());
		// 获取应用大小
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		// The file length in bytes is cut to an int and then shown in megabytes with two decimals:
		// 5242880 bytes gives 5242880/1024/1024 = 5.0, which is formatted as "5.00" and displayed
		// as "5.00MB".
		int size = new Long(new File(appPackageInfo.applicationInfo.publicSourceDir).length()).intValue();
		// US symbols keep '.' as the decimal separator, so Float.parseFloat in the listener can
		// read apkFileSize back whatever the device locale is.
		final String apkFileSize =df.format(size/1024f/1024f );
		viewHolder.getTvSize().setText(apkFileSize+"MB");

		
		// The stored choice is restored before the listener is attached, so drawing a row never
		// counts it a second time; a path with no entry shows unchecked.
		viewHolder.getCheckGame().setChecked(
				getIsSelected().get(appnamePath) == null ? false
						: getIsSelected().get(appnamePath));
		viewHolder.getCheckGame().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							getIsSelected().put(appnamePath, true);
							// Right after the put, the map always holds a true, so every check
							// shows the share button and hides its counterpart.
							if (getIsSelected().containsValue(true))
							{
								FaceSharingSelectPage.btnShare
										.setVisibility(View.VISIBLE);
								FaceSharingSelectPage.btnShareno
								.setVisibility(View.GONE);
							}
							// Each check adds one to the count and adds this row's formatted
							// megabytes to the total; the else branch subtracts the same parsed
							// string, so repeated on/off toggles cancel out.
							FaceSharingSelectPage.checkNum++;
							FaceSharingSelectPage.sumSize=FaceSharingSelectPage.sumSize+Float.parseFloat(apkFileSize);
						}
						else
						{
							// Removing the key instead of storing false lets containsValue(true)
							// alone tell whether anything is still selected.
							getIsSelected().remove(appnamePath);
							if (!getIsSelected().containsValue(true))
							{
								FaceSharingSelectPage.btnShare
										.setVisibility(View.GONE);
								FaceSharingSelectPage.btnShareno
								.setVisibility(View.VISIBLE);
							}
							FaceSharingSelectPage.checkNum--;
							FaceSharingSelectPage.sumSize=FaceSharingSelectPage.sumSize-Float.parseFloat(apkFileSize);
						}

					}
				});

		return view;
	}

	public class ViewHolder
	{

		private TextView tvSize;	
		private TextView tvmyGameName;
		private ImageView ivMyGameIcon;
		private CheckBox checkGame;
		private View view;
		
		
		public CheckBox getCheckGame()
        {
            if (checkGame == null)
            {
            	checkGame = (CheckBox) view.findViewById(R.id.checkBox_facesharing_select);
            }
            return checkGame;
        }

		public ViewHolder(View view)
		{
			this.view = view;
		}

		public TextView getTvSize()
		{
			if (tvSize == null)
			{
				tvSize = (TextView) view
						.findViewById(R.id.tv_facesharing_select_size);
			}
			return tvSize;
		}
		
		public ImageView getIvMyGameIcon()
		{
			if (ivMyGameIcon == null)
			{
				ivMyGameIcon = (ImageView) view
						.findViewById(R.id.iv_facesharing_select_icon);
			}
			return ivMyGameIcon;
		}
		
		public TextView getTvmyGameName()
		{
			if (tvmyGameName == null)
			{
				tvmyGameName = (TextView) view
						.findViewById(R.id.tv_facesharing_select_name);
			}
			return tvmyGameName;
		}
	

	}
	 // 这里需要公开一个方法将isSelected这个更改后的map传出去
    public void setIsSelected(HashMap<String, Boolean> isSelected)
    {
        // Replaces the whole map, and rows drawn after this call read their checked state from the
        // new map.
        this.isSelected = isSelected;
    }

    public HashMap<String, Boolean> getIsSelected()
    {
        return isSelected;
    }

}
