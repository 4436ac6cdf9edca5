/*
 * Shows a list of category labels as rows, each row pairing the label text with an icon chosen
 * from the label. The adapter keeps the caller's list and reads it on every call, so getCount,
 * getItem and getView all index the same data, and getItemId reuses the position. Each getView
 * call inflates a row layout, fills its text and icon, and returns it to the list view.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;

import java.util.List;

public class onLineClassyAdapter extends BaseAdapter {

	/**
	 * The labels, one per row; this is the reference passed in, so row count and contents follow
	 * whatever the caller's list holds when the list view asks.
	 */
	private final List<String> list;
	private final Context context;

	public onLineClassyAdapter(List<String> str, Context context) {
		this.list = str;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Ids are positions, so a row's id changes when items are inserted or removed ahead of it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not read; passing null as root
		// inflates the item layout without the parent's layout params.
		View v = View.inflate(context, R.layout.online_classy_item, null);
		TextView tv = (TextView) v.findViewById(R.id.item_text);
		ImageView icon = (ImageView) v.findViewById(R.id.classify_icon);
		tv.setText(list.get(position));
		// Tests the label against each fixed string in turn and sets the drawable of the first
		// match; once one branch matches the rest are skipped, and a label matching none keeps
		// whatever icon the layout itself sets.
		if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_dongzuo);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_maoxian);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_tiyu);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.xiuxian);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_qipai);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_moni);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_celue);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_yangcheng);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_sheji);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_gedou);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_feixing);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_jingsu);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_qita);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_ol_huihe);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_celue);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.xiuxian);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_juese);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_ol_jishi);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_moni);
		}else if(list.get(position).equals("")){
			icon.setImageResource(R.drawable.gameclass_single_yangcheng);
		}
		return v;
	}

}
