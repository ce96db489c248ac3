/*
 * Formats a kilometre distance in the unit picked in the API preferences, converting to miles when
 * that setting is "mile" and using kilometres for any other value.
 */
package com.pelbetix.lib.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbetix.R;
import com.pelbetix.api.ApiHelper;

import java.text.NumberFormat;

/*
 * Helper class for formatting distances
 */
public class DistanceFormatter {
    public static String format(Context context, Double distanceInKilometers) {
        SharedPreferences preferences = ApiHelper.apiPreferences(context);
        String distanceUnit = preferences.getString("preferences_distance", "km");

        switch (distanceUnit) {
            case "mile":
                return formatMiles(context, distanceInKilometers);
            default:
            case "km":
                return formatKilometers(context, distanceInKilometers);
        }
    }

    private static String formatKilometers(Context context, Double distanceInKilometers) {
        NumberFormat distanceFormat = NumberFormat.getNumberInstance();
        distanceFormat.setMaximumFractionDigits(2);
        // The plural form comes from the truncated whole number, so 1.7 km picks the form for 1,
        // while the text shows up to two decimals.
        return context.getResources().getQuantityString(R.plurals.distance_unit_km, distanceInKilometers.intValue(), distanceFormat.format(distanceInKilometers));
    }

    private static String formatMiles(Context context, Double distanceInKilometers) {
        // 0.62137119 miles per kilometre, so 10 km becomes about 6.21 miles.
        Double distanceInMiles = distanceInKilometers * 0.62137119;
        NumberFormat distanceFormat = NumberFormat.getNumberInstance();
        distanceFormat.setMaximumFractionDigits(2);
        return context.getResources().getQuantityString(R.plurals.distance_unit_mile, distanceInMiles.intValue(), distanceFormat.format(distanceInMiles));
    }

}
