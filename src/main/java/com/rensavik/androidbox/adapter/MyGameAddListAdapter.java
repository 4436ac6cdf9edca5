/*
 * Shows installed games as selectable rows, each with an icon, a name, a formatted size and a
 * check box. A running count of checked rows switches the two submit buttons held as static fields
 * of MyGameAddPage. Clicking a row toggles its box. The box's change listener then updates the
 * item's flag, the checks array and the count, and redraws the list. Rows are recycled through a
 * ViewHolder stored in the view tag.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.MyGameAddPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.common.InstalledGameData;

import java.util.List;

public class MyGameAddListAdapter extends ArrayAdapter<InstalledGameData> {
	private Activity activity;
	private ListView listView;
	/**
	 * One flag per position, sized from the list given to the constructor and never resized
	 * afterwards.
	 */
	private boolean[] checks;
	/**
	 * Shared by every row's listener. It rises on each check and falls on each uncheck, so it
	 * equals the number of checked rows as long as every change goes through that listener.
	 */
	private int count = 0;
	public MyGameAddListAdapter(Activity activity,
			List<InstalledGameData> mygameAppList, ListView listView) {
		super(activity, 0, mygameAppList);
		this.activity = activity;
		this.listView = listView;
		this.checks = new boolean[mygameAppList.size()];
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The box is looked up from the clicked row view itself, so the toggle acts on the
				// row that was actually tapped.
				CheckBox checkBox =(CheckBox)view.findViewById(R.id.checkBox_select_game);  
				// The box's listener counts the selection and shows the buttons.
				checkBox.setChecked(!checkBox.isChecked());
			}
		});
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mygames_add_item, parent,
					false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final InstalledGameData gameData = getItem(position);
		
		viewHolder.getIvMyGameIcon().setImageDrawable(
				gameData.getIcon());
		viewHolder.getTvmyGameName().setText(gameData.getName());
		viewHolder.getTvmyGameSize().setText(
				FileUtils.formatFileSize(gameData.getSizelength()));
		// Restored with no listener, so a recycled box's state is not counted again.
		viewHolder.getCheckGame().setOnCheckedChangeListener(null);
		// The box shows as checked only when both the item flag and checks[position] are true.
		if (gameData.isIscheck()) {
			// Unchecking clears only the item flag and leaves checks[position] true. After one
			// uncheck, the item flag is what keeps the box cleared on later binds.
			viewHolder.getCheckGame().setChecked(checks[position]);
		}else {
			viewHolder.getCheckGame().setChecked(false);
		}
		viewHolder.getCheckGame().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					checks[position] = true;
					gameData.setIscheck(true);
					// Two checks make count 2. Unchecking one makes it 1, so btnSubmit stays
					// visible until the last box is cleared.
					count++;
				}else{
					gameData.setIscheck(false);
					count--;
				}
				if (count>0) {
					MyGameAddPage.btnSubmit.setVisibility(View.VISIBLE);
					MyGameAddPage.btnSubmithui.setVisibility(View.GONE);
				}else {
					MyGameAddPage.btnSubmit.setVisibility(View.GONE);
					MyGameAddPage.btnSubmithui.setVisibility(View.VISIBLE);
				}
				// Redrawing rebinds the visible rows. getView detaches the listener before
				// restoring each box, so the rebind does not change count.
				notifyDataSetChanged();  
			}
		});
		return convertView;
	}

	public class ViewHolder {
		private View view;
		private ImageView ivMyGameIcon;
		private TextView tvmyGameName;
		private TextView tvmyGameSize;
		private CheckBox checkGame;

		public ViewHolder(View view) {
			super();
			this.view = view;
		}

		/**
		 * Each getter finds its view once on first use and returns the stored reference after
		 * that.
		 */
		public ImageView getIvMyGameIcon() {
			if (this.ivMyGameIcon == null) {
				this.ivMyGameIcon = (ImageView) view
						.findViewById(R.id.add_game_item_icon);
			}
			return this.ivMyGameIcon;
		}

		public TextView getTvmyGameName() {
			if (this.tvmyGameName == null) {
				this.tvmyGameName = (TextView) view
						.findViewById(R.id.add_game_name_tv);
			}
			return this.tvmyGameName;
		}
		public TextView getTvmyGameSize() {
			if (this.tvmyGameSize == null) {
				this.tvmyGameSize = (TextView) view
						.findViewById(R.id.tv_mygame_add_size);
			}
			return this.tvmyGameSize;
		}

		public CheckBox getCheckGame() {
			if (this.checkGame == null) {
				this.checkGame = (CheckBox) view.findViewById(R.id.checkBox_select_game);
			}
			return this.checkGame;
		}
	}

}
