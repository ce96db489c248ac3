/*
 * Marks one order as no longer driven. It negates the order's order_id in the local "orders"
 * table, so the list's loader drops the row and the fragment treats it as hidden. It then clears
 * the driving flags in the API preferences. Both fragment and orderId must be set before execute
 * runs.
 */
package com.pelbetix.orders;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.services.DatabaseCommand;

class StopDrivingCommand extends DatabaseCommand {
    OrdersFragment fragment;
    Long           orderId;

    @Override
    public Pair<Void, Void> execute() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues  values = new ContentValues(1);
        // Order 57 becomes -57; the update matches the row that still holds 57.
        values.put("order_id", -1 * orderId);
        db.update(
            "orders",
            values,
            String.format("%s = ?", "order_id"),
            new String[]{orderId.toString()}
        );

        // commit writes the preferences before returning, so they are stored before success is
        // reported.
        ApiHelper.apiPreferences(fragment.getActivity())
            .edit()
            .putBoolean("is_driving_order", false)
            .remove("driven_order_id")
            .remove("driven_order_record_id")
            .commit();

        close();

        reportSuccess();
        return Pair.of(null, null);
    }

    @Override
    public void handleSuccess(Void result) {

    }

    @Override
    public void handleFailure(Void result) {

    }

    @Override
    public void handleFailure() {

    }

    protected StopDrivingCommand() {
        super(null);
    }
}
