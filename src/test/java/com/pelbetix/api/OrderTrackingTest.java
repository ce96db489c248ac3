package com.pelbetix.api;

import android.location.Location;
import android.widget.ListView;

import com.pelbetix.AppHost;
import com.pelbetix.R;
import com.pelbetix.orders.OrderDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order 5001, assigned to car 11: pickup at Benešova 18, one stop at the airport (route 6001). */
public class OrderTrackingTest extends AppHost {

    private OrderDetailsActivity order;

    private void tapStop(int position) {
        final ListView list = (ListView) order.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        advance(1000);
    }

    @Test
    public void theStopsFixesGiveItsDistanceAndTimesToSetRouteProperties() throws Exception {
        order = startOrder();
        fix(49.1927, 16.6131);
        tapStop(0);
        waitFor("at the customer", () -> calls("order.setSubStatus").length() == 2);
        final long since = System.currentTimeMillis() / 1000;
        tapStop(0);
        waitFor("the stop's tracking", () -> LocationTracker.getSharedInstance().readRouteLocations(6001L).isPresent());
        fix(49.1700, 16.6500);
        fix(49.1513, 16.6944);
        tapStop(1);
        waitFor("the route's properties", () -> calls("order.setRouteProperties").length() == 1);
        final long until = System.currentTimeMillis() / 1000;

        final JSONObject params = calls("order.setRouteProperties").getJSONObject(0).getJSONObject("params");
        assertEquals(6001L, params.getLong("routeId"));
        final float[] first = new float[1];
        final float[] second = new float[1];
        Location.distanceBetween(49.1927, 16.6131, 49.1700, 16.6500, first);
        Location.distanceBetween(49.1700, 16.6500, 49.1513, 16.6944, second);
        assertEquals(first[0] + second[0], params.getDouble("distance"), 1.0);
        assertTrue(since <= params.getLong("driveStartedDate"));
        assertTrue(params.getLong("driveStartedDate") <= params.getLong("driveEndedDate"));
        assertTrue(params.getLong("driveEndedDate") <= until);
        assertEquals("at-target", calls("order.setSubStatus").getJSONObject(3).getJSONObject("params").getString("subStatus"));
    }

    @Test
    public void arrivingAtThePickupLogsTheArrival() throws Exception {
        order = startOrder();
        fix(49.1928, 16.6131);
        waitFor("the arrival", () -> calls("order.logGPSArrival").length() > 0);
        final JSONObject params = calls("order.logGPSArrival").getJSONObject(0).getJSONObject("params");
        assertEquals(6001L, params.getLong("routeId"));
        assertFalse(params.getBoolean("isAddressTo"));
        assertEquals(1, calls("order.logGPSArrival").length());
    }
}
