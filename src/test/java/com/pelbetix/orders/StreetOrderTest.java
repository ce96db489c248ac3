/*
 * These Robolectric tests cover orders the driver creates in the street from the home screen's
 * menu. The new-order dialog takes a target from address suggestions, and creation sends
 * order.createOrderFromStreet. It then starts StreetOrderDetailsActivity, from which the last stop
 * leads to CloseOrderActivity. Tests annotated with `SquareGeocoder` get a street address for the
 * car's position as pickup, while the test without it checks that coordinates are sent instead.
 * Other tests check that a second order is refused while one is driven, and that only the tracked
 * order reopens.
 */
package com.pelbetix.orders;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StreetOrderTest extends AppHost {

    /** The host's geocoder, knowing the address of the square where the car stands. */
    @Implements(Geocoder.class)
    public static class SquareGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the code use it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the same one address for any position, keeping the given coordinates and
            // ignoring maxResults. Its two lines reach the server joined as "Náměstí Svobody 1,
            // Brno".
            final Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Náměstí Svobody 1");
            address.setAddressLine(1, "Brno");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /**
     * Set by `home` and used to open the menu.
     */
    private MainActivity main;

    /** The home screen, signed in, the car standing on the square. */
    private void home() throws Exception {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The car's position, sent as the pickup coordinates when no geocoder is shadowed.
        fix(49.1952, 16.6079);
    }

    /** Menu item new order, a target chosen from the suggestions, created. */
    private Intent newOrder(String typed) {
        shadowOf(main).clickMenuItem(R.id.action_new_order);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        final AutoCompleteTextView target = dialog.findViewById(R.id.route_address_field);
        target.setText(typed);
        waitFor("suggestions", () -> target.getAdapter().getCount() > 0);
        // The first suggestion's toString becomes the target text before the dialog is confirmed.
        target.setText(target.getAdapter().getItem(0).toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return startedActivity(StreetOrderDetailsActivity.class);
    }

    /**
     * Each poll drains every started intent and keeps the last one for `type`; others are thrown
     * away. The one-element array lets the lambda store the result.
     */
    private Intent startedActivity(Class<?> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    @Config(shadows = SquareGeocoder.class)
    public void streetOrderFromTheMenuRunsToTheCloseScreen() throws Exception {
        home();
        final Intent details = newOrder("kamen");
        final JSONObject sent = calls("order.createOrderFromStreet").getJSONObject(0).getJSONObject("params");
        assertEquals("Náměstí Svobody 1, Brno", sent.getString("addressFrom"));
        assertEquals("Kamenice 5, Brno", sent.getString("addressTo"));
        final long orderId = details.getLongExtra("orderId", 0);
        // The server holds the new order as accepted.
        assertEquals("accepted", server.order(orderId).getString("status"));
        assertEquals(3, details.getLongExtra("allowedPaymentTypes", 0));
        // Creating the order marks one as driven in preferences.
        assertTrue(prefs().getBoolean("is_driving_order", false));

        // Cleared so the check below sees only alerts the details screen shows.
        ShadowAlertDialog.reset();
        final StreetOrderDetailsActivity screen = Robolectric.buildActivity(StreetOrderDetailsActivity.class, details).setup().get();
        assertEquals(2, screen.getActionBar().getTabCount());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        final ListView stops = screen.findViewById(android.R.id.list);
        waitFor("the stops", () -> stops.getAdapter() != null && stops.getAdapter().getCount() == 2);
        // Row 1 is the destination; tapping it finishes the screen and starts the close screen.
        shadowOf(stops).performItemClick(1);

        final Intent close = startedActivity(CloseOrderActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(orderId, close.getLongExtra("orderId", 0));
        assertEquals(1, close.getShortExtra("paymentTypeId", (short) 0));
        final CloseOrderActivity closing = Robolectric.buildActivity(CloseOrderActivity.class, close).setup().get();
        ((android.widget.EditText) closing.findViewById(R.id.close_price)).setText("180");
        ((android.widget.EditText) closing.findViewById(R.id.close_distance)).setText("3");
        closing.findViewById(R.id.close_button).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the order to close", () -> "finished".equals(server.order(orderId).optString("status")));
        // Defaults to true, so only a stored false ends the wait.
        waitFor("the driven order to clear", () -> !prefs().getBoolean("is_driving_order", true));
    }

    @Test
    public void withoutAnAddressTheCarsPositionIsSent() throws Exception {
        // Without `SquareGeocoder`, addressFrom is sent as an object of coordinates.
        home();
        newOrder("vaňk");
        final JSONObject from = calls("order.createOrderFromStreet").getJSONObject(0).getJSONObject("params")
                .getJSONObject("addressFrom");
        assertEquals(49.1952, from.getDouble("lat"), 1e-6);
        assertEquals(16.6079, from.getDouble("lng"), 1e-6);
    }

    @Test
    @Config(shadows = SquareGeocoder.class)
    public void refusedWhileAnotherOrderIsDriven() throws Exception {
        home();
        // The first order is now driven, so the second creation below must be refused.
        newOrder("kamen");
        shadowOf(main).clickMenuItem(R.id.action_new_order);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.route_address_field)).setText("Masarykova 3, Brno");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.street_order_cant_create_already_driving), ShadowToast.getTextOfLatestToast());
        // Only the first creation reached the server.
        assertEquals(1, calls("order.createOrderFromStreet").length());
    }

    @Test
    @Config(shadows = SquareGeocoder.class)
    public void theTrackedStreetOrderOpensAgainButNoOtherOne() throws Exception {
        home();
        final Intent details = newOrder("kamen");
        // The tracked order's screen is opened and destroyed, so that reopening starts it anew.
        Robolectric.buildActivity(StreetOrderDetailsActivity.class, details).setup().pause().stop().destroy();
        ShadowAlertDialog.reset();

        // A copy of the first intent stands for reopening the same order.
        final Intent again = new Intent(details);
        final StreetOrderDetailsActivity reopened = Robolectric.buildActivity(StreetOrderDetailsActivity.class, again).setup().get();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(reopened.isFinishing());

        // An order id other than the tracked one.
        final Intent other = new Intent(app, StreetOrderDetailsActivity.class).putExtra("orderId", 424242L);
        final StreetOrderDetailsActivity refused = Robolectric.buildActivity(StreetOrderDetailsActivity.class, other).setup().get();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tracking_another_order), shadowOf(dialog).getTitle());
        // The neutral button closes the alert and finishes the refused screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(refused.isFinishing());
    }
}
