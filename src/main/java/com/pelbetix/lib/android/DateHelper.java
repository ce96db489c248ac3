/*
 * Converts between Date objects and whole-second Unix timestamps, and turns dates and durations
 * into localized text. fullDate and the duration formatters take their wording from R.string and
 * R.plurals, so the exact text depends on those resources. Timestamps are plain arithmetic on
 * milliseconds since the epoch.
 */
package com.pelbetix.lib.android;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.pelbetix.R;
import com.pelbetix.lib.std.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateHelper {
    public static CharSequence fullDate(Context context, Date date) {
        Resources resources = context.getResources();
        // Uses the short today form with only the time when the date falls on the current local
        // calendar day, otherwise the date and time form; both follow the device's date and time
        // format settings.
        return dateIsToday(date) ?
                resources.getString(R.string.full_date_today,
                        DateFormat.getTimeFormat(context).format(date)) :
                resources.getString(R.string.full_date,
                        DateFormat.getDateFormat(context).format(date),
                        DateFormat.getTimeFormat(context).format(date));
    }

    private static boolean dateIsToday(Date date) {
        Objects.requireNonNull(date);
        Date now = new Date();
        // Comparing yyyy-MM-dd strings in the default time zone checks the calendar day, not a
        // 24-hour window: 23:59 yesterday and 00:01 today differ.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String nowAsString = formatter.format(now);
        String dateAsString = formatter.format(date);
        return nowAsString.equals(dateAsString);
    }

    /**
     * Transforms a timestamp (in seconds) into a Date object
     * @return date
     */
    public static Date dateFromProperTimestamp(long timestamp) {
        // Seconds are scaled to the milliseconds Date expects, e.g. 90 becomes 90000 milliseconds
        // after the epoch; timestamp is a long, so the product is computed in long.
        return new Date(timestamp*1000);
    }

    /**
     * Transforms a date into a timestamp (in seconds).
     * @return timestamp
     */
    public static Long timestamp(Date date) {
        Objects.requireNonNull(date);
        // Integer division drops the leftover milliseconds, so 90999 milliseconds gives 90
        // seconds; times before the epoch round toward zero.
        return date.getTime() / 1000;
    }

    /**
     * Creates timestamp for current date
     * @return timestamp (in seconds)
     */
    public static long timestamp() {
        Date created = new Date();
        return timestamp(created);
    }

    /**
     * Returns a friendly time duration from seconds.
     *
     * Example of friendly time durations:
     *  - "0 seconds"
     *  - "4 seconds"
     *  - "1 minute"
     *  - "1 minute and 2 seconds"
     *  - "10 minutes"
     *  - "10 minutes 40 seconds"
     *  - "1 hour"
     *  - "1 hour 10 minutes"
     *  - "1 hour 5 seconds"
     *  - "1 hour 5 minutes 30 seconds"
     *
     * @return "3 minutes 40 seconds"
     */
    public static String timeDurationAsString(Resources resources, long timeInSeconds) {
        // Same formatting with seconds shown whenever they are nonzero.
        return timeDurationAsString(resources, timeInSeconds, true);
    }

    /**
     * The same as {@link #timeDurationAsString} but will not include seconds in the formatted string.
     * @return "3 minutes and 50 seconds" will be "3 minutes"
     */
    public static String timeDurationAsStringWithoutSeconds(Resources resources, long timeInSeconds) {
        return timeDurationAsString(resources, timeInSeconds, false);
    }

    private static String timeDurationAsString(Resources resources, long timeInSeconds, boolean includeSeconds) {
        // Splits the total into whole hours, leftover minutes and leftover seconds; 3725 seconds
        // gives 1 hour, 2 minutes and 5 seconds.
        long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds - TimeUnit.HOURS.toSeconds(hours));
        long seconds = timeInSeconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

        // Nonzero parts are included and zero parts dropped, seconds only when includeSeconds is
        // set; each count is cast to int to pick the plural form while the long value fills the
        // text.
        if (hours > 0) {
            return minutes > 0 ?
                    (seconds > 0 && includeSeconds ?
                            resources.getString(R.string.duration_time_hours_minutes_seconds,
                                                 resources.getQuantityString(R.plurals.duration_time_hour, (int)hours, hours),
                                                 resources.getQuantityString(R.plurals.duration_time_minute, (int)minutes, minutes),
                                                 resources.getQuantityString(R.plurals.duration_time_second, (int)seconds, seconds)) :
                            resources.getString(R.string.duration_time_hours_minutes,
                                                 resources.getQuantityString(R.plurals.duration_time_hour, (int)hours, hours),
                                                 resources.getQuantityString(R.plurals.duration_time_minute, (int)minutes, minutes))) :
                    (seconds > 0 && includeSeconds ?
                            resources.getString(R.string.duration_time_hours_seconds,
                                                 resources.getQuantityString(R.plurals.duration_time_hour, (int)hours, hours),
                                                 resources.getQuantityString(R.plurals.duration_time_second, (int)seconds, seconds)) :
                            resources.getString(R.string.duration_time_hours,
                                    resources.getQuantityString(R.plurals.duration_time_hour, (int)hours, hours)));
        } else {
            // Below one minute with seconds excluded, the minutes form is still used, so 45
            // seconds yields a zero-minute string rather than nothing; with seconds included even
            // 0 seconds prints.
            return minutes > 0 ?
                    (seconds > 0 && includeSeconds?
                            resources.getString(R.string.duration_time_minutes_seconds,
                                                 resources.getQuantityString(R.plurals.duration_time_minute, (int)minutes, minutes),
                                                 resources.getQuantityString(R.plurals.duration_time_second, (int)seconds, seconds)) :
                            resources.getString(R.string.duration_time_minutes,
                                                 resources.getQuantityString(R.plurals.duration_time_minute, (int)minutes, minutes))) :
                    (includeSeconds ?
                            resources.getString(R.string.duration_time_seconds,
                                                 resources.getQuantityString(R.plurals.duration_time_second, (int)seconds, seconds)) :
                            resources.getString(R.string.duration_time_minutes,
                                    resources.getQuantityString(R.plurals.duration_time_minute, (int)minutes, minutes)));
        }
    }
}
