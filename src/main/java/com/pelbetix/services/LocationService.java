/*
 * Sends the device position to the API, then refreshes sector, order and pause state from the
 * responses. onHandleIntent runs three commands in order on the current thread: set position,
 * check orders, check pause. The set-position callback writes sector and queue info into the API
 * preferences, or it counts a miss in the shared static retry counter and clears sector info after
 * five misses in a row. The order check sends the locally stored order ids, broadcasts deletions
 * for ended orders, and fetches and saves each new order not yet stored. The pause check copies
 * pause status into the preferences.
 */
package com.pelbetix.services;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.util.Log;

import com.pelbetix.api.API;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class LocationService extends ApiService {

    /**
     * Tag for debugging
     */
    private final static String TAG = LocationService.class.getSimpleName();

    /**
     * Lock guarding {@link #sectorInfoRetryCounter}
     */
    private static final Object sectorInfoRetryCounterLock = new Object();

    /**
     * Number of consecutive position updates that brought no sector info,
     * only accessed while holding {@link #sectorInfoRetryCounterLock}
     */
    private static short sectorInfoRetryCounter;

    /**
     * Fallback sector id used when the position response carries no value for it
     */
    private static long sectorId = 0L;

    public LocationService() {
        super("LocationService");
    }

    /**
     * When getSetPositionCall yields nothing (a null intent, no location extra, or the token
     * "none"), no command runs, so orders and pause status are not checked either.
     */
    @Override protected void onHandleIntent(Intent intent) {

        final Optional<API.Call> setPositionCall = getSetPositionCall(intent);
        setPositionCall.ifPresent(new Consumer<API.Call>() {
            @Override
            public void accept(API.Call call) {
                // Its callback handles the sector response, and it is appended first in the chain
                // below.
                final APICommand setPositionCommand = new APICommand(call);
                setPositionCommand.setCallback(new APICommand.Callback() {
                    @Override
                    public void onCommandExecuted(JSONObjectReader result) {
                        readSectorIdAndRelatedInfo(result);
                    }

                    // Splits on whether the response has a sectorId. If it does, every sector and
                    // queue key is written in one commit and the miss counter is reset. If not, a
                    // miss is counted and sector info may be cleared.
                    private void readSectorIdAndRelatedInfo(JSONObjectReader positionResponse) {

                        final JSONObjectReader data = positionResponse.readObject("data");
                        // A missing tokenExpireAt falls back to the current timestamp.
                        final long tokenExpiresAt = data.readLong("tokenExpireAt", DateHelper.timestamp());
                        // Read without a default, so it may be null; the queued check below treats
                        // null like zero.
                        final Long sectorQueuePosition = data.readLong("queuePosition");

                        if (data.has("sectorId")) {
                                /* Store new sector id */
                            final Long sectorId = data.readLong("sectorId", LocationService.sectorId);
                            String sectorCode = data.readString("sectorCode");
                            String sectorName = data.readString("sectorName");
                            long sectorPreOrderCountToOneHour = data.readLong("preOrderCountToOneHour");
                            long sectorFreeCarsCount = data.readLong("freeCarsCount");
                            long sectorOccupiedCarsCount = data.readLong("occupiedCarsCount");

                            boolean doesCarHavePreferredChoice = data.readBoolean("doesCarHavePreferredChoice", false);
                            // Nothing reaches storage until the commit at the end of this branch,
                            // so all sector and queue keys change together.
                            SharedPreferences.Editor editor = getAPIPreferences().edit()
                                    .putLong("sectorId", sectorId)
                                    .putString("sectorCode", sectorCode)
                                    .putString("sectorName", sectorName)
                                    .putLong("sectorPreOrderCountToOneHour", sectorPreOrderCountToOneHour)
                                    .putLong("sectorFreeCarsCount", sectorFreeCarsCount)
                                    .putLong("sectorOccupiedCarsCount", sectorOccupiedCarsCount)
                                    .putBoolean("doesCarHavePreferredChoice", doesCarHavePreferredChoice);

                            final boolean broadcastBlockedQueue;
                                /* Store queue size and position if car is queued otherwise store queue reason, and queue info if present */
                            if (!(sectorQueuePosition == null || sectorQueuePosition <= 0)) {
                                broadcastBlockedQueue = false;

                                editor.putLong("sectorQueueLength", data.readLong("queueLength"))
                                        .putLong("sectorQueuePosition", data.readLong("queuePosition"));
                            } else {
                                // The array holds the reason at index 0 and an optional extra at
                                // index 1.
                                JSONArrayReader queueReasonDisallowed = data.readArray("queueReasonDisallowed");
                                if (queueReasonDisallowed != null ) {
                                    String queueReason = queueReasonDisallowed.readString(0);
                                    editor.putString("queueReasonDisallowed", queueReason);

                                    // Only the "blocked-queue" reason triggers the BLOCKED_QUEUE
                                    // broadcast, which is sent after the commit.
                                    broadcastBlockedQueue = queueReason.equals("blocked-queue");

                                    // Extras are read only when the array has exactly two entries;
                                    // for example, ["blocked-queue"] stores the reason and removes
                                    // both extra keys.
                                    if (queueReasonDisallowed.size() == 2) {
                                            /* There are 2 cases possible:
                                             * 1. extra is an array of string values
                                             * 2. extra is a single string value
                                             */
                                        JSONArrayReader extra = queueReasonDisallowed.readArray(1);
                                        // When index 1 is not an array it is read as a plain
                                        // string; in every branch at most one of the two extra
                                        // keys is left set.
                                        if (extra == null || extra.isNull()) {
                                            String queueReasonSimpleExtra = queueReasonDisallowed.readString(1);
                                            if (queueReasonSimpleExtra != null) {
                                                editor.remove("queueReasonDisallowedExtra")
                                                        .putString("queueReasonDisallowedSimpleExtra", queueReasonSimpleExtra);
                                            } else {
                                                editor.remove("queueReasonDisallowedSimpleExtra")
                                                        .remove("queueReasonDisallowedExtra");
                                            }
                                        } else {
                                            // Collected into a set, so duplicates collapse: ["a",
                                            // "a", "b"] is stored as {"a", "b"}.
                                            Set<String> extraSet = new HashSet<String>(extra.size());
                                            for (int extraIndex = 0; extraIndex < extra.size(); extraIndex++) {
                                                extraSet.add(extra.readString(extraIndex));
                                            }
                                            editor.putStringSet("queueReasonDisallowedExtra", extraSet)
                                                    .remove("queueReasonDisallowedSimpleExtra");
                                        }
                                    } else {
                                        editor.remove("queueReasonDisallowedSimpleExtra")
                                                .remove("queueReasonDisallowedExtra");
                                    }
                                } else {
                                    // With no reason array at all, the reason and both extras are
                                    // cleared so no earlier reason survives.
                                    broadcastBlockedQueue = false;
                                    editor.remove("queueReasonDisallowedSimpleExtra")
                                            .remove("queueReasonDisallowedExtra")
                                            .remove("queueReasonDisallowed");
                                }
                                // Any non-queued response drops queue length and position, so a
                                // car that left the queue does not keep its old place.
                                editor.remove("sectorQueueLength")
                                        .remove("sectorQueuePosition");

                            }
                            // hasPosition and lastPositionSet mark this successful update; commit
                            // writes synchronously before the counter reset and the broadcast.
                            editor.putBoolean("hasPosition", true).putLong("lastPositionSet", DateHelper.timestamp())
                                    .putLong("tokenExpireAt", tokenExpiresAt)
                                    .commit();
                            // A response with sector info ends any run of misses.
                            resetSectorInfoRetryCounter();

                            Log.d(TAG, String.format("Updated sector id to %d", sectorId));

                            if (broadcastBlockedQueue) {
                                Intent queueBlockedIntent = new Intent("com.pelbetix.intent.action.BLOCKED_QUEUE");
                                queueBlockedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastLocalIntent(queueBlockedIntent);
                            }
                        } else {
                            // Counts a miss, and maybeRemoveSectorInfo clears sector info on the
                            // fifth consecutive miss, keeping hasPosition true. Only when nothing
                            // was cleared is the new token expiry written, so for misses one to
                            // four the earlier sector values stay in place.
                            incrementSectorInfoRetryCounter();
                            if (!maybeRemoveSectorInfo(true)) {
                                getAPIPreferences().edit().putLong("tokenExpireAt", tokenExpiresAt).commit();
                            }
                            Log.i(TAG, "No sector id info received, removing previous (driver outside of sectors)");
                        }
                    }

                    @Override
                    public void onCommandFailed(APICommand.Failure failure) {
                        Log.w(TAG, "Failed to set position and retrieve sector id");
                        // Set sector retry info
                        incrementSectorInfoRetryCounter();
                        // A failed call counts as a miss too, but a clearing from here stores
                        // hasPosition false instead of true.
                        maybeRemoveSectorInfo(false);
                    }
                });

                // Both are built now, before the chain runs, so getCheckOrdersCommand reads the
                // stored order ids and the API token at this point, not when the command executes.
                final APICommand checkOrdersCommand = getCheckOrdersCommand();
                final APICommand checkPauseCommand = getCheckPauseCommand();
                // Commands are appended in the order they run: set position, then orders, then
                // pause.
                final APICommand.Chain chain = new APICommand.Chain(LocationService.this)
                        .appendCommand(setPositionCommand)
                        .appendCommand(checkOrdersCommand)
                        .appendCommand(checkPauseCommand); /* Execute on this thread */
                chain.executeOnCurrentThread();
            }
        });
    }

    /**
     * Returns empty when the intent is null, has no location extra, or the stored token is "none";
     * otherwise it returns a setPosition call with the location's latitude and longitude.
     */
    private Optional<API.Call> getSetPositionCall(Intent intent) {
        final Optional<API.Call> setPositionCall;
        if (intent !=null) {
            Optional<Location> location = Optional.ofNullable(intent.getParcelableExtra("location"));
            if (location.isPresent()){
                String token = getAPIToken();
                if (!token.equals("none")) {
                    Log.i(TAG, String.format("Setting location to %s %s", location.get().getLatitude(), location.get().getLongitude()));
                    setPositionCall = Optional.of(
                            API.Car.setPosition(
                                    token,
                                    location.get().getLatitude(),
                                    location.get().getLongitude()
                            )
                    );
                } else setPositionCall = Optional.empty();
            } else setPositionCall = Optional.empty();
        } else setPositionCall = Optional.empty();

        return setPositionCall;
    }

    /**
     * Reset counter, note that function synchronizes on it
     */
    private void resetSectorInfoRetryCounter() {
        synchronized (sectorInfoRetryCounterLock) {
            sectorInfoRetryCounter = 0;
            Log.d(TAG, String.format("Reset sector info retry counter to %d", sectorInfoRetryCounter));
        }
    }

    /**
     * Increment counter, note that function synchronizes on it
     */
    private void incrementSectorInfoRetryCounter() {
        synchronized (sectorInfoRetryCounterLock) {
            // Both callers follow each increment with maybeRemoveSectorInfo, which resets the
            // counter at 5, so on these paths it stays within 0 to 5.
            ++sectorInfoRetryCounter;
            Log.d(TAG, String.format("Incremented sector info retry counter to %d", sectorInfoRetryCounter));
        }
    }

    /**
     * Maybe remove sector info, there are two possible code paths:
     * 1. no position update response
     * 2. no data for new sector id
     *
     * Sector info is only removed once the retry counter has reached its limit
     */
    private boolean maybeRemoveSectorInfo(boolean hasPosition) {

        // Threshold of five misses: misses one to four return false and leave the stored sector
        // info alone, and the fifth removes the sector keys, resets the counter to 0 and returns
        // true. Queue reason keys, car counts, lastPositionSet and tokenExpireAt are not touched.
        // hasPosition is true when called from a response without sectorId and false after a
        // failed call.
        if (getSectorInfoRetryCounter() >= 5) {
            /* No retry success, reset all sector info */
            getAPIPreferences().edit()
                    .remove("sectorId")
                    .remove("sectorCode")
                    .remove("sectorName")
                    .remove("sectorQueueLength")
                    .remove("sectorQueuePosition")
                    .putBoolean("doesCarHavePreferredChoice", false)
                    .putBoolean("hasPosition", hasPosition)
                    .commit();

            resetSectorInfoRetryCounter();

            return true;
        }
        return false;
    }

    /**
     * Read counter, note that function synchronizes on it
     */
    private short getSectorInfoRetryCounter() {
        synchronized (sectorInfoRetryCounterLock) {
            return sectorInfoRetryCounter;
        }
    }

    /**
     * Builds the order check without running it. The local order ids are read from the database
     * right away and sent with the call, and the callback reconciles the response with the local
     * orders table.
     */
    private APICommand getCheckOrdersCommand() {

        DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final Collection<Long> ids;
        Cursor c = db.query("orders", new String[] {"order_id"},
                null, null, null, null, null);
        // On an empty table the cursor is closed here; otherwise extractOrderIds closes it, so
        // both paths release it.
        if (c.moveToFirst()) {
            /* Convert cursor to a list */
            ids = extractOrderIds(c);
        } else {
            ids = Collections.emptyList();
            c.close();
        }
        // The ids are already copied into a collection, so the helper can be closed before the
        // call runs; each callback reopens it.
        dbHelper.close();


        // checkOrders receives the absolute ids from extractOrderIds, or an empty list.
        final API.Call checkOrdersCall = API.Order.checkOrders(getAPIToken(), ids);
        APICommand checkCommand = new APICommand(checkOrdersCall);
        checkCommand.setCallback(new APICommand.Callback() {
            @Override
            public void onCommandExecuted(JSONObjectReader result) {

                final JSONObjectReader data = result.readObject("data");

                DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(LocationService.this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                if (data != null) {
                    /* Get active orders count */
                    Long activeOrdersCount = data.readLong("activeOrdersCount", (long) ids.size());
                    getAPIPreferences().edit().putLong("activeOrdersCount", activeOrdersCount).commit();

                    // The per-order state map is checked only when ids were sent; it is keyed by
                    // order id as a string, with the state as value.
                    if (!ids.isEmpty()) {
                        final JSONObjectReader orders = data.readObject("orders");

                        if (orders != null) {
                            Log.i(TAG, String.format("%s => %s", checkOrdersCall.toString(), orders.toString()));
                            Iterator<String> orderIds = orders.keys();
                            while (orderIds.hasNext()) {
                                final String orderIdAsString = orderIds.next();
                                final String orderState = orders.readString(orderIdAsString);
                                final Long orderId = Long.valueOf(orderIdAsString);

                                String orderCode = null;
                                // stringForQuery throws SQLiteDoneException when no row matches,
                                // which leaves orderCode null, so the order is only logged as
                                // gone.
                                try {
                                    /* Check if order is still stored locally */
                                    orderCode = DatabaseUtils.stringForQuery(db,
                                            String.format("SELECT %s FROM %s WHERE %s = ? LIMIT 1",
                                                    "order_code",
                                                    "orders",
                                                    "order_id"
                                            ),
                                            new String[] {orderIdAsString}
                                    );
                                } catch (SQLiteDoneException e) {
                                    // no longer exists
                                }
                                if (orderCode != null) {
                                    /* Check order state */
                                    switch (orderState) {
                                        case "not_found":
                                        case "withdrawn":
                                        case "canceled_by_customer":
                                        case "canceled_by_dispatcher":
                                        case "canceled_by_driver":
                                        case "finished":
                                            /* Broadcast deletion */
                                            Intent orderDeletedIntent = new Intent("com.pelbetix.intent.action.ORDER_DELETED");
                                            orderDeletedIntent.putExtra("orderId", orderId);
                                            orderDeletedIntent.putExtra("orderCode", orderCode);
                                            orderDeletedIntent.putExtra("reason", orderState);
                                            orderDeletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            broadcastLocalIntent(orderDeletedIntent);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    Log.d(TAG, String.format("Order %s already gone", orderIdAsString));
                                }
                            }
                        } else {
                            Log.i(TAG, String.format("%s => ()", checkOrdersCall.toString()));
                        }
                    }

                    // New orders are handled whether or not local ids were sent; a missing array
                    // means none.
                    JSONArrayReader newOrders = data.readArray("newOrders");
                    // New order ids are handled one at a time in array order.
                    if (newOrders != null && newOrders.size() > 0) {
                        for (int i = 0; i < newOrders.size(); i++) {
                            final Long orderId = newOrders.readLong(i);
                            // A first check on the readable database skips the fetch for orders
                            // already stored.
                            if (!orderSavedInTheMeantime(db, orderId)) {

                                // The token is read again here, when the callback runs, for each
                                // new order.
                                final APICommand getOrderCommand = new APICommand(API.Order.getOrder(getAPIToken(), orderId));
                                getOrderCommand.setCallback(new APICommand.Callback() {

                                    // Set by the save listener to the new row's local id; it stays
                                    // null if the listener is not called, and that null goes into
                                    // the NEW_ORDER broadcast.
                                    private Long orderRecordId = null;

                                    @Override
                                    public void onCommandExecuted(JSONObjectReader result) {
                                        JSONObjectReader getOrderResultDataReader = result.readObject("data");
                                        JSONObjectReader orderResultReader = getOrderResultDataReader.readObject("order");

                                        DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(LocationService.this);
                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                        // Opens both the helper's global transaction and a SQLite
                                        // transaction; the finally block ends them in reverse
                                        // order.
                                        dbHelper.beginGlobalTransaction();
                                        db.beginTransaction();

                                        try {
                                            // Rechecked inside the transaction because another
                                            // save may have stored the order after the first
                                            // check. If so, nothing is written, the transaction
                                            // ends without success and no broadcast is sent.
                                            if (!orderSavedInTheMeantime(db, orderId)) {
                                                /* Save new order */
                                                OrderHelper.saveOrderWithoutTransaction(
                                                        LocationService.this,
                                                        orderResultReader,
                                                        db,
                                                        new OrderHelper.OnOrderSavedListener() {
                                                            @Override
                                                            public void onOrderSaved(Long _id, Long orderId, ContentValues attributes) {
                                                                /* Bind keeper to the created id */
                                                                orderRecordId = _id;
                                                            }
                                                        }
                                                );
                                                /* Update shared prefs */
                                                Integer withdrawMinimumDistancePercent = getOrderResultDataReader.readInt("withdrawMinimumDistancePercent");
                                                Integer withdrawMinimumDistance = getOrderResultDataReader.readInt("withdrawMinimumDistance");
                                                Integer withdrawTimeout = getOrderResultDataReader.readInt("withdrawTimeout");
                                                // The withdraw settings from this order's response
                                                // overwrite the previous values in the preferences.
                                                getAPIPreferences().edit()
                                                        .putInt("order_withdraw_timeout", withdrawTimeout)
                                                        .putInt("order_withdraw_minimum_distance", withdrawMinimumDistance)
                                                        .putInt("order_withdraw_minimum_distance_percent", withdrawMinimumDistancePercent)
                                                        .commit();
                                                // cancelAvailableInSec is stored only when present;
                                                // otherwise the earlier stored value remains.
                                                Optional<Long> cancelAvailableInSeconds = Optional.ofNullable(getOrderResultDataReader.readLong("cancelAvailableInSec"));
                                                cancelAvailableInSeconds.ifPresent(new Consumer<Long>() {
                                                   @Override
                                                   public void accept(Long aLong) {
                                                       getAPIPreferences()
                                                               .edit()
                                                               .putLong("cancelAvailableInSeconds", aLong)
                                                               .commit();
                                                   }
                                                });

                                                Intent newOrderIntent = new Intent("com.pelbetix.intent.action.NEW_ORDER");
                                                newOrderIntent.putExtra("orderRecordId", orderRecordId);
                                                newOrderIntent.putExtra("orderId", orderId);
                                                newOrderIntent.putExtra("orderCode", orderResultReader.readString("orderCode"));
                                                newOrderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                broadcastLocalIntent(newOrderIntent);

                                                // Marked successful only after the save, the
                                                // preference writes and the broadcast all ran
                                                // without an exception; an exception leaves it
                                                // unmarked, so endTransaction rolls the save back.
                                                db.setTransactionSuccessful();
                                            }
                                        } finally {
                                            // Errors from endTransaction are swallowed so that
                                            // endGlobalTransaction still runs.
                                            try {
                                                db.endTransaction();
                                            } catch (SQLiteException e) {
                                                // failures while ending the transaction are ignored
                                            }
                                            dbHelper.endGlobalTransaction();
                                        }
                                        dbHelper.close();
                                    }

                                    @Override
                                    public void onCommandFailed(APICommand.Failure failure) {
                                        // A failed fetch is only logged; the order stays unsaved
                                        // unless a later check lists it among newOrders again.
                                        Log.w(TAG, String.format("Could not load order %d", orderId));
                                    }
                                });

                                // Because this runs synchronously inside the loop, each new order
                                // is fetched and saved before the next id is looked at.
                                APICommand.Chain chain = new APICommand.Chain(LocationService.this)
                                        .appendCommand(getOrderCommand);
                                    /* Execute directly in this thread */
                                chain.executeOnCurrentThread();
                            }
                        }
                    }
                } else {
                    // Without a data object, neither deletions nor new orders are processed.
                    Log.w(TAG, "Could not check orders");
                }
                // Closes the helper opened in this callback on both branches.
                dbHelper.close();
            }

            @Override
            public void onCommandFailed(APICommand.Failure failure) {
                Log.w(TAG, "Could not check orders");
            }
        });
        return checkCommand;
    }

    /**
     * Reads order_id from every row into a list as absolute values, so a stored -42 is sent as 42.
     * The cursor is closed before returning, so callers must not use it afterwards.
     */
    private Collection<Long> extractOrderIds(Cursor c) {
        final int length = c.getCount();
        Collection<Long> ids = new LinkedList<Long>();
        for (int i = 0; i < length; i++) {
            if (c.moveToPosition(i)) {
                long orderId = c.getLong(
                        c.getColumnIndex("order_id")
                );
                ids.add(Math.abs(orderId)); // ids are reported as positive values
            }
        }
        c.close();
        return ids;
    }

    /**
     * Counts rows with this order_id; any count above zero, such as 1, means the order is already
     * stored.
     */
    private boolean orderSavedInTheMeantime(SQLiteDatabase db, Long orderId) {
        long count = DatabaseUtils.longForQuery(db,
                String.format("SELECT count(%s) FROM %s WHERE %s = ?",
                        "_id",
                        "orders",
                        "order_id"
                ),
                new String[] {orderId.toString()}

        );
        return count > 0;
    }

    /**
     * Builds the pause-status check, whose callback writes carPause and carPauseTimeLeft into the
     * API preferences.
     */
    private APICommand getCheckPauseCommand() {
        APICommand apiCommand = new APICommand(API.Car.getPauseStatus(getAPIToken()));
        apiCommand.setCallback(new APICommand.Callback() {
            @Override
            public void onCommandExecuted(JSONObjectReader result) {
                Log.v(TAG, "Reading pause status");
                SharedPreferences.Editor editor = getAPIPreferences().edit();
                JSONObjectReader data = result.readObject("data");
                if (data != null) {
                    // A missing pauseStatus counts as not paused.
                    boolean carPause = data.readBoolean("pauseStatus", Boolean.FALSE);
                    Integer carPauseTimeLeft = data.readInt("pauseTimeLeft");

                    // While carPauseKeepState is set, the server's pause flag is not written, but
                    // the time left is still updated.
                    if (!getAPIPreferences().getBoolean("carPauseKeepState", false)) {
                        editor.putBoolean("carPause", carPause);
                    } else {
                        Log.v(TAG, "Keeping pause state");
                    }
                    // A missing pauseTimeLeft is stored as 0.
                    editor.putInt("carPauseTimeLeft", carPauseTimeLeft != null ? carPauseTimeLeft : 0).commit();

                } else {
                    // Nothing is committed on this path, so both stored pause values stay as they
                    // were.
                    Log.wtf(TAG, "Could not read pause state");
                }
            }

            @Override
            public void onCommandFailed(APICommand.Failure failure) {
                Log.w(TAG, "Could not read pause state");
                // A failed call resets the stored state to not paused with no time left.
                getAPIPreferences().edit().putBoolean("carPause", false).putInt("carPauseTimeLeft", 0).commit();
            }
        });
        return apiCommand;
    }
}
