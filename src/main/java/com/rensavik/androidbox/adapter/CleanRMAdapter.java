/*
 * Lists CleanFile entries with icon, name and formatted size. Tapping a row's clear area opens the
 * system application details screen for that entry's package.
 */
package com.rensavik.androidbox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.CleanFile;
import com.rensavik.androidbox.common.FileUtils;

import java.util.List;

public class CleanRMAdapter extends ArrayAdapter<CleanFile> {
	/**
	 * Kept so the click listener can start the settings activity from this Activity.
	 */
	private Context context;

	public CleanRMAdapter(Activity activity,List<CleanFile> cleanRAMList){
		super(activity,0,cleanRAMList);
		this.context=activity;
		
	}
	
	@SuppressLint({ "UseValueOf", "InlinedApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CleanFile cleanRAM=getItem(position);
		Activity activity=(Activity)getContext();
		ViewHolder holder;
        // Inflates only when nothing is recycled and caches child lookups in a ViewHolder stored
        // as the row's tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.clean_mobile_ram_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
        	holder=(ViewHolder)convertView.getTag();
        }
        ImageView icoImageView = holder.getIvCleanIcon();		
        // The drawable is set as given, with no fallback, so a null icon leaves the image view
        // empty.
        icoImageView.setImageDrawable(cleanRAM.getIcons());	
        holder.getTvCleanName().setText(cleanRAM.getName());
        holder.getTvSize().setText(FileUtils.formatFileSize(cleanRAM.getSize()));
        // The listener is replaced on every bind, so a recycled row always opens the package of
        // the item it currently shows.
        holder.getLayoutClear().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // A URI of the form package:<name> is what ACTION_APPLICATION_DETAILS_SETTINGS
				 // uses to choose the app whose details page opens.
				 Uri packageURI = Uri.parse("package:"+cleanRAM.getPackagename());   
        		   Intent intent=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);     
        		   context.startActivity(intent);
			}
		});

        return convertView;
	}
	
	/**
	 * Each getter looks its view up once on first use and reuses it afterwards.
	 */
	public class ViewHolder {
	    private View view;
	    private ImageView ivCleanIcon;
	    private TextView tvCleanName;
	    private TextView tvSize;
	    private LinearLayout layoutClear;
	    public ViewHolder(View view) {
	      this.view = view;
	    }
	    public TextView getTvSize() {
	      if (tvSize == null) {
	    	  tvSize = (TextView) view.findViewById(R.id.tv_clean_ram_size);
	      }
	      return tvSize;
	    }
	    public ImageView getIvCleanIcon() {
		      if (ivCleanIcon == null) {
		    	  ivCleanIcon = (ImageView) view.findViewById(R.id.iv_clean_ram_icon);
		      }
		      return ivCleanIcon;
		    }
	    public TextView getTvCleanName() {
		      if (tvCleanName == null) {
		    	  tvCleanName = (TextView) view.findViewById(R.id.tv_clean_ram_name);
		      }
		      return tvCleanName;
		    }
	    public LinearLayout getLayoutClear() {
		      if (layoutClear == null) {
		    	  layoutClear = (LinearLayout) view.findViewById(R.id.layout_clean_delete);
		      }
		      return layoutClear;
		    }
	  }
}
