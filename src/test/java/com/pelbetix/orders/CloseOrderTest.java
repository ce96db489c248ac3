/*
 * Exercises the close-order screen. openClose brings an order into its accepted, locally stored
 * state and opens CloseOrderActivity with the extras used at the last stop. enter fills price and
 * distance and taps close, which brings up a payment dialog whose rows methods() reads; pay picks
 * a row, and confirmClose answers the final dialog and waits until the server marks the order
 * finished and the local orders table is empty. Terminal payments go through a PclService bound
 * via Robolectric, whose answers the tests steer, and each payment's bank.logTransaction call is
 * checked. The fields screen and close hold the current controller and activity, so the helpers
 * need openClose or an explicit build to run first.
 */
package com.pelbetix.orders;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.ingenico.pclservice.PclService;
import com.pelbetix.AppHost;
import com.pelbetix.R;
import com.pelbetix.api.LocationTracker;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.lib.ingenico.IngenicoHelper;
import com.pelbetix.lib.json.JSONObjectReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloseOrderTest extends AppHost {

    private ActivityController<CloseOrderActivity> screen;
    private CloseOrderActivity close;

    /**
     * The order, taken by car 11 and stored as the app stores it, with its close screen opened as
     * RouteFragment opens it at the last stop (extras from the order row, the customer's fixed
     * tariffs and the tracked distance in metres).
     */
    private void openClose(long orderId, double totalDistance) throws Exception {
        signIn();
        // Changed before the fetch below so that the fetched JSON already carries the accepted
        // state and car.
        server.order(orderId).put("assignedCarId", 11).put("status", "accepted").put("isAcceptedByDriver", 1);
        final String token = prefs().getString("token", null);
        final JSONObject order = call("order.getOrder", new JSONObject().put("token", token).put("orderId", orderId))
                .getJSONObject("data").getJSONObject("order");
        // One-element arrays carry the local row id and the allowed payment types out of the save
        // callback, because the lambda cannot assign local variables.
        final long[] recordId = new long[1];
        final Long[] allowed = new Long[1];
        OrderHelper.saveOrder(app, new JSONObjectReader(order), DatabaseHelper.getSharedInstance(app).getWritableDatabase(),
                (record, id, values) -> {
                    recordId[0] = record;
                    allowed[0] = values.getAsLong("allowed_payment_types");
                });
        final ArrayList<Map<String, Object>> fixedTariffs = new ArrayList<>();
        final JSONObject tariffs = call("customer.getFixedTariffs",
                new JSONObject().put("token", token).put("customerId", order.optLong("customerId")));
        // When the reply has no data key, the tariff list stays empty instead of throwing.
        final JSONArray fixTariffs = tariffs.has("data") ? tariffs.getJSONObject("data").getJSONArray("fixTariffs") : new JSONArray();
        for (int i = 0; i < fixTariffs.length(); i++) {
            final Map<String, Object> tariff = new HashMap<>();
            tariff.put("from", fixTariffs.getJSONObject(i).getString("addressFrom"));
            tariff.put("to", fixTariffs.getJSONObject(i).getString("addressTo"));
            tariff.put("price", fixTariffs.getJSONObject(i).getDouble("price"));
            fixedTariffs.add(tariff);
        }
        final Intent intent = new Intent(app, CloseOrderActivity.class);
        // The boxed casts make these calls resolve to putExtra(String, Serializable), so the
        // extras are stored as Long, Short and Double objects.
        intent.putExtra("orderId", (Long) orderId);
        intent.putExtra("orderRecordId", (Long) recordId[0]);
        intent.putExtra("paymentTypeId", (Short) (short) order.getInt("paymentTypeId"));
        intent.putExtra("allowedPaymentTypes", allowed[0]);
        intent.putExtra("totalDistance", totalDistance);
        intent.putExtra("fixedTariffs", fixedTariffs);
        intent.putExtra("tariffPrice", (Double) order.getJSONObject("tariff").getDouble("price"));
        intent.putExtra("currencyCode", "CZK");
        screen = Robolectric.buildActivity(CloseOrderActivity.class, intent).setup();
        close = screen.get();
    }

    private void enter(String price, String distance) {
        ((EditText) close.findViewById(R.id.close_price)).setText(price);
        ((EditText) close.findViewById(R.id.close_distance)).setText(distance);
        close.findViewById(R.id.close_button).performClick();
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The payment dialog's rows, and the checked one. */
    private String methods() {
        final ListView list = dialog().getListView();
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are joined with commas and the checked row gets a leading star; three rows with
            // the third checked give "Cash, Card, *Customer card".
            names.append(i == list.getCheckedItemPosition() ? "*" : "")
                    .append(((Map<?, ?>) list.getAdapter().getItem(i)).get("name")).append(i + 1 < list.getAdapter().getCount() ? ", " : "");
        }
        return names.toString();
    }

    /** Taps a row of the payment dialog and then its button. */
    private void pay(int row) {
        shadowOf(dialog()).clickOnItem(row);
        // Clicking a row only checks it; the positive button commits the choice.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void confirmClose(long orderId) {
        final AlertDialog confirm = dialog();
        assertEquals(app.getString(R.string.order_close_confirm_close), shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing happens asynchronously: the test first waits for the server status to become
        // finished, then for the local order row to be removed.
        waitFor("the order to close", () -> "finished".equals(server.order(orderId).optString("status")));
        assertTrue(close.isFinishing());
        waitFor("the local order to go", () -> localOrders() == 0);
    }

    private int localOrders() {
        // try-with-resources closes the cursor after it is counted.
        try (Cursor cursor = DatabaseHelper.getSharedInstance(app).getReadableDatabase().rawQuery("SELECT _id FROM orders", null)) {
            return cursor.getCount();
        }
    }

    /** A paired terminal, Bluetooth on, and the terminal service the app binds to. */
    private ServiceController<PclService> pairTerminal() {
        // Registers the terminal by its Bluetooth address and turns the adapter on; binding then
        // returns this controller's binder, so the app talks to this service instance.
        IngenicoHelper.activateCompanionByBluetoothAddress(app, "00:03:81:12:34:56");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final ServiceController<PclService> terminal = Robolectric.buildService(PclService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), terminal.get().onBind(null));
        return terminal;
    }

    private JSONObject lastCall(String method) throws Exception {
        final JSONArray all = calls(method);
        // Returns the params of the most recent call; with none recorded, index -1 makes
        // getJSONObject throw.
        return all.getJSONObject(all.length() - 1).getJSONObject("params");
    }

    @Test
    public void fixedTariffThenCashClosesTheOrder() throws Exception {
        openClose(5001, 9800);
        // Picking the first fixed tariff fills both fields, which are then submitted unchanged;
        // the checked row follows the order's own payment type, customer card here.
        shadowOf(close).clickMenuItem(R.id.action_fixed_tariffs);
        shadowOf(dialog()).clickOnItem(0);
        enter(((EditText) close.findViewById(R.id.close_price)).getText().toString(),
                ((EditText) close.findViewById(R.id.close_distance)).getText().toString());
        assertEquals("Cash, Card, *Customer card", methods());
        waitFor("the entered values", () -> calls("order.logPriceAndDistanceEntered").length() == 1);
        final JSONObject logged = lastCall("order.logPriceAndDistanceEntered");
        // The 9800 m passed in appears as 10 km, and the price is the 420 filled by the tariff
        // pick.
        assertEquals(420.0, logged.getDouble("finalPrice"), 0);
        assertEquals(10.0, logged.getDouble("distance"), 0);

        // Row 0 is cash, and the order closes with payment type 1.
        pay(0);
        confirmClose(5001);
        final JSONObject closed = lastCall("order.closeOrder");
        assertEquals(1, closed.getInt("paymentTypeId"));
        assertEquals(420.0, closed.getDouble("finalPrice"), 0);
    }

    @Test
    public void computedPriceThenInvoiceClosesTheOrder() throws Exception {
        openClose(5003, 12400);
        shadowOf(close).clickMenuItem(R.id.action_autocomplete);
        // Autocomplete turns the 12400 m passed in into 12 km and fills a price of 422.
        assertEquals("422", ((EditText) close.findViewById(R.id.close_price)).getText().toString());
        assertEquals("12", ((EditText) close.findViewById(R.id.close_distance)).getText().toString());
        close.findViewById(R.id.close_button).performClick();
        idle();
        // This order allows only invoice, so the dialog has one row, already checked, which closes
        // with type 3.
        assertEquals("*Invoice", methods());
        pay(0);
        confirmClose(5003);
        assertEquals(3, lastCall("order.closeOrder").getInt("paymentTypeId"));
    }

    @Test
    public void theDistanceDrivenToTheLastStopFillsTheFormInKilometres() throws Exception {
        // The tariff price is set to 27.5, and the route below tracks 3.69 + 0.68 = 4.37 km; 27.5
        // × 4.37 = 120.175 matches the expected 120, while the distance field shows the rounded 4
        // (27.5 × 4 would give 110).
        server.order(5001).getJSONObject("tariff").put("price", 27.5);
        final OrderDetailsActivity order = startOrder();
        final ListView stops = order.findViewById(android.R.id.list);
        fix(49.1927, 16.6131);
        // The first tap on stop 0 records arrival (the second setSubStatus call); the clock is
        // advanced before the second tap, which starts tracking for 6001.
        shadowOf(stops).performItemClick(0);
        waitFor("at the customer", () -> calls("order.setSubStatus").length() == 2);
        advance(1000);
        shadowOf(stops).performItemClick(0);
        waitFor("the stop's tracking", () -> LocationTracker.getSharedInstance().readRouteLocations(6001L).isPresent());
        // From the pickup 3.69 km and then 0.68 km.
        fix(49.1700, 16.6500);
        fix(49.1667, 16.6579);
        // Tapping the last stop opens the close screen; peek leaves its intent in place for the
        // build below.
        shadowOf(stops).performItemClick(1);
        waitFor("the close screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        close = Robolectric.buildActivity(CloseOrderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(close).clickMenuItem(R.id.action_autocomplete);
        assertEquals("120", ((EditText) close.findViewById(R.id.close_price)).getText().toString());
        assertEquals("4", ((EditText) close.findViewById(R.id.close_distance)).getText().toString());
    }

    @Test
    public void refusesAPriceOrDistanceThatIsEmptyOrRoundsToZero() throws Exception {
        openClose(5002, 0);
        // Each refusal shows a toast and no dialog. "0.4" and "0.3" count as missing because they
        // round to zero, while "0.5" in both fields is accepted and opens the dialog.
        enter("", "5");
        assertEquals(app.getString(R.string.order_close_price_missing), ShadowToast.getTextOfLatestToast());
        enter("0.4", "5");
        assertEquals(app.getString(R.string.order_close_price_missing), ShadowToast.getTextOfLatestToast());
        enter("120", "");
        assertEquals(app.getString(R.string.order_close_distance_missing), ShadowToast.getTextOfLatestToast());
        enter("120", "0.3");
        assertEquals(app.getString(R.string.order_close_distance_missing), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        enter("0.5", "0.5");
        assertEquals("*Cash, Card", methods());
        waitFor("the entered values", () -> calls("order.logPriceAndDistanceEntered").length() == 1);
    }

    @Test
    public void theDialogListsOnlyTheMethodsTheOrderAllows() throws Exception {
        // The allowed types arrive in mixed order, and electronic-card is listed as Card; the
        // dialog still orders its rows Cash, Card, Invoice, Customer card, Disposable card, Check,
        // and paymentTypeId 6 checks Check.
        server.order(5002).put("allowedPaymentTypes", new JSONArray("[\"check\", \"disposable-card\", \"invoice\", \"cash\", \"customer-card\", \"electronic-card\"]"))
                .put("paymentTypeId", 6);
        openClose(5002, 0);
        enter("100", "3");
        assertEquals("Cash, Card, Invoice, Customer card, Disposable card, *Check", methods());
        pay(0);
        confirmClose(5002);
        // Row 0, cash, closes with type 1 whatever type was checked.
        assertEquals(1, lastCall("order.closeOrder").getInt("paymentTypeId"));
    }

    @Test
    public void terminalSaleIsLoggedThenTheOrderCloses() throws Exception {
        pairTerminal();
        openClose(5002, 0);
        // 150.5 reaches the terminal as 15050 hundredths; userData holds the letter C, that amount
        // and the same 203 sent as currencyCode.
        enter("150.5", "7");
        pay(1);
        waitFor("the sale to be logged", () -> calls("bank.logTransaction").length() == 1);
        final JSONObject sale = lastCall("bank.logTransaction");
        assertEquals(150.5, sale.getDouble("amount"), 0);
        assertEquals(203, sale.getInt("currencyCode"));
        assertEquals("electronic-card", sale.getString("transactionType"));
        assertEquals("sell", sale.getString("paymentType"));
        assertEquals("C 15050 203", sale.getString("userData"));
        waitFor("the confirmation", () -> app.getString(R.string.order_close_confirm_close).equals(shadowOf(dialog()).getTitle()));
        confirmClose(5002);
        assertEquals(2, lastCall("order.closeOrder").getInt("paymentTypeId"));
    }

    @Test
    public void theTerminalIsAskedForTheAmountInWholeHundredths() throws Exception {
        pairTerminal();
        openClose(5002, 0);
        // 19.99 × 100 in double is 1998.9999999999998, so a truncating conversion would give 1998;
        // the expected 1999 needs rounding to the nearest hundredth.
        enter("19.99", "7");
        pay(1);
        waitFor("the sale to be logged", () -> calls("bank.logTransaction").length() == 1);
        assertEquals("C 1999 203", lastCall("bank.logTransaction").getString("userData"));
    }

    @Test
    public void cancellingThePaymentRunsJAndOffersTheMethodsAgain() throws Exception {
        pairTerminal();
        openClose(5002, 0);
        enter("200", "7");
        pay(1);
        waitFor("the confirmation", () -> calls("bank.logTransaction").length() == 1
                && app.getString(R.string.order_close_confirm_close).equals(shadowOf(dialog()).getTitle()));
        // Answering the close confirmation negatively after a terminal sale logs a second
        // transaction of type cancel, with userData starting J, then brings back the payment
        // dialog and leaves the order open.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the cancel to be logged", () -> calls("bank.logTransaction").length() == 2);
        final JSONObject cancel = lastCall("bank.logTransaction");
        assertEquals("cancel", cancel.getString("paymentType"));
        assertEquals("J 20000 203", cancel.getString("userData"));
        waitFor("the methods again", () -> app.getString(R.string.order_close_select_payment_method).equals(shadowOf(dialog()).getTitle()));
        assertEquals(0, calls("order.closeOrder").length());
    }

    @Test
    public void aDeclinedOrCancelledSaleShowsItsMessage() throws Exception {
        pairTerminal();
        openClose(5002, 0);
        enter("200", "7");
        // answerNext sets the terminal's next answer: 0001 ends in the cancelled message and 0051
        // in the failed one, and neither logs a transaction or closes the order.
        PclService.answerNext("0001");
        pay(1);
        waitFor("the cancelled message", () -> app.getString(R.string.error_ingenico_transaction_canceled).equals(ShadowToast.getTextOfLatestToast()));
        PclService.answerNext("0051");
        // A fresh tap on close reopens the payment dialog for the second attempt.
        close.findViewById(R.id.close_button).performClick();
        idle();
        pay(1);
        waitFor("the declined message", () -> app.getString(R.string.error_ingenico_transaction_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, calls("bank.logTransaction").length());
        assertEquals(0, calls("order.closeOrder").length());
    }

    @Test
    public void afterAPauseTheNextSaleBindsTheTerminalAgain() throws Exception {
        final ServiceController<PclService> first = pairTerminal();
        openClose(5002, 0);
        enter("200", "7");
        PclService.answerNext("0001");
        pay(1);
        waitFor("the cancelled message", () -> app.getString(R.string.error_ingenico_transaction_canceled).equals(ShadowToast.getTextOfLatestToast()));
        // Pausing must drop the binding and clear the service field, which the test reads by
        // reflection.
        screen.pause();
        assertFalse("the binding is dropped on pause", (Boolean) field("ingenicoBound"));
        assertEquals(null, field("ingenicoService"));
        // Its only client unbound, the system destroys the service; the next bind gets a new one.
        first.destroy();
        // Pairing again registers a new service for binding, so the sale after resume succeeds
        // only if the screen binds afresh.
        pairTerminal();
        screen.resume();
        close.findViewById(R.id.close_button).performClick();
        idle();
        pay(1);
        waitFor("the sale to be logged", () -> calls("bank.logTransaction").length() == 1);
        waitFor("the confirmation", () -> app.getString(R.string.order_close_confirm_close).equals(shadowOf(dialog()).getTitle()));
        confirmClose(5002);
    }

    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    /** A sale that waits for Bluetooth runs once it is on, and not again when it is switched off and on. */
    @Test
    public void aSaleWaitingForBluetoothRunsOnce() throws Exception {
        pairTerminal();
        // The adapter starts off, so the sale must wait for a Bluetooth state broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openClose(5002, 0);
        enter("200", "7");
        pay(1);
        bluetooth(BluetoothAdapter.STATE_ON);
        waitFor("the confirmation", () -> calls("bank.logTransaction").length() == 1
                && app.getString(R.string.order_close_confirm_close).equals(shadowOf(dialog()).getTitle()));
        // The number of shown dialogs is the check here: a second sale after off and on would show
        // another dialog.
        final int dialogs = ShadowDialog.getShownDialogs().size();
        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        confirmClose(5002);
        assertEquals(1, calls("bank.logTransaction").length());
    }

    /** The terminal takes the card read and its link drops: the read ends as a failed one. */
    @Test
    public void aCardReadTheTerminalNeverAnswersFails() throws Exception {
        pairTerminal();
        // A service whose receiveMessage always reports nothing received; it replaces the paired
        // one for the bind.
        final PclService silent = new PclService() {
            @Override
            public synchronized boolean receiveMessage(byte[] buffer, int[] receivedLength) {
                receivedLength[0] = 0;
                return false;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), silent.onBind(null));
        openClose(5001, 0);
        enter("420", "10");
        // Row 2 is customer card; its dialog's positive button starts a terminal read, whereas the
        // neutral button asks for a typed code.
        pay(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the failed read", () -> app.getString(R.string.error_ingenico_transaction_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, calls("bank.logTransaction").length());
    }

    private Object field(String name) throws Exception {
        // Reads a private field of the activity under test by reflection, to check the binding
        // state that no view exposes.
        final java.lang.reflect.Field field = CloseOrderActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(close);
    }

    @Test
    public void typedCustomerCardIsLoggedThenTheOrderCloses() throws Exception {
        openClose(5001, 0);
        enter("420", "10");
        pay(2);
        // The neutral button skips the terminal and opens code entry; the typed code is logged as
        // cardPAN with a null expiry, and the order closes with type 4.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        final AlertDialog code = dialog();
        assertEquals(app.getString(R.string.order_close_enter_card_code), shadowOf(code).getTitle());
        ((EditText) shadowOf(code).getView()).setText("7700123");
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the card to be logged", () -> calls("bank.logTransaction").length() == 1);
        final JSONObject logged = lastCall("bank.logTransaction");
        assertEquals("customer-card", logged.getString("transactionType"));
        assertEquals("7700123", logged.getString("cardPAN"));
        assertTrue(logged.isNull("cardExpiry"));
        waitFor("the confirmation", () -> app.getString(R.string.order_close_confirm_close).equals(shadowOf(dialog()).getTitle()));
        confirmClose(5001);
        assertEquals(4, lastCall("order.closeOrder").getInt("paymentTypeId"));
    }

    @Test
    public void disposableCardReadByTheTerminalIsLogged() throws Exception {
        pairTerminal();
        // With only cash and disposable card allowed, row 1 is the disposable card, which closes
        // with type 5.
        server.order(5002).put("allowedPaymentTypes", new JSONArray("[\"cash\", \"disposable-card\"]"));
        openClose(5002, 0);
        enter("90", "4");
        pay(1);
        // presentCard sets the card number and expiry that the terminal returns for the read
        // started by the positive button.
        PclService.presentCard("6012345678", "2812");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the card to be logged", () -> calls("bank.logTransaction").length() == 1);
        final JSONObject logged = lastCall("bank.logTransaction");
        assertEquals("disposable-card", logged.getString("transactionType"));
        assertEquals("6012345678", logged.getString("cardPAN"));
        assertEquals("2812", logged.getString("cardExpiry"));
        waitFor("the confirmation", () -> app.getString(R.string.order_close_confirm_close).equals(shadowOf(dialog()).getTitle()));
        confirmClose(5002);
        assertEquals(5, lastCall("order.closeOrder").getInt("paymentTypeId"));
    }

    @Test
    public void aRefusedCardShowsTheServersMessageAndOffersTheMethodsAgain() throws Exception {
        pairTerminal();
        openClose(5001, 0);
        enter("420", "10");
        pay(2);
        PclService.presentCard("4000000000000002", "2612");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused card shows the server's message in a dialog titled with the failed-transaction
        // text; its neutral button returns to the payment rows, still checked at customer card.
        waitFor("the refusal", () -> app.getString(R.string.error_ingenico_transaction_failed).equals(shadowOf(dialog()).getTitle()));
        assertEquals("The card was refused", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Cash, Card, *Customer card", methods());
        waitFor("the error report", () -> calls("error.logError").length() == 1);
        // An error report is sent, and its recorded text must not contain the card number.
        assertFalse(calls("error.logError").toString().contains("4000000000000002"));
        assertEquals(0, calls("order.closeOrder").length());
    }
}
