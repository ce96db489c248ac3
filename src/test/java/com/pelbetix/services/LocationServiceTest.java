/*
 * Checks what a position fix makes the signed-in app do: the calls sent to the server, the car
 * state stored in shared preferences from the replies, and how orders enter and leave the local
 * "orders" table. Each fix is expected to end in the sequence car.setPosition, order.checkOrders,
 * car.getPauseStatus, and the tests wait on the last stored value or call before reading the rest.
 * The second test covers an APICommand whose callback is set before executeAsync, which is passed
 * only the activity. localOrders counts the local rows for one order id.
 */
package com.pelbetix.services;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.api.API;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.orders.OrderDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppHost {

    @Test
    public void aFixSendsThePositionBatchAndStoresTheCarsState() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();

        fix(49.1951, 16.6068);
        // "carPause" comes from the last call of the sequence, so once it is present the earlier
        // calls are done too.
        waitFor("the pause status", () -> prefs().contains("carPause"));

        final JSONArray calls = new JSONArray(server.calls());
        // The last three calls are read, since sign-in and the home screen's loads make calls of
        // their own before these.
        final int n = calls.length();
        assertEquals("car.setPosition", calls.getJSONObject(n - 3).getString("method"));
        assertEquals("order.checkOrders", calls.getJSONObject(n - 2).getString("method"));
        assertEquals("car.getPauseStatus", calls.getJSONObject(n - 1).getString("method"));
        // Latitudes are doubles, so they are compared within 1e-9.
        assertEquals(49.1951, calls.getJSONObject(n - 3).getJSONObject("params").getDouble("latitude"), 1e-9);
        assertEquals(1L, prefs().getLong("sectorId", 0));
        assertEquals("C", prefs().getString("sectorCode", null));
        assertEquals(1L, prefs().getLong("sectorQueuePosition", 0));
        assertEquals(false, prefs().getBoolean("carPause", true));
    }

    @Test
    public void aCommandStartedWithoutACallbackAnswersTheOneSetBefore() throws Exception {
        signIn();
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] answered = {false};
        // The command is built without a callback, and setCallback supplies one before the start.
        final APICommand command = new APICommand(API.Car.getPauseStatus(prefs().getString("token", null)));
        command.setCallback(new APICommand.Callback() {
            @Override
            public void onCommandExecuted(JSONObjectReader data) {
                answered[0] = true;
            }

            @Override
            public void onCommandFailed(APICommand.Failure failure) {
                answered[0] = true;
            }
        });
        command.executeAsync(home);
        waitFor("the answer", () -> answered[0]);
    }

    private long localOrders(long orderId) {
        // Counts only the rows whose order_id equals the given id, passed as a bound argument.
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getSharedInstance(app).getReadableDatabase(),
                "orders", "order_id = ?", new String[] {String.valueOf(orderId)});
    }

    @Test
    public void aNewOrderIsFetchedAndOpenedAndACanceledOneAnnouncedAndRemoved() throws Exception {
        // Gives every media source empty info, so the shadow media player can play the app's
        // sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn();
        // Order 5001 is accepted and assigned to car 11, so the next order check picks it up.
        server.order(5001).put("assignedCarId", 11).put("status", "accepted");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared so the only start left in the queue is the one the fix causes.
        shadowOf(app).clearNextStartedActivities();

        fix(49.1951, 16.6068);
        waitFor("the order screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5001L, opened.getLongExtra("orderId", 0));
        // The new order is fetched by id with order.getOrder before its screen is opened.
        assertEquals(5001L, calls("order.getOrder").getJSONObject(0).getJSONObject("params").getLong("orderId"));
        assertEquals(1, localOrders(5001));

        // The order's state becomes canceled by the customer, and the next fix's order check then
        // removes it and shows a message.
        server.setOrderState(5001, "canceled_by_customer");
        fix(49.1952, 16.6068);
        waitFor("the order to go", () -> localOrders(5001) == 0);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Order Z-5001 was canceled by the customer.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void whatASetPositionReplyStores() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        fix(49.1951, 16.6068);
        // Sector C's queue has length 1 in the seeded state, with this car at position 1.
        waitFor("the queue", () -> prefs().getLong("sectorQueuePosition", 0) == 1);
        assertEquals(1L, prefs().getLong("sectorQueueLength", 0));
        assertFalse(prefs().contains("queueReasonDisallowed"));

        // Paused: out of the queue, with the reason.
        server.car(11).put("pause", true);
        fix(49.2270, 16.5960);
        waitFor("the reason", () -> "car-paused".equals(prefs().getString("queueReasonDisallowed", null)));
        // The fix lands in sector 2, which is stored even though the car is out of the queue.
        assertEquals(2L, prefs().getLong("sectorId", 0));
        assertFalse(prefs().contains("sectorQueuePosition"));
        assertFalse(prefs().contains("sectorQueueLength"));

        // Outside every sector: the sector is kept for four replies and dropped at the fifth.
        for (int reply = 1; reply <= 5; reply++) {
            // Each fix makes one setPosition and one getPauseStatus call, so the two counts match
            // before the fix, and the getPauseStatus count reaching this value plus one means the
            // whole sequence of that fix has run.
            final int calls = calls("car.setPosition").length();
            // Latitudes 50.01 to 50.05 at longitude 14.4 fall outside every sector.
            fix(50.0 + reply / 100.0, 14.4);
            waitFor("the reply", () -> calls("car.getPauseStatus").length() == calls + 1);
            // Replies 1 to 4 keep "sectorId" and reply 5 removes it.
            assertEquals("after reply " + reply, reply < 5, prefs().contains("sectorId"));
        }
        assertTrue(prefs().getBoolean("hasPosition", false));
        assertFalse(prefs().getBoolean("doesCarHavePreferredChoice", true));
    }

    @Test
    public void ordersReportedEndedAreRemovedAndLiveOnesKept() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn();
        server.order(5001).put("assignedCarId", 11).put("status", "accepted");
        server.order(5002).put("assignedCarId", 11).put("status", "accepted");
        server.addOrder(new JSONObject().put("orderId", 5009).put("orderCode", "Z-5009").put("assignedCarId", 11));
        Robolectric.buildActivity(MainActivity.class).setup();
        fix(49.1951, 16.6068);
        waitFor("three orders", () -> localOrders(5001) + localOrders(5002) + localOrders(5009) == 3);

        server.setOrderState(5001, "finished");
        server.order(5002).put("status", "on-the-way");
        // The entry at index 3 is removed from the server's orders, and the wait below expects
        // order 5009 to leave the local table.
        server.state().getJSONArray("orders").remove(3);
        fix(49.1952, 16.6068);
        // The finished order and the order missing from the server both go, and the on-the-way
        // order stays.
        waitFor("the ended orders to go", () -> localOrders(5001) + localOrders(5009) == 0);
        assertEquals(1, localOrders(5002));
    }
}
