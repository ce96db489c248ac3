/*
 * A CheckedTextView whose constructors forward to the matching superclass constructors.
 */
package com.pelbetix.lib.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class ListItemChecked extends CheckedTextView {
	
	public ListItemChecked(Context context) {
		super(context, null);
	}

	public ListItemChecked(Context context, AttributeSet attrs) {
		// Passes defStyle 0, so no default style attribute is looked up.
		super(context, attrs, 0);
	}
	
	public ListItemChecked(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
