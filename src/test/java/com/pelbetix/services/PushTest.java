/*
 * Delivers pushes to a signed-in app with the home screen shown, which showHome sets up before
 * each test. Order-removal pushes are expected to show a message, which announcement reads and
 * closes, and to delete the local order. An offer push posts one notification per offer, and a won
 * public offer is fetched, notified and opened. Token pushes either extend the token or sign out,
 * value pushes are stored in preferences, and a sign-in on another device makes the next call sign
 * out. Helpers read the local orders count, the last notification's text and the sign-out result.
 */
package com.pelbetix.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.offers.NewOffer;
import com.pelbetix.orders.OrderDetailsActivity;
import com.pelbetix.sign.SignActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as Play services delivers them, with the home screen shown. */
public class PushTest extends AppHost {

    private ActivityController<MainActivity> home;

    @Before
    public void showHome() throws Exception {
        // Gives every media source empty info, so the shadow media player can play the sounds that
        // pushes trigger.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared so later checks see only starts caused by the test's pushes and fixes.
        shadowOf(app).clearNextStartedActivities();
    }

    private long localOrders() {
        final DatabaseHelper helper = DatabaseHelper.getSharedInstance(app);
        try {
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "orders");
        } finally {
            // The shared helper is closed after every count.
            helper.close();
        }
    }

    private String latestNotificationText() {
        final List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Returns the text of the most recently posted notification, or null when none has been
        // posted.
        return all.isEmpty() ? null : all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The announcement of a removed order; its OK closes it. */
    private String announcement() {
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        final String message = shadowOf(dialog).getMessage().toString();
        // The OK button closes the dialog, and running the looper finishes the dismissal before
        // the next push.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    private void signedOut() {
        waitFor("the sign-in form", () -> {
            // Each poll consumes one started intent, so earlier starts are skipped until the
            // sign-in screen comes up.
            final Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(SignActivity.class.getName());
        });
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void closedCanceledAndWithdrawnOrdersAreAnnouncedAndRemoved() throws Exception {
        server.order(5001).put("assignedCarId", 11).put("status", "accepted");
        server.order(5002).put("assignedCarId", 11).put("status", "accepted");
        server.addOrder(new JSONObject().put("orderId", 5009).put("orderCode", "Z-5009").put("assignedCarId", 11));
        fix(49.1951, 16.6068);
        waitFor("three orders", () -> localOrders() == 3);

        // The three removal types give their own messages: closed is finished, canceled states the
        // reason, and withdrawn says the dispatcher took it away.
        push("type", "order-closed", "orderId", "5001", "code", "Z-5001");
        assertEquals("Order Z-5001 is finished.", announcement());
        push("type", "order-canceled", "orderId", "5002", "code", "Z-5002", "reason", "canceled_by_dispatcher");
        assertEquals("Order Z-5002 was canceled by the dispatcher.", announcement());
        push("type", "order-withdrawn", "orderId", "5009", "code", "Z-5009", "mode", "manual");
        assertEquals("Order Z-5009 was taken away from you by the dispatcher.", announcement());
        waitFor("no orders", () -> localOrders() == 0);
    }

    @Test
    public void aPushedRemovalLeavesTheDatabaseOpenForWhoeverHoldsIt() throws Exception {
        server.order(5002).put("assignedCarId", 11).put("status", "accepted");
        fix(49.1951, 16.6068);
        waitFor("the order", () -> localOrders() == 1);
        // A database handle from the shared helper is held across the push.
        final DatabaseHelper loader = DatabaseHelper.getSharedInstance(app);
        final SQLiteDatabase held = loader.getReadableDatabase();

        push("type", "order-canceled", "orderId", "5002", "code", "Z-5002", "reason", "canceled_by_dispatcher");
        announcement();
        // Querying a closed SQLiteDatabase throws, so this query only succeeds while the push's
        // removal has left the held handle open.
        waitFor("the order removed", () -> DatabaseUtils.queryNumEntries(held, "orders") == 0);
        loader.close();
    }

    @Test
    public void eachOfferNotificationOpensItsOwnOffer() {
        // One push with no offer id gives a notification for each of the server's two offers.
        push("type", "offer-created");
        final List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(2, all.size());
        final List<Long> opened = new ArrayList<>();
        for (Notification notification : all) {
            // Each notification's content intent carries its own offer as the "offer" extra.
            opened.add(((NewOffer) shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("offer")).getId());
        }
        Collections.sort(opened);
        assertEquals(Arrays.asList(9001L, 9002L), opened);
    }

    @Test
    public void aWonPublicOfferIsFetchedNotifiedAndOpened() throws Exception {
        // Offer 9002 is accepted first, so the server has a won public offer for this car.
        call("order.acceptOffer", new JSONObject().put("token", prefs().getString("token", null)).put("offerId", 9002));

        push("type", "public-offer-won");

        assertEquals(1, calls("order.getWonPublicOffer").length());
        assertEquals("You won the public offer.", latestNotificationText());
        assertEquals(1, localOrders());
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The won offer 9002 leads to order 5002, whose screen is opened.
        assertEquals(5002L, opened.getLongExtra("orderId", 0));
    }

    @Test
    public void anAlmostExpiredTokenIsExtendedAndAnExpiredOneSignsOut() throws Exception {
        // The token expires 60 s from now, and after the extension it is expected more than an
        // hour ahead.
        prefs().edit().putLong("tokenExpireAt", System.currentTimeMillis() / 1000 + 60).commit();
        push("type", "token-almost-expired");
        assertEquals(1, calls("sign.extendToken").length());
        assertTrue(prefs().getLong("tokenExpireAt", 0) > System.currentTimeMillis() / 1000 + 3600);

        // A token that expired 60 s ago is not extended, since the extendToken count stays 1, and
        // the app signs out.
        prefs().edit().putLong("tokenExpireAt", System.currentTimeMillis() / 1000 - 60).commit();
        push("type", "token-almost-expired");
        assertEquals(1, calls("sign.extendToken").length());
        signedOut();
    }

    @Test
    public void pointsAndPossiblePreferredChoicesAreStored() {
        // Push values arrive as strings, and they are stored as a long (points) and an int
        // (choices).
        push("type", "points-updated", "points", "135");
        push("type", "possible-preferred-choice-changed", "count", "3");
        assertEquals(135L, prefs().getLong("points", 0));
        assertEquals(3, prefs().getInt("possiblePreferredChoices", 0));
    }

    @Test
    public void aSignInOnAnotherDeviceIsNotifiedAndTheNextCallSignsOut() throws Exception {
        push("type", "signed-in-on-another-device");
        assertEquals("You were signed in on another device.", latestNotificationText());

        push("type", "offer-created");
        // The call made for the next push is sent with the token "none", and its reply is expected
        // to sign the app out.
        assertEquals("none", calls("order.getOffers").getJSONObject(0).getJSONObject("params").getString("token"));
        signedOut();
    }
}
