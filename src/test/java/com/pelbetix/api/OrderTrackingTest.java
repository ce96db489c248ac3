/*
 * Walks an order's details screen through its stops while feeding location fixes, and checks what
 * the app reports. After a stop is tapped, the app tracks fixes for that stop's route. The next
 * stop tap closes the route: setRouteProperties then carries the summed straight-line distance
 * between the fixes and the drive start and end times in epoch seconds. When the last stop is
 * tapped, the closing screen receives the order's total distance. A fix right at the pickup logs
 * one GPS arrival.
 */
package com.pelbetix.api;

import android.location.Location;
import android.widget.ListView;

import com.pelbetix.AppHost;
import com.pelbetix.R;
import com.pelbetix.orders.OrderDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Deque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order 5001, assigned to car 11: pickup at Benešova 18, one stop at the airport (route 6001). */
public class OrderTrackingTest extends AppHost {

    /**
     * Set by startOrder in each test and read by tapStop.
     */
    private OrderDetailsActivity order;

    /**
     * Taps the stop list row at the given position, then advances time by 1000 so that work the
     * tap posts has run before the test goes on.
     */
    private void tapStop(int position) {
        final ListView list = (ListView) order.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        advance(1000);
    }

    @Test
    public void theStopsFixesGiveItsDistanceAndTimesToSetRouteProperties() throws Exception {
        order = startOrder();
        // This fix at the pickup is taken before tracking starts, yet it is the first point of the
        // route's distance below.
        fix(49.1927, 16.6131);
        tapStop(0);
        // The second setSubStatus call is the state these tests treat as being at the customer.
        waitFor("at the customer", () -> calls("order.setSubStatus").length() == 2);
        // Epoch seconds taken before the route is tracked; it is the lower bound for
        // driveStartedDate.
        final long since = System.currentTimeMillis() / 1000;
        tapStop(0);
        // readRouteLocations stays empty for route 6001 until the second tap on stop 0 starts
        // tracking it.
        waitFor("the stop's tracking", () -> LocationTracker.getSharedInstance().readRouteLocations(6001L).isPresent());
        final Deque<Location> readBefore = LocationTracker.getSharedInstance().readRouteLocations(6001L).get();
        final int fixesBefore = readBefore.size();
        fix(49.1700, 16.6500);
        fix(49.1513, 16.6944);
        // What was read stays as it was; later fixes do not reach it.
        assertEquals(fixesBefore, readBefore.size());
        tapStop(1);
        waitFor("the route's properties", () -> calls("order.setRouteProperties").length() == 1);
        final long until = System.currentTimeMillis() / 1000;

        final JSONObject params = calls("order.setRouteProperties").getJSONObject(0).getJSONObject("params");
        assertEquals(6001L, params.getLong("routeId"));
        final float[] first = new float[1];
        final float[] second = new float[1];
        // The expected distance is the pickup-to-middle leg plus the middle-to-stop leg, matched
        // within 1.0 metre, so each fix adds one straight leg.
        Location.distanceBetween(49.1927, 16.6131, 49.1700, 16.6500, first);
        Location.distanceBetween(49.1700, 16.6500, 49.1513, 16.6944, second);
        assertEquals(first[0] + second[0], params.getDouble("distance"), 1.0);
        assertTrue(since <= params.getLong("driveStartedDate"));
        assertTrue(params.getLong("driveStartedDate") <= params.getLong("driveEndedDate"));
        assertTrue(params.getLong("driveEndedDate") <= until);
        // The fourth status call, index 3, is at-target, sent after stop 1 is tapped.
        assertEquals("at-target", calls("order.setSubStatus").getJSONObject(3).getJSONObject("params").getString("subStatus"));
    }

    @Test
    public void theTotalDistanceOfAnOrderWithTwoStopsCountsBothLegs() throws Exception {
        // A second stop, route 6009 at position 2, is added to the server's order before the
        // screen loads it.
        server.order(5001).getJSONArray("routes").put(new JSONObject().put("id", 6009).put("position", 2)
                .put("addressTo", "Jamborova 8, Brno").put("toLat", 49.2088).put("toLng", 16.6869)
                .put("passengers", new JSONArray()));
        order = startOrder();
        fix(49.1927, 16.6131);
        tapStop(0);
        waitFor("at the customer", () -> calls("order.setSubStatus").length() == 2);
        tapStop(0);
        waitFor("the first stop's tracking", () -> LocationTracker.getSharedInstance().readRouteLocations(6001L).isPresent());
        fix(49.1513, 16.6944);
        tapStop(1);
        waitFor("the first stop", () -> calls("order.setRouteProperties").length() == 1);
        tapStop(1);
        waitFor("the second stop's tracking", () -> LocationTracker.getSharedInstance().readRouteLocations(6009L).isPresent());
        fix(49.2088, 16.6869);
        tapStop(2);
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity can still
        // read it below.
        waitFor("the close screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        final float[] first = new float[1];
        final float[] second = new float[1];
        // Each stop has only its end fix, so each route adds one leg; the two legs together give
        // the total distance.
        Location.distanceBetween(49.1927, 16.6131, 49.1513, 16.6944, first);
        Location.distanceBetween(49.1513, 16.6944, 49.2088, 16.6869, second);
        assertEquals(first[0] + second[0], shadowOf(app).getNextStartedActivity().getDoubleExtra("totalDistance", 0), 1.0);
    }

    @Test
    public void arrivingAtThePickupLogsTheArrival() throws Exception {
        order = startOrder();
        // This fix lies close to the pickup, so the arrival is logged for route 6001 with
        // isAddressTo false, which marks the pickup end.
        fix(49.1928, 16.6131);
        waitFor("the arrival", () -> calls("order.logGPSArrival").length() > 0);
        final JSONObject params = calls("order.logGPSArrival").getJSONObject(0).getJSONObject("params");
        assertEquals(6001L, params.getLong("routeId"));
        assertFalse(params.getBoolean("isAddressTo"));
        // The wait only needed one call; this check makes sure the arrival was logged just once.
        assertEquals(1, calls("order.logGPSArrival").length());
    }
}
