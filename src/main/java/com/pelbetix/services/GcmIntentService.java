/*
 * Handles incoming GCM push messages in a background service. onHandleIntent reads the "type"
 * extra and turns it into one of three things: an API command (fetching offers, messages or a won
 * public offer, or extending the token), a local broadcast built from the push extras, or a direct
 * write to the API preferences. API responses are read with the JSON readers, saved to the shared
 * database under its global transaction where needed, and then broadcast locally. When a new offer
 * cannot be broadcast, MainActivity is started instead, and the same happens for a won order.
 * Every notification takes its id from one counter, "lastNotificationId", kept in the API
 * preferences.
 */
package com.pelbetix.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import com.pelbetix.MainActivity;
import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.MessagesHelper;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.messages.MessagesActivity;
import com.pelbetix.offers.NewOffer;
import com.pelbetix.offers.NewOfferActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

/**
 * Also serves as the MessagesHelper listener: getMessages passes this service to saveMessages, and
 * the onNewMessageReceived overloads turn those callbacks into NEW_MESSAGE broadcasts.
 */
public class GcmIntentService extends ApiService implements MessagesHelper.OnMessageReceivedListener {

    private static final String TAG = GcmIntentService.class.getSimpleName();
    /**
     * Static, so it lives across service instances for as long as the process does. It remembers
     * the last five message texts that were notified, and a text still in it is not notified
     * again. Example: after texts A, B, C, D, E and F are shown, A has been evicted, so A would
     * produce a notification again.
     */
    private static LruCache<String, Object> recentlyShownMessageNotifications = new LruCache<>(5);

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, TAG + ".onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, TAG + ".onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        extras.isEmpty();
        Log.d(TAG, extras.toString());

