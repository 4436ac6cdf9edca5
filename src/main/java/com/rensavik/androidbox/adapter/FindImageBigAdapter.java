/*
 * Shows each image file path in the list as a fully decoded bitmap, with one ImageView per row,
 * and reuses inflated rows through the ViewHolder stored in their tag.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.rensavik.androidbox.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 大图片适配器
 */
public class FindImageBigAdapter extends ArrayAdapter<String>
{
	private Activity activity;

	public FindImageBigAdapter(Activity activity, List<String> imagelist)
	{
		super(activity, 0, imagelist);
		this.activity = activity;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final String imageinfo = this.getItem(position);
		ViewHolder viewHolder = null;
		
		if (convertView == null)
		{
			convertView =  activity.getLayoutInflater().inflate(R.layout.findmain_image_big_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} 
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		convertView.setPadding(0, 0, 0, 0);
		
		// The file is decoded again on every bind, including when a recycled row is shown again.
		Bitmap bmp = convertToBitmap(imageinfo);
		viewHolder.getIvMyGameIcon().setImageBitmap(bmp);
		
		return convertView;
	}
	/**
     * 通过图片路径变成bitmap
     */
    public Bitmap convertToBitmap(String path)
    {  
        // Default options decode the file at its stored size, with no sampling down.
        BitmapFactory.Options opts = new BitmapFactory.Options();  
        
        // A file that cannot be decoded (e.g. deleted meanwhile) gives no bitmap: the cell stays empty.
        WeakReference<Bitmap> weak = new WeakReference<Bitmap>(BitmapFactory.decodeFile(path, opts));    
        Bitmap decoded = weak.get();
        if (decoded == null) return null;
        // The returned bitmap is built by Bitmap.createBitmap from the decoded one; the weak
        // reference only wraps the decode result up to this point.
        return Bitmap.createBitmap(decoded);
    }  
    public class ViewHolder
	{
		private ImageView ivMyGameIcon;
		private View view;

		public ViewHolder(View view)
		{
			this.view = view;
		}

		
		/**
		 * Looks the ImageView up on the first call and keeps it for later binds of the same row.
		 */
		public ImageView getIvMyGameIcon()
		{
			if (ivMyGameIcon == null)
			{
				ivMyGameIcon = (ImageView) view
						.findViewById(R.id.iv_findimage_big_icon);
			}
			return ivMyGameIcon;
		}
	}
}
