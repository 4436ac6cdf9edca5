/*
 * Joins several adapters into one list, each section being a header row followed by that adapter's
 * rows. Every position method walks the sections in order, subtracting each section's size (its
 * count plus one for the header) until the position falls inside one. View types are renumbered so
 * each section's types get their own range after the header type, letting the list recycle views
 * per type. Changes in any child adapter refresh the whole list through one shared observer.
 */
package com.rensavik.androidbox.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分段列表：每段一个标题行加它自己的适配器。标题行总是显示（段为空也显示），不可点击。
 * 子类给出标题行的视图。
 */
public abstract class SectionedAdapter extends BaseAdapter
{
	/**
	 * Type 0 is reserved for headers; child types start at 1.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private final List<Section> sections = new ArrayList<Section>();

	// 子适配器数据变化时整个列表跟着刷新
	private final DataSetObserver sectionObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	};

	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);

	/**
	 * Sections keep the order they are added in. The observer is registered but never removed, so
	 * the child keeps a reference to this adapter.
	 */
	public void addSection(String caption, Adapter adapter)
	{
		sections.add(new Section(caption, adapter));
		adapter.registerDataSetObserver(sectionObserver);
	}

	/**
	 * Example: sections of 2 and 3 rows give sizes 3 and 4. Position 4 skips the first section
	 * (now 1) and lands on item 0 of the second. Position 0 of a section returns the `Section`
	 * itself.
	 */
	@Override
	public Object getItem(int position)
	{
		for (Section section : sections)
		{
			if (position == 0)
			{
				return section;
			}
			int size = section.adapter.getCount() + 1;
			if (position < size)
			{
				return section.adapter.getItem(position - 1);
			}
			position -= size;
		}
		// Reached only for positions at or past `getCount`.
		return null;
	}

	@Override
	public int getCount()
	{
		int total = 0;
		for (Section section : sections)
		{
			// The extra one is the header row, which is counted even when the section is empty.
			total += section.adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount()
	{
		// Starts at 1 for the header type. Example: children with 1 and 2 types give 4 types in
		// all.
		int total = 1;
		for (Section section : sections)
		{
			total += section.adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Each child's types are shifted past the header and past earlier sections' types. With
		// children of 1 and 2 types, the first uses type 1 and the second types 2 and 3.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Section section : sections)
		{
			if (position == 0)
			{
				return TYPE_SECTION_HEADER;
			}
			int size = section.adapter.getCount() + 1;
			if (position < size)
			{
				return typeOffset + section.adapter.getItemViewType(position - 1);
			}
			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}
		// A position past the end gives -1, which `isEnabled` treats as enabled.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Header rows are the only disabled rows, so they ignore clicks.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Counts sections so the header callback knows which one it is drawing.
		int sectionIndex = 0;
		for (Section section : sections)
		{
			if (position == 0)
			{
				return getHeaderView(section.caption, sectionIndex, convertView, parent);
			}
			int size = section.adapter.getCount() + 1;
			if (position < size)
			{
				// The recycled view passed on came from a row of the same shifted type, so the
				// child gets back one of its own views.
				return section.adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			sectionIndex++;
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private static class Section
	{
		String caption;
		Adapter adapter;

		Section(String caption, Adapter adapter)
		{
			this.caption = caption;
			this.adapter = adapter;
		}
	}
}