        // Only plain data messages reach the switch. Other GCM message types skip it but still
        // reach completeWakefulIntent.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            String type = extras.getString("type");
            // Types that are not listed here, and "order-updated", fall through without any
            // action.
            switch (type) {
                case "offer-created":
                    getOffers();
                    break;
                case "order-closed":
                    broadcastOrderClosed(extras);
                    break;
                case "order-updated":
                    break;
                case "order-canceled":
                    broadcastOrderCanceled(extras);
                    break;
                case "order-withdrawn":
                    broadcastOrderWithdrawn(extras);
                    break;
                case "text-message":
                    getMessages(extras);

                    // The notification uses the "text" carried in the push itself, while
                    // getMessages above separately fetches the messages and broadcasts them from
                    // the API response.
                    if (extras.containsKey("text")) {
                        showNewMessageReceivedNotification(extras.getString("text"));
                    }
                    break;
                case "points-updated":
                    getPoints(extras);
                    break;
                case "public-offer-won":
                    getWonPublicOffer();
                    break;
                case "token-almost-expired":
                    extendToken();
                    break;
                case "pause-start":
                    // commit() writes synchronously, so the "carPause" flag is stored before this
                    // intent finishes. "pause-end" clears the same key.
                    getAPIPreferences()
                            .edit()
                            .putBoolean("carPause", true)
                            .commit();
                    break;
                case "pause-end":
                    getAPIPreferences()
                            .edit()
                            .putBoolean("carPause", false)
                            .commit();
                    break;
                case "possible-preferred-choice-changed":
                    // "count" arrives as a decimal string; Integer.valueOf throws on a missing or
                    // non-numeric value, and then nothing is stored.
                    getAPIPreferences()
                            .edit()
                            .putInt("possiblePreferredChoices", Integer.valueOf(extras.getString("count")))
                            .commit();
                    break;
                case "signed-in-on-another-device":
                    showSignedInOnAnotherDeviceNotification();
            }
        }

        // Every branch above, including unmatched types and non-message types, ends here. This
        // tells GcmBroadcastReceiver that handling of this intent is finished.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Fetches the current list of offers from the API. For each offer it builds a NewOffer and
     * either broadcasts it with a notification or opens MainActivity with the offer attached.
     */
    private void getOffers() {
        APICommand apiCommand = new APICommand(getOffersCall());
        apiCommand.setCallback(new APICommand.Callback() {
            @Override
            public void onCommandExecuted(JSONObjectReader response) {
                readOffers(response);
            }

            private void readOffers(JSONObjectReader response) {

                // Expects a "data" object in the response. A null or empty "offers" array only
                // logs "No offers available".
                JSONArrayReader offers = response.readObject("data").readArray("offers");

                if (offers != null && offers.size() > 0) {
                    for (int i = 0; i < offers.size(); i++) {
                        JSONObjectReader offer = offers.readObject(i);

                        Long offerId = offer.readLong("id");

                        NewOffer newOffer = buildNewOffer(offer, offerId);

                        broadcastNewOffer(newOffer);
                    }

                    Log.i(TAG, "Processed all available offers");
                } else {
                    Log.i(TAG, "No offers available");
                }
            }

            // pickupAt and timeSeconds default to 0, and isPublic and directAssignment default to
            // false. The remaining fields are read without defaults.
            private NewOffer buildNewOffer(JSONObjectReader offer, Long offerId) {
                return new NewOffer.Builder()
                        .setId(offerId)
                        .setOrderId(offer.readLong("orderId"))
                        .setExpireAt(offer.readLong("expireAt"))
                        .setCustomerName(offer.readString("customerName"))
                        .setAddressFrom(offer.readString("addressFrom"))
                        .setAddressTo(offer.readString("addressTo"))
                        .setDistance(offer.readDouble("distance"))
                        .setPickupAt(offer.readLong("pickupAt", 0l))
                        .setPublic(offer.readBoolean("isPublic", false))
                        .setDirectlyAssigned(offer.readBoolean("directAssignment", false))
                        .setTime(offer.readLong("timeSeconds", 0l))
                        .setSectorStartCode(offer.readString("sectorStartCode"))
                        .setSectorStartName(offer.readString("sectorStartName"))
                        .build();
            }

            private void broadcastNewOffer(NewOffer newOffer) {
                Intent localIntent = new Intent("com.pelbetix.intent.action.NEW_OFFER_AVAILABLE");
                localIntent.putExtra("offer", newOffer);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // When broadcastLocalIntent returns true, a notification is posted too. Otherwise
                // no notification is shown, and MainActivity is started with the offer in its
                // extras. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                // context.
                if (broadcastLocalIntent(localIntent)) {
                    showNewOfferReceivedNotification(newOffer);
                    Log.i(TAG, "Broadcasting new offer");
                } else {
                    Intent activityIntent = new Intent(GcmIntentService.this, MainActivity.class);
                    activityIntent.setAction(Intent.ACTION_MAIN);
                    activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.putExtra("offer", newOffer);
                    startActivity(activityIntent);
                }
            }

            @Override
            public void onCommandFailed(APICommand.Failure error) {
                Log.w(TAG, "Could not read new offers");
            }
        });

        new APICommand.Chain(this).appendCommand(apiCommand).executeOnCurrentThread();
    }

    /**
     * "points" must be a decimal string. Long.parseLong throws NumberFormatException on a missing
     * or malformed value before anything is stored.
     */
    private void getPoints(Bundle extras) {
        Long points = Long.parseLong(extras.getString("points"));

        getAPIPreferences()
                .edit()
                .putLong("points", points)
                .commit();

        Log.d(TAG, String.format("Points: %d", points));
    }

    /**
     * Cancelled, closed and withdrawn orders are all sent as the same ORDER_DELETED action with
     * orderId and orderCode. Receivers tell them apart by "reason": the server's reason here,
     * "finished" for a closed order and "withdrawn" for a withdrawn one.
     */
    private void broadcastOrderCanceled(Bundle extras) {
        Long orderId = Long.parseLong(extras.getString("orderId"));
        String orderCode = extras.getString("code");
        String reason = extras.getString("reason");

        Intent localIntent = new Intent("com.pelbetix.intent.action.ORDER_DELETED");
        localIntent.putExtra("orderId", orderId);
        localIntent.putExtra("orderCode", orderCode);
        localIntent.putExtra("reason", reason);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastLocalIntent(localIntent);
    }

    private void broadcastOrderClosed(Bundle extras) {
        Long orderId = Long.parseLong(extras.getString("orderId"));
        String orderCode = extras.getString("code");

        Intent localIntent = new Intent("com.pelbetix.intent.action.ORDER_DELETED");
        localIntent.putExtra("orderId", orderId);
        localIntent.putExtra("orderCode", orderCode);
        localIntent.putExtra("reason", "finished");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastLocalIntent(localIntent);
    }

    private void broadcastOrderWithdrawn(Bundle extras) {
        Long orderId = Long.parseLong(extras.getString("orderId"));
        String orderCode = extras.getString("code");
        // "mode" defaults to "auto" when the push does not include it; only the withdrawn
        // broadcast carries this extra.
        String mode = extras.getString("mode", "auto");

        Intent localIntent = new Intent("com.pelbetix.intent.action.ORDER_DELETED");
        localIntent.putExtra("orderId", orderId);
        localIntent.putExtra("orderCode", orderCode);
        localIntent.putExtra("reason", "withdrawn");
        localIntent.putExtra("mode", mode);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastLocalIntent(localIntent);
    }

    /**
     * Asks the API for a won public offer. When the response data contains "order", it saves the
     * order, stores the withdrawal settings and announces the new order.
     */
    private void getWonPublicOffer() {
        APICommand apiCommand = new APICommand(getWonPublicOffersCall());
        apiCommand.setCallback(new APICommand.Callback() {

            // Set by the save listener and starting at 0. The NEW_ORDER intent reads it after
            // OrderHelper.saveOrder returns, so it carries 0 if the listener has not run by then.
            private Long orderRecordId = 0l;

            @Override
            public void onCommandExecuted(JSONObjectReader response) {
                JSONObjectReader data = response.readObject("data");
                // Only the presence of "order" decides the outcome. Without it, nothing is saved,
                // broadcast or notified.
                if (data.has("order")) {
                    Log.d(TAG, "Won a public offer");
                    JSONObjectReader order = data.readObject("order");
                    saveOrder(order);
                    updateOrderMetadata(data);
                } else {
                    Log.i(TAG, "No public offer won");
                }
            }

            private void updateOrderMetadata(JSONObjectReader data) {
                // Only "withdrawTimeout" is checked for presence. The two distance values are read
                // alongside it, and all three are committed in one edit.
                if (data.has("withdrawTimeout")) {
                    Integer withdrawMinimumDistancePercent = data.readInt("withdrawMinimumDistancePercent");
                    Integer withdrawMinimumDistance = data.readInt("withdrawMinimumDistance");
                    Integer withdrawTimeout = data.readInt("withdrawTimeout");

                    getAPIPreferences()
                            .edit()
                            .putInt("order_withdraw_timeout", withdrawTimeout)
                            .putInt("order_withdraw_minimum_distance", withdrawMinimumDistance)
                            .putInt("order_withdraw_minimum_distance_percent", withdrawMinimumDistancePercent)
                            .commit();
                } else {
                    Log.d(TAG, "Could not update order withdrawal metadata");
                }
            }

            private void saveOrder(JSONObjectReader order) {
                DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(GcmIntentService.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The order is saved between beginGlobalTransaction and endGlobalTransaction, and
                // the NEW_ORDER intent is built only after the transaction has ended.
                dbHelper.beginGlobalTransaction();

                OrderHelper.saveOrder(GcmIntentService.this, order, db, new OrderHelper.OnOrderSavedListener() {
                    @Override
                    public void onOrderSaved(Long recordId, Long orderId, ContentValues extra) {
                        setOrderRecordId(recordId);
                    }
                });

                dbHelper.endGlobalTransaction();

                Intent localIntent = new Intent("com.pelbetix.intent.action.NEW_ORDER");
                localIntent.putExtra("orderRecordId", orderRecordId);
                localIntent.putExtra("orderId", order.readLong("orderId"));
                localIntent.putExtra("orderCode", order.readString("orderCode"));
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The notification is posted before the broadcast, so it appears in both cases:
                // when the broadcast is accepted and when MainActivity is launched. Unlike the
                // offer path, MainActivity gets no order extras here.
                showPublicOfferWonNotification();

                if (broadcastLocalIntent(localIntent)) {
                    Log.i(TAG, "Broadcasted public offer won");
                } else {
                    Intent mainActivityIntent = new Intent(GcmIntentService.this, MainActivity.class);
                    mainActivityIntent.setAction(Intent.ACTION_MAIN);
                    mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainActivityIntent);
                }
            }

            @Override
            public void onCommandFailed(APICommand.Failure error) {
                Log.w(TAG, "Could not read won public offers");
            }

            private void setOrderRecordId(Long recordId) {
                this.orderRecordId = recordId;
            }
        });

        new APICommand.Chain(this).appendCommand(apiCommand).executeOnCurrentThread();
    }


    /**
     * Sends the token-extend call only when the stored expiry has not yet passed. If it has,
     * getTokenExtendCall has already broadcast ACCESS_DENIED and no API call is made.
     */
    private void extendToken() {
        final Optional<API.Call> tokenExtendCallOptional = getTokenExtendCall();
        if (tokenExtendCallOptional.isPresent()) {
            APICommand apiCommand = new APICommand(tokenExtendCallOptional.get());
            apiCommand.setCallback(new APICommand.Callback() {
                @Override
                public void onCommandExecuted(JSONObjectReader response) {
                    readExtendTokenResult(response);
                }

                private void readExtendTokenResult(JSONObjectReader response) {
                    JSONObjectReader data = response.readObject("data");

                    // If the response has no "tokenExpireAt", the current timestamp is stored
                    // instead, so a later check soon finds the token expired.
                    long expirationTimestamp = data.readLong("tokenExpireAt", DateHelper.timestamp());
                    getAPIPreferences()
                            .edit()
                            .putLong("tokenExpireAt", expirationTimestamp)
                            .commit();

                    Log.d(TAG, "Extended token");
                }

                @Override
                public void onCommandFailed(APICommand.Failure error) {
                    Response errorResponse = error.getErrorResponse();

                    // Access denied from the server gets the same ACCESS_DENIED broadcast as the
                    // local expiry check. Other failures are only logged, including the server's
                    // "message" when the error carries one.
                    if (errorResponse.isAccessDenied()) {
                        Log.w(TAG, "Could not extend token, already expired");
                        broadcastTokenExpired();
                    } else {
                        Log.w(TAG, "Could not extend token, other failure");
                        if (errorResponse.isError()) {
                            JSONObjectReader errorJson = new JSONObjectReader(errorResponse.getError());
                            if (errorJson.has("message")) {
                                String errorMessage = errorJson.readString("message");
                                Log.w(TAG, String.format("Extend token error: %s", errorMessage));
                            } else {
                                Log.w(TAG, "Extend token failure has no error message");
                            }
                        }
                    }
                }
            });

            new APICommand.Chain(this).appendCommand(apiCommand).executeOnCurrentThread();
        }
    }

    /**
     * Returns an empty Optional after broadcasting ACCESS_DENIED. Otherwise it returns the extend
     * call built from the stored API token.
     */
    private Optional<API.Call> getTokenExtendCall() {
        Optional<API.Call> call;

        Date now = new Date();
        // When no "tokenExpireAt" is stored, the default is now itself. The expiry check is
        // strictly greater-than, so now > now is false and an extension is attempted. Example:
        // stored 1000 and now 1001 counts as expired; stored 1000 and now 1000 does not.
        long tokenExpiresAt = getTokenExpirationTimestamp(now);
        if (isTokenAlreadyExpired(tokenExpiresAt, now)) {
            broadcastTokenExpired();
            call = Optional.empty();
        } else {
            String apiToken = getAPIToken();
            call = Optional.of(API.Sign.extendToken(apiToken));
        }

        return call;
    }

    private void broadcastTokenExpired() {
        Intent localIntent = new Intent("com.pelbetix.intent.action.ACCESS_DENIED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastLocalIntent(localIntent);
        Log.i(TAG, "Broadcasting token expired");
    }

    private boolean isTokenAlreadyExpired(long expirationTimestamp, Date now) {
        return DateHelper.timestamp(now) > expirationTimestamp;
    }

    private long getTokenExpirationTimestamp(Date now) {
        return getAPIPreferences().getLong("tokenExpireAt", DateHelper.timestamp(now));
    }

    private API.Call getWonPublicOffersCall() {
        String apiToken = getAPIToken();

        return API.Order.getWonPublicOffer(apiToken);
    }

    private API.Call getOffersCall() {
        return API.Order.getOffers(getAPIToken());
    }

    /**
     * Requests messages using the stored "lastMessageId" (0 when none is stored). The returned
     * array is saved inside the helper's global transaction, with this service passed as the
     * listener.
     */
    private void getMessages(Bundle extras) {
        APICommand apiCommand = new APICommand(getGetMessagesCall());
        apiCommand.setCallback(new APICommand.Callback() {
            @Override
            public void onCommandExecuted(JSONObjectReader response) {
                readMessages(response);
            }

            private void readMessages(JSONObjectReader response) {
                JSONObjectReader data = response.readObject("data");
                if (data != null) {
                    JSONArrayReader messages = data.readArray("messages");
                    if (messages != null) {
                        DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(GcmIntentService.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        dbHelper.beginGlobalTransaction();

                        MessagesHelper.saveMessages(GcmIntentService.this, messages, db, GcmIntentService.this);

                        dbHelper.endGlobalTransaction();
                        dbHelper.close();
                    } else {
                        Log.w(TAG, "No messages key available in response");
                    }
                } else {
                    Log.w(TAG, "No data key available in response");
                }
            }

            @Override
            public void onCommandFailed(APICommand.Failure error) {
                Log.w(TAG, "Failed to load order messages");
            }
        });

        new APICommand.Chain(this).appendCommand(apiCommand).executeOnCurrentThread();
    }

    private API.Call getGetMessagesCall() {
        return API.Order.getMessages(getAPIToken(), getAPIPreferences().getLong("lastMessageId", 0l));
    }

    /**
     * Overload that carries a message type and a reply target; it is forwarded with
     * replyToMessageId as the extra.
     */
    @Override
    public void onNewMessageReceived(String type, String title, String message, long recipientId, long replyToMessageId) {
        broadcastNewMessageReceived(type, title, message, recipientId, replyToMessageId);
    }

    /**
     * Overload for order messages: the type is fixed to "common", and orderId is added in place of
     * replyToMessageId.
     */
    @Override
    public void onNewMessageReceived(Long orderId, String title, String message, long recipientId) {
        Intent localIntent = createNewMessageLocalIntent("common", title, message, recipientId);
        localIntent.putExtra("orderId", orderId);

        broadcastLocalIntent(localIntent);
        Log.i(TAG, "Broadcasting new message");
    }

    private void broadcastNewMessageReceived(String type, String title, String message, long recipientId, long replyToMessageId) {
        Intent localIntent = createNewMessageLocalIntent(type, title, message, recipientId);
        localIntent.putExtra("replyToMessageId", replyToMessageId);

        broadcastLocalIntent(localIntent);
        Log.i(TAG, "Broadcasting new message");
    }

    /**
     * Builds the NEW_MESSAGE intent shared by both listener overloads. Each caller then adds the
     * one extra that differs.
     */
    private Intent createNewMessageLocalIntent(String type, String title, String message, Long recipientId) {
        Intent localIntent = new Intent("com.pelbetix.intent.action.NEW_MESSAGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("type", type);
        localIntent.putExtra("title", title);
        localIntent.putExtra("message", message);
        localIntent.putExtra("recipientId", recipientId);
        return localIntent;
    }

    /**
     * Skips the notification when the same text is still in the recent-text cache. Otherwise it
     * posts a notification that opens MessagesActivity and records the text in the cache.
     */
    private void showNewMessageReceivedNotification(String message) {

        if (recentlyShownMessageNotifications.get(message) == null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent activityIntent = new Intent(this, MessagesActivity.class);

            // The fixed request code 1 together with FLAG_UPDATE_CURRENT makes every message
            // notification share one PendingIntent to MessagesActivity.
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_logo_white)
                    .setContentTitle(getResources().getString(R.string.messages_notification_title))
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(this, 1, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .getNotification();

            SharedPreferences preferences = getAPIPreferences();
            // The default of 2 with a pre-increment makes the first id 3. The incremented value is
            // written back so the next notification gets a new id. Example: with 7 stored, this
            // notification is posted as 8 and 8 is stored. All four notification methods share
            // this counter.
            int lastNotificationId = preferences.getInt("lastNotificationId", 2);
            notificationManager.notify(++lastNotificationId, notification);
            preferences.edit().putInt("lastNotificationId", lastNotificationId).commit();

            recentlyShownMessageNotifications.put(message, new Object());
        }
    }

    /**
     * Posts a warning that opens MainActivity. In the same commit that stores the counter, it
     * removes the stored "password" and "token" entries.
     */
    private void showSignedInOnAnotherDeviceNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent activityIntent = new Intent(this, MainActivity.class);

        // Uses request code 3 like the public-offer-won notification. Both wrap the same
        // MainActivity intent with no extras, so they resolve to one PendingIntent.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_action_warning)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.signed_in_on_another_device))
                .setContentIntent(PendingIntent.getActivity(this, 3, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .getNotification();

        SharedPreferences preferences = getAPIPreferences();
        int lastNotificationId = preferences.getInt("lastNotificationId", 2);
        notificationManager.notify(++lastNotificationId, notification);
        preferences.edit().putInt("lastNotificationId", lastNotificationId)
                .remove("password").remove("token")
                .commit();
    }

    /**
     * Each offer notification opens NewOfferActivity with that offer in its extras.
     */
    private void showNewOfferReceivedNotification(NewOffer newOffer) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent activityIntent = new Intent(this, NewOfferActivity.class);
        // The offer id as the request code gives each offer notification its own PendingIntent;
        // FLAG_UPDATE_CURRENT only replaces the extras of the same offer's.
        activityIntent.putExtra("offer", newOffer);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_logo_white)
                .setContentTitle(getResources().getString(R.string.new_offer_title))
                .setContentText(getResources().getString(R.string.new_offer_text, newOffer.getCustomerName(), newOffer.getAddressFrom()))
                .setContentIntent(PendingIntent.getActivity(this, newOffer.getId().intValue(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .getNotification();

        SharedPreferences preferences = getAPIPreferences();
        int lastNotificationId = preferences.getInt("lastNotificationId", 2);
        notificationManager.notify(++lastNotificationId, notification);
        preferences.edit()
                .putInt("lastNotificationId", lastNotificationId)
                .commit();
    }

    /**
     * Announces a won public offer. The id it uses is also saved as
     * "publicOfferWonNotificationId", so this notification can be found by its id later.
     */
    private void showPublicOfferWonNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent activityIntent = new Intent(this, MainActivity.class);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_logo_white)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.public_offer_won))
                .setContentIntent(PendingIntent.getActivity(this, 3, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .getNotification();

        SharedPreferences preferences = getAPIPreferences();
        int lastNotificationId = preferences.getInt("lastNotificationId", 2);
        notificationManager.notify(++lastNotificationId, notification);
        preferences.edit()
                .putInt("lastNotificationId", lastNotificationId)
                .putInt("publicOfferWonNotificationId", lastNotificationId)
                .commit();
    }

}
