package com.pelbetix.lib.android;

import android.os.Bundle;

/**
 * A list screen whose layout, holding the list view @android:id/list, comes from getLayout().
 */
public abstract class ListActivity extends android.app.ListActivity {

    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
    }
}
