/*
 * Lists image groups, one row per ImageBean, and gives each row two labels cut from the bean's
 * folder name plus a nested grid of that group's images. The folder name serves both as display
 * text and, parsed as an int, as the key into the TreeMap that supplies each grid's ImageBeanInfo
 * list. The setters replace the map, or the map and the list together, and rows bound afterwards
 * use the new data.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.ImageBean;
import com.rensavik.androidbox.common.ImageBeanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class FindImageViewListAdapter extends BaseAdapter
{
	protected LayoutInflater mInflater;
	/**
	 * Maps a folder name parsed as an int to the images in that folder, and is looked up once for
	 * each bound row.
	 */
	private TreeMap<Integer, List<ImageBeanInfo>> mGroup;
	private Context context;
	private  List<ImageBeanInfo> listUrl = new ArrayList<ImageBeanInfo>();
	private FindImageChildAdapter adapter;
	private List<ImageBean> list;
	public FindImageViewListAdapter(Context context, List<ImageBean> list,
			TreeMap<Integer, List<ImageBeanInfo>> mGruopMap)
	{
		this.list = list;
		mGroup = mGruopMap;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ImageBean mImageBean = list.get(position);
		ViewHolder holder = null;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(
					R.layout.screenshot_listview_itemgrid, null);
			holder = new ViewHolder();
			holder.mTextViewTitle = (TextView) convertView
					.findViewById(R.id.date);
			holder.tv_yearMonth=(TextView) convertView
					.findViewById(R.id.date_year_month);
			holder.mGrid = (GridView) convertView.findViewById(R.id.mGrid);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// An empty group gets blank labels but still gets a child grid from the map lookup below.
		if (mImageBean.getImageCount() == 0)
		{
			holder.mTextViewTitle.setText("");
			holder.tv_yearMonth.setText("");
			
		}
		else
		{
		
			// The folder name must be at least six characters long: for "12345678" the title is
			// "78" and the second label is "1234-56".
			holder.mTextViewTitle.setText(mImageBean.getFolderName().substring(6));
			holder.tv_yearMonth.setText(mImageBean.getFolderName().substring(0, 4)+"-"+
					mImageBean.getFolderName().substring(4, 6));
			
		}
		
		// Integer.parseInt throws on a non-numeric folder name, and a name that has no entry in
		// the map yields null here.
		listUrl = mGroup
				.get(Integer.parseInt(list.get(position).getFolderName()));
		// A new child adapter is made on every bind, so a recycled row's grid is rebuilt for its
		// new group; the two fields keep only the most recent list and adapter.
		adapter = new FindImageChildAdapter(context,
				listUrl, holder.mGrid, mImageBean.getFolderName());
		holder.mGrid.setAdapter(adapter);

		return convertView;
	}
	
	public void setChildAdapterData(TreeMap<Integer, List<ImageBeanInfo>> mGroup)
	{
		this.mGroup=mGroup;
	}
	
	public void setAdapterData(TreeMap<Integer, List<ImageBeanInfo>> mGroup,
			List<ImageBean> list)
	{
		this.mGroup=mGroup;
		this.list=list;
	}
	
	public static class ViewHolder
	{
		public TextView mTextViewTitle;
		public TextView tv_yearMonth;
		public GridView mGrid;
	}
}
