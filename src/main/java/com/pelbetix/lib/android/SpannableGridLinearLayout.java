/*
 * Sizes itself from its place in a parent GridLayout: reflection reads the span interval held in
 * its row and column specs, and each spanned cell is a square whose side is the screen width over
 * the parent's column count. The reflected fields are found lazily and cached in static fields
 * behind synchronized getters, shared by all instances.
 */
package com.pelbetix.lib.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/**
 * Sizes itself to its grid span, each cell being a square of screen width divided by the parent's column count.
 */
public class SpannableGridLinearLayout extends LinearLayout {
	private static Field spanField;
	private static Field minField;
	private static Field maxField;
	
	public SpannableGridLinearLayout(Context context) {
		super(context);
	}
	
	public SpannableGridLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpannableGridLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns null if GridLayout.Spec declares no field named span; a failed lookup is retried on
	 * the next call because the cache stays null.
	 */
	private static synchronized Field getSpanField() {
		if (spanField == null) {
			Class<?> specClass = GridLayout.Spec.class;
			try {
				spanField = specClass.getDeclaredField("span");
				spanField.setAccessible(true);
			} catch (NoSuchFieldException e) {
			}
		}
		
		return spanField;
	}
	
	/**
	 * Interval is found by its simple name among GridLayout's declared inner classes, because it
	 * is not public; for the same reason its fields are made accessible.
	 */
	private static synchronized Field getMinField() {
		// Scans GridLayout's declared classes for one named Interval; if none matches or it lacks
		// min, the field stays null.
		if (minField == null) {
			Class<?> gridLayoutClass = GridLayout.class;
			Class<?>[] gridLayoutInnerClasses = gridLayoutClass.getDeclaredClasses();
			
			for (Class<?> innerClass : gridLayoutInnerClasses) {
				if (innerClass.getSimpleName().equals("Interval")) {
					try {
						minField = innerClass.getDeclaredField("min");
						minField.setAccessible(true);
					} catch (NoSuchFieldException e) {
					}
					break;
				}
			}
		}
		
		return minField;
	}
	
	private static synchronized Field getMaxField() {
		if (maxField == null) {
			Class<?> gridLayoutClass = GridLayout.class;
			Class<?>[] gridLayoutInnerClasses = gridLayoutClass.getDeclaredClasses();
			
			for (Class<?> innerClass : gridLayoutInnerClasses) {
				if (innerClass.getSimpleName().equals("Interval")) {
					try {
						maxField = innerClass.getDeclaredField("max");
						maxField.setAccessible(true);
					} catch (NoSuchFieldException e) {
					}
					break;
				}
			}
		}
		
		return maxField;
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Both casts require the view to sit directly in a GridLayout; any other parent throws
		// ClassCastException.
		GridLayout.LayoutParams lp = (GridLayout.LayoutParams) getLayoutParams();
		GridLayout parentGrid = (GridLayout) getParent();
		
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics( metrics );
		
		Field spanField = SpannableGridLinearLayout.getSpanField();
		
		try {
			Field minField = getMinField();
			Field maxField = getMaxField();
			
			Object columnInterval = spanField.get(lp.columnSpec);
			int minColumn = minField.getInt(columnInterval);
			int maxColumn = maxField.getInt(columnInterval);
			// Span is max minus min: a column spec from 1 to 3 gives a span of 2.
			int columnSpan = maxColumn - minColumn;
	        
			Object rowInterval = spanField.get(lp.rowSpec);
			int minRow = minField.getInt(rowInterval);
			int maxRow = maxField.getInt(rowInterval);
			int rowSpan = maxRow - minRow;
	        
	        // Division happens before multiplying and uses screen width, not the parent's: 1080
	        // pixels over 4 columns is 270, times a span of 2 is 540; height also uses width so
	        // cells stay square.
	        int width = metrics.widthPixels / parentGrid.getColumnCount() * columnSpan;
	        int height = metrics.widthPixels / parentGrid.getColumnCount() * rowSpan;
	        
	        // EXACTLY specs replace whatever the parent passed in, so the incoming widthSpec and
	        // heightSpec are ignored.
	        int exactWidthSpec = MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY );
	        int exactHeightSpec = MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY );
	        
	        super.onMeasure(exactWidthSpec, exactHeightSpec);
		} catch (IllegalAccessException e) {
			// fall back to an empty size
			setMeasuredDimension(0, 0);
		}
	}
}
