/*
 * Sums a route's length from an ordered deque of locations; a static block picks a time comparator
 * by SDK version.
 */
package com.pelbetix.lib.android;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.util.Deque;

public class LocationUtils {
	private static final String TAG = LocationUtils.class.getSimpleName();
	
	private static TimeComparator TIME_COMPARATOR_IMPL;
	
	static {
		int androidSdkVersion = Build.VERSION.SDK_INT;
		
		// API 17 and newer get the JB17 variant.
		if (androidSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			TIME_COMPARATOR_IMPL = new TimeComparatorJB17();
		} else {
			TIME_COMPARATOR_IMPL = new TimeComparatorBase();
		}
	}
	
	/**
	 * Sums the distances between consecutive locations. Consumes the given deque.
	 */
	public static double getRouteDistance(Deque<Location> routeLocations) {
		
		double routeDistanceMeters = 0D;
		
		if (routeLocations.size() > 1) {
				// Polling the head and peeking the next measures each consecutive pair once: A, B,
				// C adds A to B, then B to C, leaving C.
				while (routeLocations.size() >= 2) {
					Location first = routeLocations.pollFirst();
					Location second = routeLocations.peekFirst();
					
					float incrementalDistance = first.distanceTo(second);
					
					routeDistanceMeters += incrementalDistance;
				}
				
		} else {
			// Zero or one location leaves the sum at 0 and the deque untouched.
			Log.w(TAG, String.format("Could not calculate route distance from %d locations", routeLocations.size()));
		}
		
		return routeDistanceMeters;
	}
	
	private static interface TimeComparator {}
	
	private static class TimeComparatorBase implements TimeComparator {}
	
	private static class TimeComparatorJB17 extends TimeComparatorBase implements TimeComparator {}
	
	private static class TimeComparisonResult {
		
	}
}
