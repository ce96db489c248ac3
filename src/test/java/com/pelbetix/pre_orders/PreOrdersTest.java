/*
 * Checks that the home screen's pre-orders tab lists the server's pre-orders and picks up a
 * pre-order added to the server state once 20 s of simulated time have passed. The test signs in,
 * moves the system clock, builds and resumes the home activity, selects tab 2 and reads the rows
 * of the fragment tagged "pre_orders". It then appends a pre-order to the server state while
 * holding the server's lock, advances the clock by 20 s and waits for a third row.
 */
package com.pelbetix.pre_orders;

import android.widget.ListView;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.lib.android.DateHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PreOrdersTest extends AppHost {

    @Test
    public void preOrdersTabListsThePreOrdersAndRefreshesThemEvery20Seconds() throws Exception {
        signIn();
        // A phone has been up for a while: the loader's 20 s throttle counts from boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 2 holds the fragment that is looked up by the tag "pre_orders" below.
        main.getActionBar().getTabAt(2).select();
        idle();
        final ListView list = ((PreOrdersFragment) main.getFragmentManager().findFragmentByTag("pre_orders")).getListView();
        waitFor("the pre-orders", () -> rows(list).size() == 2);
        // Only the end of each row is checked, because each row starts with a date.
        assertTrue(rows(list).get(0), rows(list).get(0).endsWith(", C - Centrum | P-8001: Kombi, Platba kartou"));
        assertTrue(rows(list).get(1), rows(list).get(1).endsWith(", LT - Letiště Tuřany | P-8002: no properties"));

        // Ride date in epoch seconds, 600 s (ten minutes) from now, so a clock at 1 000 000 000 ms
        // gives 1 000 600.
        final long rideDate = System.currentTimeMillis() / 1000 + 600;
        // The append holds the lock on the server object, so it cannot interleave with other code
        // that locks on the server while it reads or changes the same state.
        synchronized (server) {
            server.state().getJSONArray("preOrders").put(new JSONObject().put("orderId", 8003).put("code", "P-8003")
                    .put("rideDate", rideDate).put("addressFrom", "Kamenice 5, Brno").put("properties", "Kombi"));
        }
        advance(20_000);
        waitFor("the refresh", () -> rows(list).size() == 3);
        // The added pre-order has no sector, and its expected row is the formatted ride date, then
        // " | ", the code and its properties, with no ", sector" part.
        assertEquals(DateHelper.fullDate(main, DateHelper.dateFromProperTimestamp(rideDate)) + " | P-8003: Kombi",
                rows(list).get(2));
    }
}
