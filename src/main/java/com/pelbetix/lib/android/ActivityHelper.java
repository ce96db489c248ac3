/*
 * Remembers which activity was last open in a private preferences file named "activity" so it can
 * be reopened later. saveLastActivity stores the activity's class name under "last_activity" and
 * lets the caller's ActivitySaver add its own keys before committing. restoreLastActivity reads
 * that name back and, when it names the order details screen, relaunches it from the saved order
 * keys. It then always clears the marker, so one save is restored at most once.
 */
package com.pelbetix.lib.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelbetix.lib.std.Objects;
import com.pelbetix.orders.OrderDetailsActivity;

public class ActivityHelper {
    private static final String TAG = ActivityHelper.class.getSimpleName();

    /**
     * Rebuilds the order details intent from keys a saver wrote; a missing key falls back to 0 or
     * an empty string rather than failing.
     */
    private static final ActivityRestorer ORDER_RESTORER = new ActivityRestorer() {
        @Override
        public void onRestoreActivity(Context context, SharedPreferences activityPreferences) {
            Intent intent = new Intent(context, OrderDetailsActivity.class);
            intent.putExtra("orderId", activityPreferences.getLong("orderId", 0));
            intent.putExtra("orderRecordId", activityPreferences.getLong("orderRecordId", 0));
            intent.putExtra("orderCode", activityPreferences.getString("orderCode", ""));
            context.startActivity(intent);
        }
    };

    public static void restoreLastActivity(Activity activity) {
        SharedPreferences activityPreferences = getActivityPreferences(activity);
        String lastActivityId = activityPreferences.getString("last_activity", "");
        Log.v(TAG, String.format("Restoring activity %s", lastActivityId));
        
        // Only the order details activity has a restorer; any other stored name, or none, is only
        // logged.
        if (lastActivityId.equals(OrderDetailsActivity.class.getName())) {
            ORDER_RESTORER.onRestoreActivity(activity, activityPreferences);
        } else {
            Log.v(TAG, "Can not restore last activity, none saved");
        }
        clearLastActivity(activity);
    }

    public static void saveLastActivity(Activity activity, ActivitySaver activitySaver) {
        // The class name is written before the saver runs, and nothing reaches the file until
        // commit, which writes synchronously.
        SharedPreferences.Editor activityPreferencesEditor = getActivityPreferences(Objects.requireNonNull(activity)).edit();
        activityPreferencesEditor.putString("last_activity", activity.getClass().getName());
        activitySaver.onSaveActivity(Objects.requireNonNull(activityPreferencesEditor));
        activityPreferencesEditor.commit();
        Log.v(TAG, String.format("Activity %s saved", activity.getClass().getName()));
    }

    public static void clearLastActivity(Activity activity) {
        Log.v(TAG, String.format("Activity %s cleared last activity", activity.getClass().getName()));
        // Only the marker key is removed; order keys left by a saver stay in the file.
        getActivityPreferences(activity).edit().remove("last_activity").commit();
    }

    private static SharedPreferences getActivityPreferences(Context context) {
        return context.getSharedPreferences("activity", Context.MODE_PRIVATE);
    }

    public interface ActivitySaver {
        void onSaveActivity(SharedPreferences.Editor activityPreferencesEditor);
    }

    private interface ActivityRestorer {
        void onRestoreActivity(Context context, SharedPreferences activityPreferences);
    }

}
