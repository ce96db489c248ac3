/*
 * Drives a ViewPager instead of fragment transactions: selecting a tab moves the pager to the
 * tab's position, and select and unselect events carry the fragment set by setFragment or else the
 * adapter's item at that position.
 */
package com.pelbetix.lib.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

public class PagedFragmentsTabListener<T extends Fragment> extends FragmentsTabListener<T> {
	private final ViewPager viewPager;
	
	public PagedFragmentsTabListener(Activity activity, ViewPager viewPager, String fragmentTag, Class<T> fragmentClass, OnFragmentTabChangeListener changeListener) {
		this(activity, viewPager, fragmentTag, fragmentClass, changeListener, null);
	}
	
	public PagedFragmentsTabListener(Activity activity, ViewPager viewPager, String fragmentTag, Class<T> fragmentClass, OnFragmentTabChangeListener changeListener, Bundle args) {
		super(activity, fragmentTag, fragmentClass, changeListener, args);
		this.viewPager = viewPager;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
		
		// The cast requires the pager's adapter to be a FragmentPagerAdapter; a stored fragment
		// skips the lookup.
		Fragment fragment = this.fragment != null ?
			this.fragment :
			((FragmentPagerAdapter) viewPager.getAdapter()).getItem(tab.getPosition());
		
		// No created or attached events fire here, and none at all if no fragment is found.
		if (fragment != null) {
			changeNotifier.notifyFragmentTabSelected(fragment);
		}
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment = this.fragment != null ?
				this.fragment :
				((FragmentPagerAdapter) viewPager.getAdapter()).getItem(tab.getPosition());
		
		if (fragment != null) {
			changeNotifier.notifyFragmentTabUnselected(fragment);
		}
	}
	
	/**
	 * Its stored value is also what the inherited reselect handler reports.
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = (T) fragment;
	}
}
