/*
 * Handles events from the background service on behalf of one activity. It queues new offers and
 * shows them one at a time, shows incoming messages as toasts or dialogs, and alerts about orders
 * the service reports as removed, deleting them locally. It also reports geofence arrivals and
 * offers an update or sign-out when the service asks for it. The flags, the offer queue and the
 * order sets are static, so every instance shares them, and at most one offer screen and one error
 * alert are open at a time, even across activities. The register method attaches a
 * BackgroundServiceReceiver built around this listener, and unregister detaches it. An offer
 * enters the queue in onServiceReceivedNewOffer, is launched by showQueuedOffer, and leaves the
 * queue in onOfferWasShown.
 */
package com.pelbetix.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.action_bar.SharedActionBarHelper;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.NetworkHelper;
import com.pelbetix.api.OrderStatusTracker;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.offers.NewOffer;
import com.pelbetix.offers.NewOfferActivity;
import com.pelbetix.orders.OrderDetailsActivity;
import com.pelbetix.sign.SignOutHelper;
import com.google.android.gms.location.Geofence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackgroundServiceListenerImpl implements BackgroundServiceListener {

    private static final String                 TAG = BackgroundServiceListenerImpl.class.getSimpleName();

    /**
     * Static, so it holds across every instance: true from the moment showQueuedOffer launches
     * NewOfferActivity for the queue head until onOfferWasShown runs.
     */
    private static boolean                      displayingOffer = false;
    /**
     * Set while one of the error alerts is open. The update, I/O and blocked-queue alerts each
     * check and set it under displayingErrorLock, and their buttons clear it, so a second alert of
     * this kind stays hidden while one is up.
     */
    private static boolean                      displayingError = false;
    /**
     * Order id of the offer on screen; shouldEnqueueNewOffer rejects new offers for this order. It
     * starts as null and becomes 0L after an offer has been shown.
     */
    private static Long                         displayingOrderId = null;

    /**
     * Ids of the last five orders reported removed; a hit suppresses a repeat alert for that
     * order. The values carry nothing; only whether a key is present is checked. Example: after
     * removals for orders 1 to 6 in turn, order 1 is evicted, so another report for order 1 alerts
     * again.
     */
    private static LruCache<Long, Object>       recentlyClosedOrders = new LruCache<>(5);
    /**
     * Guarded by synchronizing on the set itself in addClosingOrderId, removeClosingOrderId and
     * isClosingOrderId.
     */
    private static final Set<Long>              closingOrders = new HashSet<>(1);   // used to avoid deleting orders from the local database while
                                                                                    // they are being closed

    private static boolean                      forgetPassword = false;

    /**
     * Monitor for displayingError; each check and set of the flag happens inside it, so two
     * callbacks cannot both pass the check and open two alerts.
     */
    private static final Object                 displayingErrorLock = new Object();
    private static final Object                 offersQueueLock = new Object();
    /**
     * Offers waiting to be shown. The head is the offer on screen and stays in the deque until
     * onOfferWasShown confirms it by offer id.
     */
    private static final Deque<NewOffer>        offersQueue = new ArrayDeque<>();

    /**
     * Per instance and one-way: once set, an incoming message only plays the sound and zeroes the
     * unread estimate. No method here clears it.
     */
    private boolean                             ignoreMessages = false;

    private final Activity                      activity;
    /**
     * Created on the first register call and reused after that, so repeated register calls keep a
     * single receiver object.
     */
    private BackgroundServiceReceiver           backgroundServiceReceiver;
    /**
     * Indeterminate dialog with the message_sending text. replyToSpecialMessage shows it and
     * MessageSentCallback dismisses it.
     */
    private final Dialog                        progressDialog;
    /**
     * The default approves alerting, deleting and clearing for every removal.
     * setOnServiceDetectedRemovedOrderListener replaces it and rejects null.
     */
    private BackgroundServiceListener.OnServiceDetectedRemovedOrderListener onServiceDetectedRemovedOrderListener 
                                                = new DefaultOnServiceDetectedRemovedOrderListener();

    public BackgroundServiceListenerImpl(Activity activity)
    {
        this.activity = activity;
        // Built once here, so every reply shows and dismisses the same dialog object.
        this.progressDialog = buildMessageSendingDialog(activity);
    }

    @Override
    public void setIgnoreMessages() {
        ignoreMessages = true;
    }

    @Override
    public void setOnServiceDetectedRemovedOrderListener(BackgroundServiceListener.OnServiceDetectedRemovedOrderListener listener) {
        this.onServiceDetectedRemovedOrderListener = Objects.requireNonNull(listener);
    }

    @Override
    public void onServiceNeedUpdate() {
        // The check, the count lookup and the dialog creation all sit inside the lock, so a second
        // call while the alert is up returns at once.
        synchronized (displayingErrorLock) {
            if (displayingError) return;
        
            SharedPreferences prefs = ApiHelper.apiPreferences(activity);
            // The update prompt appears only when the stored activeOrdersCount is 0, which is also
            // the value used when nothing has been stored; otherwise the call does nothing.
            long count = prefs.getLong("activeOrdersCount", 0);
            if (count == 0) {
                displayingError = true;
                // The dialog is not cancelable, so the flag is cleared only through the chosen
                // item: by openGooglePlayDetail, by DirectlyUpdateApp.onPostExecute, or by the
                // sign-out callback.
                new AlertDialog.Builder(activity).
                        setTitle(R.string.alert_service_needs_update_title).
                        setIcon(R.drawable.ic_action_warning).
                        setItems(R.array.alert_service_needs_update_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        openGooglePlayDetail();
                                        break;
                                    case 1: /* directly update app */
                                        // The download runs on the shared thread pool. Its
                                        // progress dialog and the flag reset happen in the task's
                                        // UI-thread callbacks.
                                        new DirectlyUpdateApp().executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
                                        break;
                                    case 2: /* sign out */
                                        SharedActionBarHelper.handleActionSignOut(activity, new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs when handleActionSignOut calls back, which
                                                // lets a later update alert appear again.
                                                synchronized (BackgroundServiceListenerImpl.displayingErrorLock) { displayingError = false; }
                                            }
                                        });
                                        break;
                                }
                            }
                        }).
                        setCancelable(false).
                        show();
            }
        }
    }

    private void openGooglePlayDetail()
    {
        final String appPackageName = activity.getPackageName();
        try {
            // The market: scheme opens the store app. If no activity handles it,
            // ActivityNotFoundException sends the user to the store's web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        // Cleared after the intent is sent, so the next onServiceNeedUpdate can prompt again.
        synchronized (displayingErrorLock) { displayingError = false; }
    }

    private Dialog buildMessageSendingDialog(Activity activity)
    {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(activity.getResources().getString(R.string.message_sending));
        return dialog;
    }

    @Override
    public void onServiceReceivedNewOffer(NewOffer offer)
    {
        // The duplicate check and the append run under one lock, so two offers for the same order
        // cannot both get in.
        synchronized (offersQueueLock) {
            if (shouldEnqueueNewOffer(offer)) {
                offersQueue.addLast(offer);
            }
        }

        // Runs outside the lock and does nothing when an offer is already on screen; otherwise it
        // launches the queue head.
        showQueuedOffer();
    }

    @Override
    public void onTokenExpired() {
        SignOutHelper.signOutWithoutApi(activity);
    }

    @Override
    public void onServiceIOError(IOException ioe) {
        // Every error is logged. The alert below appears only when the device has no network
        // connectivity, so errors that happen while online are only logged.
        Log.e(TAG, "I/O error", ioe);   // print stack trace

        if (NetworkHelper.hasNetworkConnectivity(activity)) return;

        // Only the check-and-set is locked. The dialog is built after the lock is released, and
        // the flag already keeps other callers out.
        synchronized (displayingErrorLock) {
            if (displayingError) return;
            displayingError = true;
        }
        new AlertDialog.Builder(activity).
                setTitle(R.string.alert_service_io_error_title).
                setIcon(R.drawable.ic_action_warning).
                setMessage(R.string.alert_service_io_error_message).
                setPositiveButton(R.string.alert_service_io_error_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings clears the flag at once, so the alert can reappear as soon as
                        // the user returns and the error happens again.
                        synchronized (displayingErrorLock) { displayingError = false; }
                        NetworkHelper.openSettingsApp(activity);
                    }
                }).
                setNegativeButton(R.string.alert_service_io_error_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // wait some time before prompting the user again to avoid flooding
                        // him with alerts
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 10000 ms after Cancel. Until then, further I/O errors while
                                // offline produce no alert.
                                synchronized (displayingErrorLock) { displayingError = false; }
                            }
                        }, 10000);
                    }
                }).
                show();
    }

    /**
     * Field initializers run before the constructor body, so the handler exists at construction.
     * The no-argument Handler binds to the Looper of the constructing thread, so the delayed reset
     * above runs on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onServiceReceivedNewMessage(String type, final String subject, final String body, final long id, final long replyToId)
    {
        // The sound plays before the ignore check, so ignored messages still make a sound.
        playSound("messagesSound");

        if (ignoreMessages) {
            // Ignored messages are not counted; the stored estimate is set to zero instead.
            resetUnreadMessagesEstimate();
            return;
        }

        // A type not listed in this switch gets only the sound.
        switch (type) {
            case "common":
                incrementUnreadMessagesEstimate();
                // Common messages raise the unread estimate and appear as a long toast, shortened
                // as described in getDisplayedMessage.
                Toast.makeText(activity, getDisplayedMessage(subject, body), Toast.LENGTH_LONG).show();
                break;
            case "warning":
            case "general-message":
                // The subject becomes the title; a null or empty subject falls back to the default
                // string for the message type.
                new AlertDialog.Builder(activity).
                        setTitle(getTitle(subject, type.equals("general-message") ? R.string.message_type_general_message : R.string.message_type_warning)).
                        setMessage(body).
                        setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).
                        show();
                break;
            case "question":
                // Yes and No each send the localized answer text as a reply to replyToId. Closing
                // the dialog any other way sends nothing.
                new AlertDialog.Builder(activity).
                        setTitle(getTitle(subject, R.string.message_type_question)).
                        setMessage(body).
                        setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                replyToSpecialMessage(replyToId, R.string.no);
                            }
                        }).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                replyToSpecialMessage(replyToId, R.string.yes);
                            }
                        }).
                        show();
                break;
        }
    }

    @Override
    public void onServiceDetectedRemovedOrder(final Long orderId, String code, String status, String mode) 
    {
        // Deletion is decided once, here. An order in closingOrders is never deleted; otherwise
        // the listener decides. The same value drives the background delete below and the
        // onServiceDeletedOrder call when OK is pressed.
        final boolean                   shouldDelete = !isClosingOrderId(orderId) && onServiceDetectedRemovedOrderListener.onServiceDetectedRemovedOrder_shouldDeleteOrder(orderId, status);
        final MediaPlayer               mediaPlayer;

        // An alert needs the listener's approval and an id that is not among the recent removals.
        // The put below runs after this check, so only the first report of an id raises an alert.
        final boolean shouldAlert = onServiceDetectedRemovedOrderListener.onServiceDetectedRemovedOrder_shouldAlert(orderId, status) && recentlyClosedOrders.get(orderId) == null;
        if (shouldAlert) {
            // The warning sound is kept in mediaPlayer so the OK button can stop it.
            mediaPlayer = playSound("warningsSound");
            final CharSequence message = getServiceDeletedOrderMessage(status, code, mode);
            new AlertDialog.Builder(activity).
                setMessage(message).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldDelete) {
                            onServiceDetectedRemovedOrderListener.onServiceDeletedOrder(orderId, status);
                        }
                        dialog.dismiss();
                        try {
                            // stop throws IllegalStateException when the player is not in a
                            // stoppable state. The exception is ignored because the dialog has
                            // already been dismissed.
                            mediaPlayer.stop();
                        } catch (IllegalStateException ignored) {}
                    }
                }).
                show();
        }

        // Recorded whether or not an alert was shown, which also moves the id to the most recent
        // place in the cache.
        recentlyClosedOrders.put(orderId, new Object());

        // The local delete does not wait for the alert; it starts right away on the thread pool.
        if (shouldDelete) {
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The row is deleted first, then the order's status tracker is closed if one
                    // exists. Last, notifyChange on the orders URI lets content observers of that
                    // URI reload.
                    OrderHelper.deleteOrder(activity, orderId, null);
                    OrderStatusTracker.getForOrder(orderId).ifPresent(new Consumer<OrderStatusTracker>() {
                        @Override
                        public void accept(OrderStatusTracker orderStatusTracker) {
                            orderStatusTracker.close();
                        }
                    });
                    activity.getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("orders"), null);
                    return null;
                }
            }).executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
        }

        // Driven-order state is cleared only when the listener allows it and the stored driven
        // order id equals this order.
        if (onServiceDetectedRemovedOrderListener.onServiceDetectedRemovedOrder_shouldClearDrivenOrder(orderId, status)) {
            SharedPreferences prefs = ApiHelper.apiPreferences(activity);
            // The default of 0 is boxed to a Long, so when no driven id is stored, the equals
            // check fails for any nonzero orderId.
            Long drivingOrderId = prefs.getLong("driven_order_id", 0);
            if (drivingOrderId.equals(orderId)) {
                // commit writes synchronously, so the cleared state is stored before the method
                // returns.
                prefs.edit()
                        .putBoolean("is_driving_order", false)
                            .remove("driven_order_id")
                            .remove("driven_order_record_id")
                        .commit();
            }
        }
    }

    private CharSequence getServiceDeletedOrderMessage(String status, String code, String mode)
    {
        CharSequence message;
        // The status picks a string, with the order code filled in. Any status not listed falls
        // through default into the not_found text; for example, "expired" gets
        // order_deleted_not_found.
        switch (status) {
            case "canceled_by_dispatcher":
                message = activity.getResources().getString(R.string.order_deleted_canceled_by_dispatcher, code);
                break;
            case "canceled_by_driver":
                message = activity.getResources().getString(R.string.order_deleted_canceled_by_driver, code);
                break;
            case "canceled_by_customer":
                message = activity.getResources().getString(R.string.order_deleted_canceled_by_customer, code);
                break;
            // Matches only the exact string "canceled_by_". Other canceled_by_ values not listed
            // above go to the default branch.
            case "canceled_by_":
                message = activity.getResources().getString(R.string.order_deleted_canceled, code);
                break;
            case "withdrawn":
                // A null mode counts as not manual and gets the plain withdrawn text.
                if (mode != null && mode.equals("manual")) {
                    message = activity.getResources().getString(R.string.order_deleted_withdrawn_manual, code);
                } else {
                    message = activity.getResources().getString(R.string.order_deleted_withdrawn, code);
                }
                break;
            case "finished":
                message = activity.getResources().getString(R.string.order_deleted_finished, code);
                break;
            default:
            case "not_found":
                message = activity.getResources().getString(R.string.order_deleted_not_found, code);
                break;
        }
        return message;
    }

    private MediaPlayer playSound(String sound) {
        return ApiHelper.playSound(activity, sound);
    }

    private void resetUnreadMessagesEstimate()
    {
        SharedPreferences prefs = ApiHelper.apiPreferences(activity);
        long count = prefs.getLong("unreadMessagesEstimate", 0);
        // The value is written, and the menu rebuilt, only when the count is nonzero, which avoids
        // a needless write and menu refresh.
        if (count > 0) {
            prefs.edit().
                putLong("unreadMessagesEstimate", 0).
                commit();

            activity.invalidateOptionsMenu();
        }
    }

    private void incrementUnreadMessagesEstimate()
    {
        SharedPreferences prefs = ApiHelper.apiPreferences(activity);
        // Read, then write: a stored 3 becomes 4. The change is not atomic across threads.
        long count = prefs.getLong("unreadMessagesEstimate", 0);
        prefs.edit().
                putLong("unreadMessagesEstimate", count + 1).
                commit();

        // invalidateOptionsMenu makes the activity rebuild its options menu, which can then read
        // the new estimate.
        activity.invalidateOptionsMenu();
    }

    private CharSequence getTitle(String subject, int defaultTitle)
    {
        return (subject == null || subject.isEmpty()) ?
                activity.getResources().getString(defaultTitle) :
                subject;
    }

    private CharSequence getDisplayedMessage(String subject, String body)
    {
        // Only the body length is checked, but the cut is made on the combined subject-and-body
        // text. A 200-character body puts the first 160 characters of the full text into
        // message_body_toast_abbr; a 150-character body is shown whole even with a long subject.
        if (body.length() <= 160) {
            return getFullMessage(subject, body);
        } else {
            return activity.getResources().
                    getString(R.string.message_body_toast_abbr, getFullMessage(subject, body).substring(0, 160));
        }
    }

    private String getFullMessage(String subject, String body)
    {
        // With no subject, the body goes into the no-subject template; otherwise both go into
        // message_body_toast.
        return (subject == null || subject.isEmpty()) ?
                activity.getResources().getString(R.string.message_body_toast_no_subject, body) :
                activity.getResources().getString(R.string.message_body_toast, subject, body);
    }

    private void replyToSpecialMessage(final Long replyToId, final int yesOrNo)
    {
        // Shown on the calling thread before any background work starts.
        progressDialog.show();

        // The reply text is the localized Yes or No string, resolved here on the calling thread.
        final String message = activity.getResources().getString(yesOrNo);

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The request is sent with MessageSentCallback, which dismisses the progress
                // dialog on success and on failure.
                buildAPICommandToSendMessage(message, replyToId).
                    executeAsync(activity, new MessageSentCallback());
                return null;
            }

            private APICommand buildAPICommandToSendMessage(String message, Long replyToId)
            {
                SharedPreferences prefs = ApiHelper.apiPreferences(activity);
                // When no token is stored, the literal "none" is sent as the token.
                String token = prefs.getString("token", "none");
                return new APICommand(API.Message.sendMessage(token, message, replyToId));
            }
        }).executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onServiceReceivedNewWonPublicOffer(Long orderRecordId, Long orderId, String orderCode)
    {
        playSound("messagesSound");

        // Opens the order details screen for the won offer, passing the record id, order id and
        // code as extras.
        Intent intent = new Intent(activity, OrderDetailsActivity.class);
        intent.putExtra("orderRecordId", orderRecordId);
        intent.putExtra("orderId", orderId);
        intent.putExtra("orderCode", orderCode);
        activity.startActivity(intent);
    }

    @Override
    public void onServiceReceivedGeofenceNotification(List<Geofence> geofences) {
        Log.d(TAG, "Geofence notification");
        SharedPreferences prefs = ApiHelper.apiPreferences(activity);
        String token = prefs.getString("token", "none");
        // The sign of each request id encodes the direction. "42" becomes route 42 with
        // isAddressTo true; "-42" becomes route 42 with isAddressTo false.
        for (Geofence g : geofences) {
            try {
                // An id that does not parse as a long is logged with wtf and skipped; the
                // remaining geofences are still reported.
                Long routeId = Long.parseLong(g.getRequestId());
                Boolean isAddressTo = true;
                if (routeId < 0) {
                    routeId = Math.abs(routeId);
                    isAddressTo = false;
                }
                // Sent without a callback; the result is not examined here.
                new APICommand(API.Order.logGPSArrival(token, routeId, isAddressTo)).
                        executeAsync(activity);
            } catch (NumberFormatException nfe) {
                Log.wtf(TAG, nfe);
            }
        }
    }

    @Override
    public boolean isFinishing() {
        return activity.isFinishing();
    }

    @Override
    public void register()
    {
        if (backgroundServiceReceiver == null) {
            backgroundServiceReceiver = new BackgroundServiceReceiver(this);
        }
        // The same receiver is registered twice: with LocalBroadcastManager for in-app intents and
        // with the activity for its global filter. unregister removes it from both.
        LocalBroadcastManager.getInstance(activity).registerReceiver(backgroundServiceReceiver, backgroundServiceReceiver.getLocalIntentFilter());
        activity.registerReceiver(backgroundServiceReceiver, backgroundServiceReceiver.getGlobalIntentFilter());
    }

    @Override
    public void unregister()
    {
        // Does nothing when register has never run.
        if (backgroundServiceReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(backgroundServiceReceiver);
            activity.unregisterReceiver(backgroundServiceReceiver);
        }
    }

    @Override
    public void onOfferWasShown(Long offerId)
    {
        // Both markers are cleared first, so the showQueuedOffer call below can launch the next
        // offer.
        displayingOffer = false;
        displayingOrderId = 0L;

        synchronized (offersQueueLock) {
            if (offersQueue.size() > 0) {
                NewOffer peekedOffer = offersQueue.peekFirst();
                // The head is removed only when its id matches the offer just shown. On a mismatch
                // the queue stays as it is, and showQueuedOffer launches the same head again.
                if (peekedOffer.getId().equals(offerId)) {
                    offersQueue.removeFirst();
                }
            }
        }

        showQueuedOffer();
    }

    @Override
    public void onBlockedQueueDetected()
    {
        // The same check-and-set as in onServiceIOError keeps this alert from stacking on another
        // error alert.
        synchronized (displayingErrorLock) {
            if (displayingError) return;
            displayingError = true;
        }
        // Not cancelable. The flag is reset by the unblock request's callback, by the sign-out
        // button, and by the dismiss listener.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).
                setMessage(R.string.alert_service_blocked_queue_message).
                setCancelable(false).
                setPositiveButton(R.string.alert_service_blocked_queue_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = ApiHelper.apiPreferences(activity);
                        String token = prefs.getString("token", "none");
                        (new APICommand(API.Sign.unblockFromQueues(token))).executeAsync(activity, new APICommand.Callback() {
                            @Override
                            public void onCommandExecuted(JSONObjectReader result) {
                                synchronized (displayingErrorLock) { displayingError = false; }
                            }

                            @Override
                            public void onCommandFailed(APICommand.Failure failure) {
                                synchronized (displayingErrorLock) { displayingError = false; }
                            }
                        });
                    }
                }).
                setNegativeButton(R.string.action_sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cleared before the sign-out confirmation opens, so that confirmation
                        // does not count as an open error alert.
                        synchronized (displayingErrorLock) { displayingError = false; }

                        // ask for sign out confirmation
                        final SharedPreferences apiPreferences = ApiHelper.apiPreferences(activity);
                        // The second confirmation text is used when a driven order is in progress.
                        int stringId = apiPreferences.getBoolean("is_driving_order", false) ?
                                R.string.sign_out_really2 : R.string.sign_out_really;
                        AlertDialog dialog2 = new AlertDialog.Builder(activity).
                                setTitle(stringId).
                                setIcon(R.drawable.ic_action_warning).
                                setMultiChoiceItems(new CharSequence[] { activity.getString(R.string.sign_out_forget_password) }, new boolean[] { false }, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // The checkbox state is copied into the static
                                        // forgetPassword, which Yes passes to signOutWithApi.
                                        forgetPassword = isChecked;
                                    }
                                }).
                                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SignOutHelper.signOutWithApi(activity, apiPreferences, forgetPassword);
                                    }
                                }).
                                setNegativeButton(R.string.no, null).
                                create();
                        dialog2.show();
                    }
                }).
        create();
        // Runs whenever the dialog goes away, so the flag is reset even on paths where a button
        // callback has not reset it yet.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                synchronized (displayingErrorLock) { displayingError = false; }
            }
        });
        alertDialog.show();
    }

    private void showQueuedOffer()
    {
        // Returns when an offer is already up or the queue is empty. Otherwise the displaying flag
        // is set before launching, which blocks another launch.
        if (displayingOffer) return;
        if (offersQueue.size() == 0) return;
        displayingOffer = true;

        NewOffer nextOffer;
        // The head is peeked, not removed; it stays in the queue until onOfferWasShown removes it
        // by id.
        synchronized (offersQueueLock) { nextOffer = offersQueue.peekFirst(); }
        displayingOrderId = nextOffer.getOrderId();
        Intent intent = new Intent(activity, NewOfferActivity.class);
        intent.putExtra("offer", nextOffer);
        // Started for a result with request code 1, so the activity receives the outcome.
        activity.startActivityForResult(intent, 1);
    }

    private boolean shouldEnqueueNewOffer(NewOffer newOffer)
    {
        // The comparison uses order ids, not offer ids, so a second offer for the same order
        // counts as a duplicate.
        boolean offerIsNotBeingDisplayed = !newOffer.getOrderId().equals(displayingOrderId);
        boolean queueDoesntContainOffer = true;
        for (NewOffer offer : offersQueue) {
            if (offer.getOrderId().equals(newOffer.getOrderId())) {
                queueDoesntContainOffer = false;
                break;
            }
        }
        // True only when the order is neither on screen nor queued. Example: with order 7 queued,
        // a new offer for order 7 gives false; an offer for order 8 while order 7 is displayed
        // gives true.
        return !offerIsNotBeingDisplayed || !queueDoesntContainOffer ? false : true;
    }

    /**
     * While an id is in this set, onServiceDetectedRemovedOrder skips the local delete for that
     * order. Callers pair this with removeClosingOrderId.
     */
    public static void addClosingOrderId(Long orderId)
    {
        synchronized (closingOrders) { closingOrders.add(orderId); }
    }

    public static void removeClosingOrderId(Long orderId)
    {
        synchronized (closingOrders) { closingOrders.remove(orderId); }
    }

    private static boolean isClosingOrderId(Long orderId)
    {
        synchronized (closingOrders) { return closingOrders.contains(orderId); }
    }

    /**
     * Both outcomes dismiss the shared progress dialog and then show a short toast with the
     * result.
     */
    private class MessageSentCallback implements APICommand.Callback
    {
        @Override
        public void onCommandExecuted(JSONObjectReader result) {
            progressDialog.dismiss();
            Toast.makeText(activity, R.string.message_sent_success, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCommandFailed(APICommand.Failure failure) {
            progressDialog.dismiss();
            Toast.makeText(activity, R.string.message_sent_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private class DirectlyUpdateApp extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Size of the read buffer, and also the divisor that turns byte counts into KiB for the
         * progress bar.
         */
        private final int BUFFER_SIZE = 1024;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(activity);
            dialog.setTitle(R.string.alert_service_update_in_progress_title);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar starts indeterminate and shows KiB done out of KiB total once
            // onProgressUpdate switches it.
            dialog.setProgressNumberFormat("%1d/%2d KiB");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The APK is fetched from the stored "server" host, defaulting to "localhost", at
                // the path /Pelbetix.apk.
                URL url = new URL("http://" + ApiHelper.apiPreferences(activity).getString("server", "localhost") + "/Pelbetix.apk");
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "PelbetixAndroidClient/2.0.35");
                connection.setDoOutput(false);
                connection.connect();
                // Saved as Pelbetix.apk in download/ on external storage, overwriting any earlier
                // copy; onPostExecute opens this same path.
                String path = Environment.getExternalStorageDirectory() + "/download/";
                File filePath = new File(path);
                filePath.mkdirs();
                File fileDst = new File(filePath, "Pelbetix.apk");
                FileOutputStream ostream = new FileOutputStream(fileDst, false);
                int status = connection.getResponseCode();
                // The status code and content length are written to the log.
                Log.d(TAG, String.format("DirectlyUpdate status: %d", status));
                int contentLength = connection.getContentLength();
                Log.d(TAG, String.format("DirectlyUpdate length: %d", contentLength));
                InputStream istream = connection.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                int progress = 0;
                // Each chunk is written and reported as the pair (bytes so far, total length) for
                // onProgressUpdate.
                while ((count = istream.read(buffer)) != -1) {
                    progress += count;
                    ostream.write(buffer, 0, count);
                    publishProgress(progress, contentLength);
                }
                ostream.flush();
                ostream.close();
                istream.close();
                connection.disconnect();
                // The downloaded archive must name this app's package and carry the installed
                // app's signatures. On a mismatch the file is deleted and the task reports
                // failure.
                if (!hasSameSignatureAsInstalledApp(fileDst)) {
                    Log.e(TAG, "DirectlyUpdate: downloaded package does not match the installed application");
                    fileDst.delete();
                    return false;
                }
            } catch (MalformedURLException mue) {
                Log.wtf(TAG, mue);
                return false;
            } catch (IOException ioe) {
                Log.wtf(TAG, ioe);
                return false;
            }
            return true;
        }

        /**
         * Returns false when the archive cannot be parsed, has no signatures, or names another
         * package. Returns true only when the archive's signature set equals the installed app's;
         * order is ignored.
         */
        private boolean hasSameSignatureAsInstalledApp(File apk) {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null) return false;
                return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
            } catch (PackageManager.NameNotFoundException nnfe) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The first update switches the bar to determinate and sets the maximum in KiB: a
            // total of 2,048,000 bytes gives 2000, and after 512,000 bytes the progress is 500.
            // With an unknown length, getContentLength returns -1 and the integer division makes
            // the maximum 0.
            if (dialog.isIndeterminate()) {
                dialog.setIndeterminate(false);
                dialog.setMax(values[1] / BUFFER_SIZE);
            }
            dialog.setProgress((values[0] / BUFFER_SIZE));
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            dialog.dismiss();
            // The flag is cleared on success and on failure, so a failed update lets the update
            // alert appear again.
            synchronized (displayingErrorLock) { displayingError = false; }

            if (res) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the saved file with the package-archive MIME type, which hands it to the
                // system installer.
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/Pelbetix.apk")), "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Approves alerting, deleting and clearing the driven order for every removal; the deletion
     * notice does nothing.
     */
    public static class DefaultOnServiceDetectedRemovedOrderListener implements BackgroundServiceListener.OnServiceDetectedRemovedOrderListener {

        @Override
        public boolean onServiceDetectedRemovedOrder_shouldAlert(Long orderId, String status) {
            return true;
        }

        @Override
        public boolean onServiceDetectedRemovedOrder_shouldDeleteOrder(Long orderId, String status) {
            return true;
        }

        @Override
        public boolean onServiceDetectedRemovedOrder_shouldClearDrivenOrder(Long orderId, String status) {
            return true;
        }

        @Override
        public void onServiceDeletedOrder(Long orderId, String status) {}
    }
}
