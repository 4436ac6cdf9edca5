package com.rensavik.androidbox.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 页面适配器：每页一个Fragment。FragmentPagerAdapter 会调用 setUserVisibleHint，页面显示时再加载数据。
 */
public class MypagerAdapter extends FragmentPagerAdapter
{
	private List<Fragment> fragmentsList;

	public MypagerAdapter(FragmentManager fm, List<Fragment> fragments)
	{
		super(fm);
		this.fragmentsList = fragments;
	}

	@Override
	public Fragment getItem(int position)
	{
		return fragmentsList.get(position);
	}

	@Override
	public int getCount()
	{
		return fragmentsList.size();
	}
}
