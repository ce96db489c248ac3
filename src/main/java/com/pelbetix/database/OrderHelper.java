/*
 * Writes orders received as JSON into the local SQLite tables orders and routes, and removes them
 * again. saveOrder and updateOrder each wrap their writes in a transaction and notify the orders
 * and routes content URIs once it has ended. saveOrderWithoutTransaction does the same inserts
 * without opening a transaction of its own. Each order keeps a position-0 row in routes built from
 * the order's own pickup fields, and the JSON routes are stored after it. Updates replace only the
 * rows whose position is above 0. The extract methods fill ContentValues from the JSON and are
 * shared by the insert and update paths.
 */
package com.pelbetix.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class OrderHelper {

    private static final String TAG = OrderHelper.class.getSimpleName();

    /**
     * Runs the order insert, the route inserts and the offer delete as one unit, so a throw from
     * any of them rolls back all three and leaves the method before any notification is sent. The
     * listener is called inside the transaction, before it commits. The notifications come after
     * endTransaction, and an SQLiteException from endTransaction is caught so they still go out.
     */
    public static void saveOrder(Context context, JSONObjectReader orderResult, SQLiteDatabase db, OnOrderSavedListener listener) {
        db.beginTransaction();
        try {
            saveMainData(orderResult, db, listener);
            saveRoutes(orderResult, db);
            deleteOffers(orderResult, db);

            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (SQLiteException e) {
            }
        }

        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("orders"), null);
        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("routes"), null);
    }

    /**
     * Makes the same order and route inserts as saveOrder, but opens no transaction and leaves the
     * offers table alone. The writes therefore join whatever transaction is already open on db.
     */
    public static void saveOrderWithoutTransaction(Context context, JSONObjectReader orderResult, SQLiteDatabase db, OnOrderSavedListener listener) {
        saveMainData(orderResult, db, listener);
        saveRoutes(orderResult, db);

        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("orders"), null);
        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("routes"), null);
    }

    /**
     * Rewrites an existing order keyed by the given orderId, not by the id in the JSON. It returns
     * one ContentValues per element of the JSON routes array, in array order, each carrying its
     * stored row id under _id. Offers are left untouched.
     */
    public static List<ContentValues> updateOrder(Context context, JSONObjectReader orderResult, Long orderId, SQLiteDatabase db) {
        List<ContentValues> routesValues;
        db.beginTransaction();
        try {
            updateMainData(orderResult, orderId, db);
            // removeRoutes must run before updateRoutes so that route rows missing from the new
            // JSON do not survive. The position-0 row is kept.
            removeRoutes(orderId, db);
            routesValues = updateRoutes(orderResult, orderId, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("orders"), null);
        context.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("routes"), null);
        return routesValues;
    }

    private static void saveRoutes(JSONObjectReader orderResult, SQLiteDatabase db) {
        ContentValues implicitFirstRoute = new ContentValues(23);
        // Each order gets a leading route row at position 0 that ends at the order's pickup
        // address. The JSON routes are inserted after it.
        extractImplicitFirstRouteData(implicitFirstRoute, orderResult);
        db.insert("routes", null, implicitFirstRoute);

        JSONArrayReader routes = orderResult.readArray("routes");

        for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
            JSONObjectReader route = routes.readObject(routeIndex);
            ContentValues routeValues = new ContentValues(23);
            extractRouteData(routeValues, orderResult, route);
            extractRoutePassengersData(routeValues, route);
            // With CONFLICT_REPLACE, a stored route that clashes on a unique key is deleted and
            // replaced by this row, so re-saving an order does not fail on existing routes.
            db.insertWithOnConflict("routes", null, routeValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void removeRoutes(Long orderId, SQLiteDatabase db) {
        // Only rows with a position above 0 are deleted, so the leading row built from the order's
        // pickup fields stays. For orderId 42 the filter is order_id = '42' AND position > 0.
        db.delete(
                "routes",
                String.format("%s = ? AND %s > 0", "order_id", "position"),
                new String[] {orderId.toString()});
    }

    private static List<ContentValues> updateRoutes(JSONObjectReader orderResult, Long orderId, SQLiteDatabase db) {
        JSONArrayReader routes = orderResult.readArray("routes");
        List<ContentValues> routesValuesList = new ArrayList<>(routes.size());

        for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
            JSONObjectReader route = routes.readObject(routeIndex);
            ContentValues routeValues = new ContentValues(23);
            extractRouteData(routeValues, orderId, route);
            extractRoutePassengersData(routeValues, route);
            // The row id from insertWithOnConflict is put back into the values so callers get each
            // route's stored _id. The call returns -1 if the insert fails.
            routeValues.put("_id", db.insertWithOnConflict("routes", null, routeValues, SQLiteDatabase.CONFLICT_REPLACE));
            routesValuesList.add(routeValues);
        }

        return routesValuesList;
    }

    /**
     * Stores passengers as three parallel strings joined with " ; ", with one slot per passenger
     * in array order. A null name or phone becomes an empty slot rather than being skipped, so
     * slot i means the same passenger in all three columns. For example, passengers A (no phone,
     * important) and B (phone 123, not important) give "A ; B", " ; 123" and "1 ; 0".
     */
    private static void extractRoutePassengersData(ContentValues routeValues, JSONObjectReader route) {
        JSONArrayReader passengersArray = route.readArray("passengers");
        Collection<String> passengerNames = new LinkedList<>();
        Collection<String> passengerPhones = new LinkedList<>();
        Collection<String> importantPassengers = new LinkedList<>();
        for (int passengerIndex = 0; passengerIndex < passengersArray.size(); passengerIndex++) {
            JSONObjectReader passengerData = passengersArray.readObject(passengerIndex);
            String fullname = passengerData.readString("fullname");
            if (fullname != null) {
                passengerNames.add(fullname.trim());
            } else {
                passengerNames.add("");
            }

            String phone = passengerData.readString("phone");
            if (phone != null) {
                passengerPhones.add(phone.trim());
            } else {
                passengerPhones.add("");
            }

            // FALSE is passed as the default, and the null check still maps a null result to "0".
            Boolean important = passengerData.readBoolean("importantPerson", Boolean.FALSE);
            if (important != null && important) {
                importantPassengers.add("1");
            } else {
                importantPassengers.add("0");
            }
        }

        routeValues.put("passengers", TextUtils.join(" ; ", passengerNames));
        routeValues.put("passenger_phones", TextUtils.join(" ; ", passengerPhones));
        routeValues.put("important_passengers", TextUtils.join(" ; ", importantPassengers));
    }

    private static void extractRouteData(ContentValues routeValues, JSONObjectReader orderResult, JSONObjectReader route) {
        // Takes the order id from the JSON orderId field. The update path passes its own orderId
        // to the overload instead.
        extractRouteData(routeValues, orderResult.readLong("orderId"), route);
    }

    /**
     * Every route written here starts in state IDLE with both drive timestamps null. Saving or
     * updating an order therefore resets any progress that RouteHelper recorded on its routes.
     */
    private static void extractRouteData(ContentValues routeValues, Long orderId, JSONObjectReader route) {
        routeValues.put("route_id", route.readLong("id"));
        routeValues.put("order_id", orderId);
        routeValues.put("address_from", route.readString("addressFrom"));
        routeValues.put("address_from_ext", route.readString("addressFromExt"));
        routeValues.put("address_to", route.readString("addressTo"));
        routeValues.put("address_to_ext", route.readString("addressToExt"));
        routeValues.put("position", route.readLong("position"));
        routeValues.put("precalculation_distance", route.readDouble("precalculationDistance"));
        routeValues.put("precalculation_price", route.readDouble("precalculationPrice"));
        routeValues.put("precalculation_time_seconds", route.readLong("precalculationTimeSeconds"));
        routeValues.put("distance_unit", route.readString("distanceUnit"));
        routeValues.put("traveled_distance", route.readString("traveledDistance"));
        routeValues.put("state", Schema.Route.State.IDLE.value());
        routeValues.put("drive_started_at", (Long) null);
        routeValues.put("drive_ended_at", (Long) null);
        routeValues.put("from_longitude", route.readDouble("fromLng"));
        routeValues.put("from_latitude", route.readDouble("fromLat"));
        routeValues.put("to_longitude", route.readDouble("toLng"));
        routeValues.put("to_latitude", route.readDouble("toLat"));
        routeValues.put("note_from", route.readString("noteAddressFrom"));
        routeValues.put("note", route.readString("noteAddressTo"));
    }

    /**
     * Builds the position-0 row, which has no start address. Its destination is the order's pickup
     * point, taken from the order's addressFrom, fromLng and fromLat. The coordinates are read as
     * strings here, while the JSON routes read theirs as doubles. address_to_ext is copied from
     * the first JSON route's addressFromExt and stays unset when the array is empty.
     */
    private static void extractImplicitFirstRouteData(ContentValues routeValues, JSONObjectReader orderResult) {
        routeValues.put("order_id", orderResult.readLong("orderId"));
        routeValues.put("address_to", orderResult.readString("addressFrom"));
        routeValues.put("to_longitude", orderResult.readString("fromLng"));
        routeValues.put("to_latitude", orderResult.readString("fromLat"));
        routeValues.put("position", 0);

        JSONArrayReader routes = orderResult.readArray("routes");
        if (routes.size() > 0) {
            JSONObjectReader firstTrueRoute = routes.readObject(0);
            routeValues.put("address_to_ext", firstTrueRoute.readString("addressFromExt"));
        }
    }

    /**
     * The listener receives the row id that SQLite assigned together with the order_id that
     * extractSerialData put into the values.
     */
    private static void saveMainData(JSONObjectReader orderResult, SQLiteDatabase db, OnOrderSavedListener listener) {
        ContentValues orderValues = new ContentValues(32);
        extractSerialData(orderValues, orderResult);
        extractRouteSummaryData(orderValues, orderResult);
        extractTariffData(orderValues, orderResult);
        extractCurrencyData(orderValues, orderResult);

        try {
            // CONFLICT_REPLACE deletes a stored order that clashes on a unique key and inserts
            // this one in its place. Columns this insert leaves out, such as the tariff ones when
            // the JSON has no tariff, fall back to their column defaults.
            Long orderRecordId = db.insertWithOnConflict("orders", null, orderValues, SQLiteDatabase.CONFLICT_REPLACE);
            if (listener != null) {
                listener.onOrderSaved(orderRecordId, orderValues.getAsLong("order_id"), orderValues);
            }
        } catch (SQLiteDiskIOException noPointInInsertingToDeletedDatabase) {
            Log.d(TAG, "Could not insert order to deleted database", noPointInInsertingToDeletedDatabase);
        }
    }

    /**
     * Updates the orders row whose order_id matches. order_id is removed from the values so the
     * key itself is never rewritten. closed_at is still sent as null, so an update clears it.
     * Unlike an insert with replace, columns skipped here, such as the tariff ones when there is
     * no tariff object, keep their stored values.
     */
    private static void updateMainData(JSONObjectReader orderResult, Long orderId, SQLiteDatabase db) {
        ContentValues orderValues = new ContentValues(32);
        extractSerialData(orderValues, orderResult);
        orderValues.remove("order_id");

        extractRouteSummaryData(orderValues, orderResult);
        extractTariffData(orderValues, orderResult);
        extractCurrencyData(orderValues, orderResult);
        db.update("orders", orderValues, String.format("%s = ?", "order_id"), new String[]{orderId.toString()});
    }

    private static void extractCurrencyData(ContentValues orderValues, JSONObjectReader orderResult) {
        JSONObjectReader currency = orderResult.readObject("currency");
        orderValues.put("currency_symbol", currency.readString("symbol"));
        orderValues.put("currency_code", currency.readString("code"));
    }

    private static void extractTariffData(ContentValues orderValues, JSONObjectReader orderResult) {
        JSONObjectReader tariff = orderResult.readObject("tariff");
        // The tariff object is optional. When it is absent, no tariff column is put.
        if(tariff != null) {
            orderValues.put("tariff_id", tariff.readLong("id"));
            orderValues.put("tariff_name", tariff.readString("name"));
            orderValues.put("tariff_price", tariff.readDouble("price"));
        }
    }

    private static void extractRouteSummaryData(ContentValues orderValues, JSONObjectReader orderResult) {
        JSONObjectReader routeSummary = orderResult.readObject("routeSummary");
        // Same optional handling as the tariff. A missing routeSummary leaves all five summary
        // columns out.
        if(routeSummary != null) {
            orderValues.put("route_precalculated_distance", routeSummary.readDouble("precalculatedDistance"));
            orderValues.put("route_precalculated_price", routeSummary.readDouble("precalculatedPrice"));
            orderValues.put("route_precalculated_time_seconds", routeSummary.readLong("precalculatedTimeSeconds"));
            orderValues.put("route_traveled_distance", routeSummary.readDouble("traveledDistance"));
            orderValues.put("route_distance_unit", routeSummary.readString("distanceUnit"));
        }
    }

    private static void extractSerialData(ContentValues orderValues, JSONObjectReader orderResult) {
        // Copies the order's scalar fields one to one. closed_at is always written as null.
        orderValues.put("order_id", orderResult.readLong("orderId"));
        orderValues.put("order_code", orderResult.readString("orderCode"));
        orderValues.put("customer_name", orderResult.readString("customerName"));
        orderValues.put("customer_id", orderResult.readLong("customerId"));
        orderValues.put("created_at", orderResult.readLong("createdAt"));
        orderValues.put("closed_at", (Long) null);
        orderValues.put("status", orderResult.readString("status"));
        orderValues.put("sub_status", orderResult.readString("subStatus"));
        orderValues.put("is_accepted_by_driver", orderResult.readInt("isAcceptedByDriver"));
        orderValues.put("customer_phone", orderResult.readString("customerPhone"));
        orderValues.put("assigned_car_id", orderResult.readLong("assignedCarId"));
        orderValues.put("pickup_at", orderResult.readLong("pickupAt"));
        orderValues.put("address_from", orderResult.readString("addressFrom"));
        orderValues.put("address_to", orderResult.readString("addressTo"));
        orderValues.put("note", orderResult.readString("note"));
        orderValues.put("payment_type_id", orderResult.readShort("paymentTypeId"));
        orderValues.put("contact_person_fullname", orderResult.readString("contactPersonFullname"));
        orderValues.put("contact_person_phone", orderResult.readString("contactPersonPhone"));
        orderValues.put("origin", orderResult.readString("origin"));
        orderValues.put("car_no", orderResult.readLong("carNo"));
        orderValues.put("car_count", orderResult.readLong("countOfCars"));
        orderValues.put("start_sector_code", orderResult.readString("startSectorCode"));
        orderValues.put("start_sector_name", orderResult.readString("startSectorName"));
        orderValues.put("time_seconds", orderResult.readLong("timeSeconds"));

        // Folds the allowedPaymentTypes names into one bit mask using Schema.Order.PaymentTypeBin.
        // A name that no case matches adds no bit. For example, ["cash", "invoice"] gives 1 | 4 =
        // 5. When the array is absent the column is not put at all, which is not the same as
        // writing 0.
        JSONArrayReader allowedPaymentTypes = orderResult.readArray("allowedPaymentTypes");
        if(allowedPaymentTypes != null) {
            long allowedPaymentTypesBitfield = 0;
            for(int i = 0; i < allowedPaymentTypes.size(); i += 1) {
                switch(allowedPaymentTypes.readString(i)) {
                    case "cash":
                        allowedPaymentTypesBitfield |= Schema.Order.PaymentTypeBin.CASH;
                        break;
                    case "customer-card":
                        allowedPaymentTypesBitfield |= Schema.Order.PaymentTypeBin.CUSTOMER_CARD;
                        break;
                    case "disposable-card":
                        allowedPaymentTypesBitfield |= Schema.Order.PaymentTypeBin.DISPOSABLE_CARD;
                        break;
                    case "electronic-card":
                        allowedPaymentTypesBitfield |= Schema.Order.PaymentTypeBin.ELECTRONIC_CARD;
                        break;
                    case "invoice":
                        allowedPaymentTypesBitfield |= Schema.Order.PaymentTypeBin.INVOICE;
                        break;
                    case "check":
                        allowedPaymentTypesBitfield |= Schema.Order.PaymentTypeBin.CHECK;
                        break;
                }
            }
            orderValues.put("allowed_payment_types", allowedPaymentTypesBitfield);
        }
    }

    /**
     * Removes an order together with its offers, routes and messages. It uses the shared helper's
     * writable database and closes the helper once the deletes are done. The child tables are
     * matched on order_id. Only the orders URI is notified.
     */
    public static void deleteOrder(Activity activity, Long orderId, Long orderRecordId) {
        DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("offers", String.format("%s = ?", "order_id"), new String[]{orderId.toString()});
        db.delete("routes", String.format("%s = ?", "order_id"), new String[]{orderId.toString()});
        db.delete("messages", String.format("%s = ?", "order_id"), new String[]{orderId.toString()});
        // Without a known row id (null or 0), the order is matched by order_id in either sign:
        // orderId 42 deletes rows whose order_id is 42 or -42. With a row id, only the row with
        // that _id is deleted.
        if(orderRecordId == null || orderRecordId.equals(0L)) {
            db.delete("orders",
                    String.format("(%s = ?) OR (%s = ?)", "order_id", "order_id"),
                    new String[]{orderId.toString(), String.format("-%d", orderId)});
        }else{
            db.delete("orders",
                    String.format("%s = ?", "_id"),
                    new String[]{orderRecordId.toString()});
        }

        dbHelper.close();

        activity.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("orders"), null);
    }

    /**
     * Clears all offers stored for the JSON orderId. saveOrder calls this inside its transaction
     * after the routes are written.
     */
    private static void deleteOffers(JSONObjectReader orderResult, SQLiteDatabase db) {
        db.delete(
                "offers",
                String.format("%s = ?", "order_id"),
                new String[] {orderResult.readString("orderId")});
    }

    /**
     * Called by saveMainData right after the orders insert, which is inside the transaction when
     * saveOrder is the caller. It is not called when the insert hits a disk I/O error.
     */
    public interface  OnOrderSavedListener {
        void onOrderSaved(Long orderRecordId, Long orderId, ContentValues orderValues);
    }
}
