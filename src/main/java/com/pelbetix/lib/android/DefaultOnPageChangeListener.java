/*
 * Keeps the action bar's tab selection in step with the pager: showing page n selects navigation
 * item n, so pages and tabs must share one order.
 */
package com.pelbetix.lib.android;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

/**
 * Selects the action bar tab of the page shown.
 */
public class DefaultOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final ActionBar actionBar;

    public DefaultOnPageChangeListener(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public void onPageSelected(int position) {
        actionBar.setSelectedNavigationItem(position);
    }
}
