/*
 * These Robolectric tests drive the driver's order screens against the scripted server in
 * `server`, checking the remote calls read back with `calls` and what the screens show. Each test
 * first runs `orderOnThePhone`, and most then open the order from the home screen's orders tab
 * with `openFromOrdersTab`. Helpers switch action-bar tabs by position and fragment tag, tap or
 * long-press route stops, fill address dialogs from suggestions and press alert buttons. `home`
 * and `details` hold the home activity and the details controller across helpers, so tests can
 * move the opened screen through pause, resume or destroy.
 */
package com.pelbetix.orders;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.Schema;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends AppHost {

    /**
     * Set by `orderOnThePhone` and read whenever a test goes back to the home screen's orders tab.
     */
    private MainActivity home;

    /** Signed in, the home screen up, and the dispatch has given order 5002 to car 11, which the next fix brings. */
    private void orderOnThePhone(long orderId) throws Exception {
        signIn();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The order is edited on the server before the fix, since the wait below expects that fix
        // to end in the details screen being started.
        server.order(orderId).put("assignedCarId", 11).put("status", "accepted");
        fix(49.2019, 16.5996);
        // peekNextStartedActivity does not consume the intent, so it can be checked twice in one
        // condition.
        waitFor("the order to open", () -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(OrderDetailsActivity.class.getName()));
        // Cleared so the next getNextStartedActivity in `openFromOrdersTab` returns the intent
        // from the list tap and not this one.
        shadowOf(app).clearNextStartedActivities();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Fragment tab(Activity screen, int position, String tag) {
        // Positions used on the details screen are 0 overview, 1 route, 2 route-details, 3
        // messages and 4 tariffs. On the home screen, 0 is the orders tab.
        screen.getActionBar().setSelectedNavigationItem(position);
        // Lets the tab change and its fragment transaction run before the fragment is looked up.
        idle();
        final Fragment fragment = screen.getFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the failure message, so a missing tab names itself.
        assertNotNull(tag, fragment);
        return fragment;
    }

    private static ListView list(Fragment fragment) {
        final ListView list = ((ListFragment) fragment).getListView();
        // Without a layout pass the ListView builds no child views and getChildAt returns null;
        // 4000 pixels of height leaves room for every row used here.
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private OrderDetailsActivity openFromOrdersTab() {
        final Fragment ordersTab = tab(home, 0, "orders");
        // Expects exactly one stored order, so it suits only tests that put one order on the
        // phone.
        waitFor("the order in the list", () -> ((ListFragment) ordersTab).getListAdapter() != null
                && ((ListFragment) ordersTab).getListAdapter().getCount() == 1);
        final ListView orders = list(ordersTab);
        shadowOf(orders).performItemClick(0);
        // Consumes the intent, so a later getNextStartedActivity sees only what the details screen
        // starts.
        final Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The controller is kept in `details` so tests can pause, resume or destroy this same
        // screen later.
        this.details = Robolectric.buildActivity(OrderDetailsActivity.class, details).setup();
        final OrderDetailsActivity screen = this.details.get();
        idle();
        return screen;
    }

    /**
     * Null until `openFromOrdersTab` runs or a test builds the screen from its own intent.
     */
    private org.robolectric.android.controller.ActivityController<OrderDetailsActivity> details;

    /** The order on the phone, opened from the orders tab. */
    private OrderDetailsActivity opened(long orderId) throws Exception {
        orderOnThePhone(orderId);
        return openFromOrdersTab();
    }

    private String[] subStatuses() throws Exception {
        // Calls come back in the order they were sent, duplicates kept, so a retried step shows up
        // twice.
        final org.json.JSONArray sent = calls("order.setSubStatus");
        final String[] result = new String[sent.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = sent.getJSONObject(i).getJSONObject("params").getString("subStatus");
        }
        return result;
    }

    private void start(OrderDetailsActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_start);
        // Counts all setSubStatus calls so far, so it expects start to be the first step of the
        // route.
        waitFor("on-the-way", () -> calls("order.setSubStatus").length() >= 1);
        // Returns only once row 0 of the route list is in the DRIVING state, so later taps find
        // the screen already updated.
        waitFor("the pickup stop shown as driven to", () -> ((OrderDetailsActivity.RouteProjection) ((ListFragment) screen
                .getFragmentManager().findFragmentByTag("route")).getListAdapter().getItem(0)).state == Schema.Route.State.DRIVING);
    }

    /** Taps the stop on the route tab and waits for the calls it makes and for the move to end. */
    private void tapStop(OrderDetailsActivity screen, int position, String method, int count) {
        // The route tab is selected anew on every tap, whichever tab is shown before.
        final ListView route = list(tab(screen, 1, "route"));
        shadowOf(route).performItemClick(position);
        // `count` is the running total of calls to `method`, not the number this tap adds.
        // Example: the second stop tap after start passes 2 for setSubStatus. If a tap sends
        // nothing, the wait ends at once.
        waitFor(method, () -> calls(method).length() == count);
        waitFor("the move to end", () -> {
            // Advances the clock 100 at a time until the most recent dialog is no longer showing.
            advance(100);
            return !ShadowDialog.getLatestDialog().isShowing();
        });
    }

    /** The start item starts the route once, whichever tab is shown, also after the screen is shown again. */
    private void startsOnceFrom(int position, String tag) throws Exception {
        final OrderDetailsActivity screen = opened(5001);
        tab(screen, position, tag);
        start(screen);
        // Pausing and resuming shows the screen again, which must not send a second on-the-way.
        details.pause().resume();
        idle();
        assertArrayEquals(new String[]{"on-the-way"}, subStatuses());
        // Whichever tab start came from, the route tab at index 1 ends up selected.
        assertEquals(1, screen.getActionBar().getSelectedNavigationIndex());
        // The record id from the opening intent is kept in preferences as the driven order.
        assertEquals(screen.getIntent().getLongExtra("orderRecordId", 0), prefs().getLong("driven_order_record_id", 0));
    }

    @Test
    public void startingFromTheOverviewStartsTheRouteOnce() throws Exception {
        startsOnceFrom(0, "overview");
    }

    @Test
    public void startingFromTheRouteTabStartsTheRouteOnce() throws Exception {
        startsOnceFrom(1, "route");
    }

    @Test
    public void startingFromTheTariffsTabStartsTheRouteOnce() throws Exception {
        startsOnceFrom(4, "tariffs");
    }

    @Test
    public void drivingThroughTheStopsReportsEachAndOpensTheCloseScreen() throws Exception {
        final OrderDetailsActivity screen = opened(5001);
        start(screen);
        // Stop 0 twice: first arrival at the customer, then leaving it, making calls 2 and 3.
        tapStop(screen, 0, "order.setSubStatus", 2);
        tapStop(screen, 0, "order.setSubStatus", 3);
        // The tap on stop 1, the destination, reports the route properties and the final at-target
        // step.
        tapStop(screen, 1, "order.setRouteProperties", 1);
        waitFor("the screen to close", screen::isFinishing);

        assertArrayEquals(new String[]{"on-the-way", "at-customer", "to-the-target", "at-target"}, subStatuses());
        assertEquals(6001, calls("order.setRouteProperties").getJSONObject(0).getJSONObject("params").getLong("routeId"));
        // The close screen is the activity started after this tap.
        final Intent close = shadowOf(app).getNextStartedActivity();
        assertEquals(CloseOrderActivity.class.getName(), close.getComponent().getClassName());
        assertEquals(5001, close.getLongExtra("orderId", 0));
        assertEquals("at-target", server.order(5001).getString("subStatus"));
    }

    @Test
    public void theOrdersTabListsTheStoredOrdersAndATapOpensTheirScreen() throws Exception {
        orderOnThePhone(5002);
        final OrderDetailsActivity screen = openFromOrdersTab();
        // The title is built from the order code.
        assertEquals("Order Z-5002", screen.getActionBar().getTitle().toString());

        // This order is listed first after the refresh, so the tap on row 0 below opens the street
        // order screen.
        server.addOrder(new JSONObject().put("orderCode", "U-1").put("origin", "driver-application")
                .put("assignedCarId", 11).put("status", "accepted").put("pickupAt", JSONObject.NULL)
                .put("createdAt", System.currentTimeMillis() / 1000 + 60).put("addressFrom", "Masarykova 3, Brno"));
        // A new fix is sent, as in `orderOnThePhone`, before the list is expected to show both
        // orders.
        fix(49.2019, 16.5996);
        final ListFragment orders = (ListFragment) tab(home, 0, "orders");
        waitFor("two orders in the list", () -> orders.getListAdapter().getCount() == 2);
        shadowOf(list(orders)).performItemClick(0);
        assertEquals(StreetOrderDetailsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDetailsTabsShowTheOrder() throws Exception {
        orderOnThePhone(5001);
        final OrderDetailsActivity screen = openFromOrdersTab();

        final View overview = tab(screen, 0, "overview").getView();
        assertEquals("Benešova 18, Brno", text(overview, R.id.address_text));
        assertEquals("Hotel Grand Brno", text(overview, R.id.customer));
        assertEquals("Martin Kučera", text(overview, R.id.client));
        assertEquals("C - Centrum", text(overview, R.id.sector_text));

        final ListView route = list(tab(screen, 1, "route"));
        // Two rows: the pickup and the destination, which is child 1.
        assertEquals(2, route.getCount());
        assertEquals("Letiště Brno-Tuřany, Brno", text(route.getChildAt(1), android.R.id.text1));

        final ListView details = list(tab(screen, 2, "route-details"));
        // Route details show one row, holding the destination address.
        assertEquals(1, details.getCount());
        assertEquals("Letiště Brno-Tuřany, Brno", text(details.getChildAt(0), R.id.address_to));

        final ListView tariffs = list(tab(screen, 4, "tariffs"));
        // The tariffs are fetched remotely for customer 501 after the tab is shown, so the count
        // is waited for.
        waitFor("the fixed tariffs", () -> tariffs.getCount() == 2);
        assertEquals(501, calls("customer.getFixedTariffs").getJSONObject(0).getJSONObject("params").getLong("customerId"));
        assertEquals("Výstaviště 1, Brno", text(tariffs.getChildAt(1), R.id.address_to));

        final ListView messages = list(tab(screen, 3, "messages"));
        assertEquals(0, messages.getCount());
    }

    private static AlertDialog dialog() {
        // Returns the most recent alert dialog. After `ShadowAlertDialog.reset` this is null until
        // a new one is shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // Idles so that what the button starts, such as a follow-up dialog or a remote call, has
        // run.
        idle();
    }

    /** Long-presses the stop and picks the item of its context menu. */
    private void longPressStop(OrderDetailsActivity screen, int position, String item) {
        final ListView route = list(tab(screen, 1, "route"));
        // Needs a prior layout pass, which `list` provides, or getChildAt returns null.
        route.getChildAt(position).performLongClick();
        idle();
        final ListView menu = dialog().getListView();
        // Clicks every item whose title matches. With no match nothing is clicked, and the later
        // dialog steps fail.
        for (int i = 0; i < menu.getCount(); i++) {
            if (item.equals(((android.view.MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        idle();
    }

    /** Types the address into the stop dialog, waits for the suggestions and takes the first. */
    private String typeAddress(String typed) {
        final AutoCompleteTextView field = dialog().findViewById(R.id.route_address_field);
        field.setText(typed);
        // Suggestions arrive asynchronously; the stop test below also checks that
        // place.predictPlaces was called.
        waitFor("suggestions", () -> field.getAdapter().getCount() > 0);
        final String suggestion = ((AddressPredictingAdapter.AddressPrediction) field.getAdapter().getItem(0)).getDescription().toString();
        // The field is set to the chosen suggestion text, which the caller gets back.
        field.setText(suggestion);
        return suggestion;
    }

    private int shownStops(OrderDetailsActivity screen) {
        // Reads the route fragment's adapter directly, without switching tabs, so it works
        // whichever tab is shown.
        return ((ListFragment) screen.getFragmentManager().findFragmentByTag("route")).getListAdapter().getCount();
    }

    @Test
    public void aStopIsAddedAndTheDestinationChanged() throws Exception {
        final OrderDetailsActivity screen = opened(5001);

        // The item title carries the address of the stop it refers to, here stop 0, the pickup.
        longPressStop(screen, 0, "Add a stop after Benešova 18, Brno");
        assertEquals("Vaňkovka, Ve Vaňkovce 1, Brno", typeAddress("vaňk"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the new stop", () -> shownStops(screen) == 3);
        // Position 1 means the new stop goes right after the pickup.
        assertEquals(1, calls("order.addRoute").getJSONObject(0).getJSONObject("params").getInt("position"));
        assertTrue(calls("place.predictPlaces").length() > 0);

        // After the insert the destination is the third row, index 2.
        longPressStop(screen, 2, app.getString(R.string.order_details_change_target_address));
        typeAddress("výstav");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the new destination", () -> ((OrderDetailsActivity.RouteProjection) ((ListFragment) screen.getFragmentManager()
                .findFragmentByTag("route")).getListAdapter().getItem(2)).addressTo.equals("Výstaviště 1, Brno"));
        assertEquals("Výstaviště 1, Brno", calls("order.changeOrderTargetAddress").getJSONObject(0).getJSONObject("params").getString("address"));
        // Still three stops: changing the destination replaces it instead of adding one.
        assertEquals(3, shownStops(screen));
    }

    /** Driven to the customer; cancel is offered once the server's delay has passed there. */
    private void startAndCancel(OrderDetailsActivity screen) throws Exception {
        start(screen);
        // No cancel item while the car is still on the way.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.action_cancel));
        tapStop(screen, 0, "order.setSubStatus", 2);
        // After 297_000 the cancel item is still absent; another 13_000, 310_000 in all after the
        // at-customer step, brings it.
        advance(297_000);
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.action_cancel));
        advance(13_000);
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.action_cancel));

        shadowOf(screen).clickMenuItem(R.id.action_cancel);
        // The first positive press confirms the cancel; the dialog that follows asks for the
        // reason.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.cancel_reason)).setText("Zákazník nepřišel");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the screen to close", screen::isFinishing);

        // Cancelling sends no further sub-status.
        assertArrayEquals(new String[]{"on-the-way", "at-customer"}, subStatuses());
        assertEquals("Zákazník nepřišel", calls("order.cancelOrder").getJSONObject(0).getJSONObject("params").getString("reason"));
        assertEquals("canceled_by_driver", server.order(5001).getString("status"));
        final ListFragment orders = (ListFragment) tab(home, 0, "orders");
        // The home screen's orders list must empty once the order is cancelled.
        waitFor("an empty orders list", () -> orders.getListAdapter().getCount() == 0);
    }

    @Test
    public void cancellingAtTheCustomerAsksAReasonAndDropsTheOrder() throws Exception {
        startAndCancel(opened(5001));
    }

    /** Opened from an order message, which gives no record id: the order leaves the list all the same. */
    @Test
    public void anOrderOpenedFromAMessageIsDroppedWhenCancelled() throws Exception {
        orderOnThePhone(5001);
        // Only orderId and jumpTo are given, no orderRecordId.
        final Intent fromMessage = new Intent(app, OrderDetailsActivity.class).putExtra("orderId", 5001L).putExtra("jumpTo", "messages");
        details = Robolectric.buildActivity(OrderDetailsActivity.class, fromMessage).setup();
        idle();
        // jumpTo messages selects index 3, the messages tab.
        assertEquals(3, details.get().getActionBar().getSelectedNavigationIndex());
        startAndCancel(details.get());
    }

    @Test
    public void navigationHandsTheChosenStopToTheNavigationApp() throws Exception {
        final OrderDetailsActivity screen = opened(5001);
        final ComponentName navigation = new ComponentName("com.example.navigation", "com.example.navigation.Navigate");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigation);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigation, filter);

        shadowOf(screen).clickMenuItem(R.id.action_navigate);
        // Item 1 picks the second stop, and its coordinates go into the query with seven decimals.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("google.navigation:q=49.1513000,16.6944000", started.getDataString());
    }

    @Test
    public void aTextSentFromTheMessagesTabGoesToTheDispatch() throws Exception {
        final OrderDetailsActivity screen = opened(5001);
        final View messages = tab(screen, 3, "messages").getView();
        ((EditText) messages.findViewById(R.id.message_field)).setText(" Jsem na místě ");
        messages.findViewById(R.id.message_send_button).performClick();
        // The driver leaves the screen before the answer comes.
        details.pause().stop().destroy();

        // The call is still made after the screen is destroyed. The text is sent trimmed, and the
        // toast still appears.
        waitFor("sendMessage", () -> calls("order.sendMessage").length() == 1);
        final JSONObject sent = calls("order.sendMessage").getJSONObject(0).getJSONObject("params");
        assertEquals(5001, sent.getLong("orderId"));
        assertEquals("Jsem na místě", sent.getString("text"));
        waitFor("the toast", () -> app.getString(R.string.message_sent_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappingAPersonOpensTheDialerWithTheNumber() throws Exception {
        final OrderDetailsActivity screen = opened(5001);
        final View overview = tab(screen, 0, "overview").getView();
        overview.findViewById(R.id.client_cell).performClick();
        // Each cell tap starts one dialer intent, read and consumed in turn.
        assertEquals("tel:+420603214587", shadowOf(app).getNextStartedActivity().getDataString());
        overview.findViewById(R.id.first_passenger_cell).performClick();
        assertEquals("tel:+491715551234", shadowOf(app).getNextStartedActivity().getDataString());

        final ListView routeDetails = list(tab(screen, 2, "route-details"));
        ((android.view.ViewGroup) routeDetails.getChildAt(0).findViewById(R.id.passengers_wrapper)).getChildAt(0).performClick();
        // The passenger's number is the same one the overview shows for the first passenger.
        final Intent dialer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dialer.getAction());
        assertEquals("tel:+491715551234", dialer.getDataString());
    }

    /** The withdrawal check runs withdrawTimeout x 0.34 s after the start (900 s at the stand-in). */
    private void startAndWaitForTheWithdrawalCheck(double latitude, double longitude) throws Exception {
        // Run with order 5001 only.
        final OrderDetailsActivity screen = opened(5001);
        start(screen);
        // Cleared so `dialog()` is null unless an alert shows after the start.
        ShadowAlertDialog.reset();
        // The position given to the check. The first test passes the pickup position from
        // `orderOnThePhone`, the second one farther off.
        fix(latitude, longitude);
        // 306_000 is 900 times 0.34 s in milliseconds, the moment of the check.
        advance(306_000);
    }

    @Test
    public void notMovingAfterTheStartWarnsOfTheWithdrawal() throws Exception {
        startAndWaitForTheWithdrawalCheck(49.2019, 16.5996);
        assertNotNull(dialog());
        assertEquals(app.getString(R.string.order_withdraw_warning), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void movingFarEnoughAfterTheStartGivesNoWarning() throws Exception {
        startAndWaitForTheWithdrawalCheck(49.1960, 16.6080);
        assertNull(dialog());
    }

    /** The route state machine: a stop moves only when it is the current one, and only once the server took the step. */
    @Test
    public void aStopMovesOnlyInItsTurnAndOnlyWhenTheServerAgrees() throws Exception {
        final OrderDetailsActivity screen = opened(5001);
        // Before start, a stop tap sends nothing and only shows the start-needed toast.
        shadowOf(list(tab(screen, 1, "route"))).performItemClick(0);
        advance(1000);
        assertEquals(app.getString(R.string.order_details_start_needed), ShadowToast.getTextOfLatestToast());

        start(screen);
        // Stop 1 is not the current stop, so the total stays at 1 and a toast explains.
        tapStop(screen, 1, "order.setSubStatus", 1);
        waitFor("not yet available", () -> app.getString(R.string.order_details_move_not_yet_available).equals(ShadowToast.getTextOfLatestToast()));

        // With the order cancelled on the server, the next step is refused. The call is still
        // counted, which makes 2.
        server.order(5001).put("status", "canceled_by_dispatcher");
        tapStop(screen, 0, "order.setSubStatus", 2);
        waitFor("the error", () -> app.getString(R.string.order_details_move_error).equals(ShadowToast.getTextOfLatestToast()));
        server.order(5001).put("status", "accepted");
        // The same at-customer step is sent again as call 3, then to-the-target as call 4.
        tapStop(screen, 0, "order.setSubStatus", 3);
        tapStop(screen, 0, "order.setSubStatus", 4);
        assertArrayEquals(new String[]{"on-the-way", "at-customer", "at-customer", "to-the-target"}, subStatuses());

        // Stop 0 is already passed, so tapping it again sends nothing and the total stays 4.
        tapStop(screen, 0, "order.setSubStatus", 4);
        waitFor("already passed", () -> app.getString(R.string.order_details_move_already_passed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, calls("order.setSubStatus").length());
    }

    /** An order with no stops stored: its routes are loaded once, not again and again. */
    @Test
    public void anOrderWithNoStoredStopsLoadsItsRoutesOnce() throws Exception {
        orderOnThePhone(5001);
        // Removes the stored stops of order 5001 before the screen opens.
        DatabaseHelper.getSharedInstance(app).getWritableDatabase().delete("routes", "order_id = ?", new String[]{"5001"});
        openFromOrdersTab();
        waitFor("the routes loaded", () -> routeLoads() > 0);
        final long loads = routeLoads();
        // Twenty rounds of idling with 20 ms pauses give a repeated load time to show in the log.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(loads, routeLoads());
    }

    private static long routeLoads() {
        // Counts the log lines that report loader 3 finished.
        return ShadowLog.getLogsForTag("OrderDetailsActivity").stream().filter(log -> log.msg.equals("Finished loader 3")).count();
    }

    /** With no stop after the pickup, leaving the customer asks for the destination first. */
    @Test
    public void leavingTheCustomerWithNoDestinationAsksForOne() throws Exception {
        // An empty route list leaves only the pickup, with no destination.
        server.order(5002).put("routes", new org.json.JSONArray());
        final OrderDetailsActivity screen = opened(5002);
        start(screen);
        tapStop(screen, 0, "order.setSubStatus", 2);
        // After arriving at the customer, tapping the pickup asks for a destination instead of
        // leaving.
        shadowOf(list(tab(screen, 1, "route"))).performItemClick(0);
        // The title names the pickup address.
        final String title = app.getString(R.string.order_details_add_midpoint_title, "Kounicova 20, Brno");
        waitFor("the destination asked", () -> dialog() != null && title.equals(shadowOf(dialog()).getTitle().toString()));
        typeAddress("Jamborova");
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the destination sends the third step, to-the-target.
        waitFor("to-the-target", () -> calls("order.setSubStatus").length() == 3);
        assertEquals("to-the-target", subStatuses()[2]);
        // The pickup and the new destination make two stops.
        waitFor("the new destination shown", () -> shownStops(screen) == 2);
    }
}
