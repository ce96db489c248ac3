package com.pelbetix.services;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.orders.OrderDetailsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppHost {

    @Test
    public void aFixSendsThePositionBatchAndStoresTheCarsState() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();

        fix(49.1951, 16.6068);
        waitFor("the pause status", () -> prefs().contains("carPause"));

        final JSONArray calls = new JSONArray(server.calls());
        final int n = calls.length();
        assertEquals("car.setPosition", calls.getJSONObject(n - 3).getString("method"));
        assertEquals("order.checkOrders", calls.getJSONObject(n - 2).getString("method"));
        assertEquals("car.getPauseStatus", calls.getJSONObject(n - 1).getString("method"));
        assertEquals(49.1951, calls.getJSONObject(n - 3).getJSONObject("params").getDouble("latitude"), 1e-9);
        assertEquals(1L, prefs().getLong("sectorId", 0));
        assertEquals("C", prefs().getString("sectorCode", null));
        assertEquals(1L, prefs().getLong("sectorQueuePosition", 0));
        assertEquals(false, prefs().getBoolean("carPause", true));
    }

    private long localOrders(long orderId) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getSharedInstance(app).getReadableDatabase(),
                "orders", "order_id = ?", new String[] {String.valueOf(orderId)});
    }

    @Test
    public void aNewOrderIsFetchedAndOpenedAndACanceledOneAnnouncedAndRemoved() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn();
        server.order(5001).put("assignedCarId", 11).put("status", "accepted");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        fix(49.1951, 16.6068);
        waitFor("the order screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5001L, opened.getLongExtra("orderId", 0));
        assertEquals(5001L, calls("order.getOrder").getJSONObject(0).getJSONObject("params").getLong("orderId"));
        assertEquals(1, localOrders(5001));

        server.setOrderState(5001, "canceled_by_customer");
        fix(49.1952, 16.6068);
        waitFor("the order to go", () -> localOrders(5001) == 0);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Order Z-5001 was canceled by the customer.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
