/*
 * Writes route progress, meaning state, traveled distance and drive times, to rows of the routes
 * table selected by _id. Each method runs its updates in one transaction on the given database.
 * Once the transaction has ended, it notifies the routes content URI so that observers reload.
 */
package com.pelbetix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.lib.std.function.Consumer;

public class RouteHelper {
    /**
     * Sets one route's numeric state. An id with no matching row updates nothing, and the
     * notification is still sent.
     */
    public static void updateRouteState(Context context, Long id, Schema.Route.State state, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            ContentValues routeValues = new ContentValues(1);
            routeValues.put("state", state.value());
            db.update("routes", routeValues, String.format("%s = ?", "_id"), new String[]{id.toString()});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("routes"), null);
    }

    /**
     * Only the values that are present get written, so an absent Optional leaves that column as
     * stored. At least one of them should be present, because SQLiteDatabase.update rejects empty
     * values.
     */
    public static void updateRouteProperties(Context context, final Long id, Optional<Double> distance, Optional<Long> startTime,
                                             Optional<Long> endTime, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            final ContentValues routeValues = new ContentValues(3);
            distance.ifPresent(new Consumer<Double>() {
                @Override
                public void accept(Double theDistance) {
                    routeValues.put("traveled_distance", theDistance);
                }
            });
            startTime.ifPresent(new Consumer<Long>() {
                @Override
                public void accept(Long theStartTime) {
                    routeValues.put("drive_started_at", theStartTime);
                }
            });
            endTime.ifPresent(new Consumer<Long>() {
                @Override
                public void accept(Long theEndTime) {
                    routeValues.put("drive_ended_at", theEndTime);
                }
            });

            db.update("routes", routeValues, String.format("%s = ?", "_id"), new String[]{id.toString()});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("routes"), null);
    }

    /**
     * Applies each (row id, state) pair inside one transaction and sends a single notification
     * afterwards, so observers see every change at once. An empty iterable still sends the
     * notification.
     */
    public static void updateRoutesStates(Context context, Iterable<Pair<Long, Schema.Route.State>> values, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (Pair<Long, Schema.Route.State> value : values) {
                ContentValues routeValues = new ContentValues(1);
                routeValues.put("state", value.getRight().value());
                db.update("routes", routeValues, String.format("%s = ?", "_id"), new String[]{value.getLeft().toString()});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("routes"), null);
    }
}
