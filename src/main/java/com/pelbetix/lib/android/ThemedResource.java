package com.pelbetix.lib.android;

import android.content.Context;
import android.util.TypedValue;

public class ThemedResource {

	public static int getThemedResourceId(Context ctx, int attrSecondary) {
		TypedValue typedValue = new TypedValue();
		// The true flag resolves theme references down to the final resource id.
		ctx.getTheme().resolveAttribute(attrSecondary, typedValue, true);
		return typedValue.resourceId;
	}
}
