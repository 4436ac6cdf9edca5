/*
 * Same pager adapter under a second name; it adds nothing to `MyFragmentPagerAdapter`.
 */
package com.rensavik.androidbox.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * 与 MyFragmentPagerAdapter 相同的页面适配器（GameMainPage、MainAppDetail 用这个名字）。
 */
public class MypagerAdapter extends MyFragmentPagerAdapter
{
	public MypagerAdapter(FragmentManager fm, List<Fragment> fragments)
	{
		super(fm, fragments);
	}
}
