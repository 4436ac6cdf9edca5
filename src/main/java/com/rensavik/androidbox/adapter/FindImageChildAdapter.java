/*
 * Backs a grid with one day's screenshots, where each cell shows a downsampled picture and a
 * checkbox that appears only while the item is flagged visible. The constructor attaches the
 * grid's click handler, so clicks and cell binding read the same `infoList`. A click either
 * toggles selection through `FindImagePage.setCheckboxData`, keyed by `folderName` and image path,
 * or opens the picture full size. Thumbnails are decoded synchronously in `getView` on every bind.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.rensavik.androidbox.FindImageBigPage;
import com.rensavik.androidbox.FindImagePage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.ImageBeanInfo;

import java.util.List;

/**
 * 一天的截图网格。编辑状态下每格显示勾选框，点击勾选/取消并告诉 FindImagePage；
 * 否则点击打开大图页面。
 */
public class FindImageChildAdapter extends BaseAdapter
{
	// 缩略图的边长（像素）
	private static final int THUMB_SIZE = 200;

	/**
	 * Shared with the click listener, so a position from the grid indexes the same list that
	 * `getView` binds.
	 */
	private final List<ImageBeanInfo> infoList;
	private final String folderName;
	private final LayoutInflater inflater;

	public FindImageChildAdapter(final Context context, List<ImageBeanInfo> infoList,
			GridView gridView, String folderName)
	{
		this.infoList = infoList;
		this.folderName = folderName;
		this.inflater = LayoutInflater.from(context);
		// The adapter takes over the grid's item click handler; setting another listener on the
		// grid later would replace this one.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				ImageBeanInfo info = FindImageChildAdapter.this.infoList.get(position);
				// The item's visible flag doubles as the edit-mode switch: it decides both whether
				// the checkbox shows and what a click does.
				if (info.isVisible())
				{
					// setCheckboxData 改勾选状态并更新计数和按钮
					FindImagePage.setCheckboxData(FindImageChildAdapter.this.folderName,
							info.getImagePath(), !info.isCheck());
					// The checkbox is set from `info` after the call, so it shows whatever state
					// `setCheckboxData` left rather than a locally flipped value.
					CheckBox cb = (CheckBox) view.findViewById(R.id.findimage_child_check);
					cb.setChecked(info.isCheck());
				}
				else
				{
					Intent intent = new Intent(context, FindImageBigPage.class);
					intent.putExtra("url", info.getImagePath());
					context.startActivity(intent);
				}
			}
		});
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, but `getItem` and `getView` still expect a non-null list.
		return infoList == null ? 0 : infoList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return infoList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageBeanInfo info = infoList.get(position);
		View cellView = convertView;
		if (cellView == null)
		{
			// Inflated without a parent, so the grid's own layout params are applied when the cell
			// is attached.
			cellView = inflater.inflate(R.layout.findimage_child_item, null);
		}
		ImageView imageView = (ImageView) cellView.findViewById(R.id.findimage_child_img);
		CheckBox checkBox = (CheckBox) cellView.findViewById(R.id.findimage_child_check);

		// A failed decode (missing or unreadable file) returns null and the cell falls back to the
		// default image.
		Bitmap bitmap = decodeThumb(info.getImagePath());
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			imageView.setImageResource(R.drawable.app_detail_img_defalt);
		}
		// GONE rather than INVISIBLE, so outside edit mode the checkbox takes no space in the
		// cell.
		checkBox.setVisibility(info.isVisible() ? View.VISIBLE : View.GONE);
		checkBox.setChecked(info.isCheck());
		return cellView;
	}

	/**
	 * 按缩略图大小抽样读取截图，免得整张图读进内存。
	 */
	private Bitmap decodeThumb(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image's width and height; no pixels are allocated and the call
		// returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Doubling keeps the sample size a power of two. Example: 1080x1920 gives 540x960 and
		// 270x480, both sides at least 200, so the sample becomes 4; at 8 the width would be 135,
		// so the loop stops.
		int sample = 1;
		// Both sides must stay at least `THUMB_SIZE` after halving, so the shorter side decides
		// the factor. An unreadable file reports negative sizes and leaves the sample at 1.
		while (options.outWidth / (sample * 2) >= THUMB_SIZE
				&& options.outHeight / (sample * 2) >= THUMB_SIZE)
		{
			sample *= 2;
		}
		// The flag has to be cleared, or the second decode would again return only the bounds.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
