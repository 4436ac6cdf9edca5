/*
 * Lists files received or sent face to face, with icon, name, version, size and a checkbox per
 * row. Selections live in a static map keyed by record id, shared by every instance and readable
 * through `getIsSelected`. The checked total is kept in `FaceSharingHistoryPage.sumNum`: changed
 * by each checkbox toggle and recounted in `notifyDataSetChanged`. Building a new adapter resets
 * both.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.FaceSharingHistoryPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.ShareFileEntity;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 面对面传送的文件列表（接收结果、历史记录）：图标、名称、版本、大小和勾选框。
 * 勾选按记录id存在静态的 isSelected 里，勾选数记在 FaceSharingHistoryPage.sumNum。
 */
public class ReceviceListAdapter extends BaseAdapter
{
	/**
	 * Static and keyed by record id rather than position, so selection survives row recycling and
	 * list reordering. The constructor replaces the map, so a reference taken earlier from
	 * `getIsSelected` goes stale.
	 */
	private static Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private final Activity activity;
	private final List<ShareFileEntity> fileList;
	/**
	 * Two decimals: a size of 3.456 shows as "3.46M".
	 */
	private final DecimalFormat df = new DecimalFormat("0.00");

	public ReceviceListAdapter(Activity activity, List<ShareFileEntity> fileList)
	{
		this.activity = activity;
		this.fileList = fileList;
		// 新列表从无勾选开始
		isSelected = new HashMap<Integer, Boolean>();
		FaceSharingHistoryPage.sumNum = 0;
	}

	/**
	 * Hands out the live map itself, so changes made by the caller go straight into the adapter's
	 * selection state.
	 */
	public static Map<Integer, Boolean> getIsSelected()
	{
		return isSelected;
	}

	@Override
	public int getCount()
	{
		return fileList == null ? 0 : fileList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 列表变了（如删除之后），不在列表里的勾选作废，勾选数重新计算。
	 */
	@Override
	public void notifyDataSetChanged()
	{
		// Prunes selections whose record left the list and recounts the true ones. Example: map
		// {1:true, 2:false, 5:true} with ids 1 and 2 still listed drops 5 and gives a total of 1.
		Iterator<Map.Entry<Integer, Boolean>> it = isSelected.entrySet().iterator();
		int sum = 0;
		while (it.hasNext())
		{
			Map.Entry<Integer, Boolean> entry = it.next();
			boolean inList = false;
			// A linear scan per entry, so the cost grows with selections times rows.
			for (ShareFileEntity entity : fileList)
			{
				if (entity.getId() == entry.getKey())
				{
					inList = true;
					break;
				}
			}
			if (!inList)
			{
				it.remove();
			}
			else if (entry.getValue())
			{
				sum++;
			}
		}
		FaceSharingHistoryPage.sumNum = sum;
		// Runs after the recount, so views rebound by the refresh see the updated total.
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ShareFileEntity entity = fileList.get(position);
		View rowView = convertView;
		if (rowView == null)
		{
			rowView = activity.getLayoutInflater().inflate(
					R.layout.recevice_list_item, null);
		}
		ImageView iconView = (ImageView) rowView.findViewById(R.id.recevice_item_icon);
		TextView nameView = (TextView) rowView.findViewById(R.id.recevice_item_name);
		TextView versionView = (TextView) rowView.findViewById(R.id.recevice_item_version);
		TextView sizeView = (TextView) rowView.findViewById(R.id.recevice_item_size);
		CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.recevice_item_check);

		nameView.setText(entity.getGamename());
		versionView.setText("版本：" + entity.getVersion());
		sizeView.setText(df.format(entity.getSize()) + "M");

		// 收到的安装包在本机时取它的图标
		iconView.setImageResource(R.drawable.default_image);
		if (entity.getFilepath() != null)
		{
			PackageManager pm = activity.getPackageManager();
			// Reads the package metadata straight from the archive file. A path that is not a
			// valid package yields null and the default icon stays.
			PackageInfo info = pm.getPackageArchiveInfo(entity.getFilepath(), 0);
			if (info != null && info.applicationInfo != null)
			{
				// `loadIcon` resolves resources from these paths; for an uninstalled archive they
				// must point at the file itself.
				info.applicationInfo.sourceDir = entity.getFilepath();
				info.applicationInfo.publicSourceDir = entity.getFilepath();
				iconView.setImageDrawable(info.applicationInfo.loadIcon(pm));
			}
		}

		// 先去掉旧的监听再恢复勾选状态，复用的行不会改到别的记录
		checkBox.setOnCheckedChangeListener(null);
		// A record never toggled has no entry and shows unchecked.
		Boolean checked = isSelected.get(entity.getId());
		checkBox.setChecked(checked != null && checked);
		// Attached only after `setChecked`, so restoring the saved state does not count as a user
		// toggle.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Every real toggle moves `sumNum` by one, so the total stays equal to the number
				// of true entries.
				isSelected.put(entity.getId(), isChecked);
				if (isChecked)
				{
					FaceSharingHistoryPage.sumNum++;
				}
				else
				{
					FaceSharingHistoryPage.sumNum--;
				}
			}
		});
		return rowView;
	}
}
