/*
 * Drives the offer flow under Robolectric: an offer-created push reaches the app, the offer screen
 * opens and confirms delivery, and the driver's accept, reject or silence is checked against the
 * calls and JSON state of the server object inherited from AppHost. receiveOffer runs home,
 * pushOffer and openOfferScreen in that order, because with the home screen up the push opens the
 * offer screen directly. With only a sign-in, the launcher is started instead. Tests that narrow
 * or edit the server's offers do so before the push, so the pushed offer carries the change.
 */
package com.pelbetix.offers;

import android.content.Intent;
import android.widget.TextView;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;
import com.pelbetix.orders.OrderDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OffersTest extends AppHost {

    /** Home screen up, the offer-created push delivered; gives the offer screen that opens. */
    private NewOfferActivity receiveOffer() throws Exception {
        home();
        return pushOffer();
    }

    private void home() throws Exception {
        openHome();
    }

    private NewOfferActivity pushOffer() {
        push("type", "offer-created");
        return openOfferScreen();
    }

    private NewOfferActivity openOfferScreen() {
        // getNextStartedActivity consumes the recorded intent, so each call sees the next activity
        // the app started; Robolectric does not launch it, hence the explicit build below.
        final Intent offer = shadowOf(app).getNextStartedActivity();
        assertNotNull("the offer screen opens", offer);
        assertEquals(NewOfferActivity.class.getName(), offer.getComponent().getClassName());
        // setup runs create, start and resume, and idle follows so that work posted during setup
        // runs before the screen is handed to the test.
        final NewOfferActivity screen = Robolectric.buildActivity(NewOfferActivity.class, offer).setup().get();
        idle();
        return screen;
    }

    private String text(NewOfferActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Only the offer of that id stays at the stand-in. */
    private void keepOnlyOffer(long id) throws Exception {
        final org.json.JSONArray offers = server.state().getJSONArray("offers");
        // Walks from the end so a removal never shifts an entry not yet visited; with ids [9001,
        // 9002] and id 9002, index 1 is kept and then index 0 is removed.
        for (int i = offers.length() - 1; i >= 0; i--) {
            if (offers.getJSONObject(i).getLong("id") != id) {
                offers.remove(i);
            }
        }
    }

    @Test
    public void pushedOfferIsShownAndItsDeliveryConfirmed() throws Exception {
        final NewOfferActivity screen = receiveOffer();

        // The delivery confirmation is not sent synchronously with the push, so the test polls
        // until exactly one call is recorded, then checks that it names the pushed offer.
        waitFor("confirmOfferDelivery", () -> calls("order.confirmOfferDelivery").length() == 1);
        assertEquals(9001, calls("order.confirmOfferDelivery").getJSONObject(0).getJSONObject("params").getLong("offerId"));
        assertEquals("Pick up immediately", text(screen, R.id.pickup_type_text));
        assertEquals("C - Centrum", text(screen, R.id.pickup_sector_text));
        // The actual text serves as the failure message; only the endings are asserted.
        assertTrue(text(screen, R.id.distance_text), text(screen, R.id.distance_text).endsWith("7 minutes"));
        assertTrue(text(screen, R.id.countdown_text), text(screen, R.id.countdown_text).endsWith("seconds left"));
    }

    @Test
    public void withNoScreenListeningTheLauncherIsStartedWithTheOffer() throws Exception {
        signIn();
        // Signed in but with no home screen shown, the push starts MainActivity carrying the offer
        // as a parcelable extra rather than opening the offer screen.
        push("type", "offer-created");

        final Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertNotNull(home.getParcelableExtra("offer"));
        // Setting up the launcher with that intent must in turn start NewOfferActivity, which
        // openOfferScreen asserts.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        openOfferScreen();
    }

    @Test
    public void acceptingAPrivateOfferStoresTheOrderAndOpensIt() throws Exception {
        final NewOfferActivity screen = receiveOffer();

        screen.findViewById(R.id.accept_button).performClick();
        // The screen finishes only after the accept round trip, so the test polls isFinishing
        // before reading the recorded calls.
        waitFor("the offer screen to close", screen::isFinishing);

        assertEquals(1, calls("order.acceptOffer").length());
        // For offer 9001 the app fetches order 5001 after accepting, stores it locally and opens
        // its details with the server id and a positive local record id, while the server shows
        // car 11 assigned.
        assertEquals(5001, calls("order.getOrder").getJSONObject(0).getJSONObject("params").getLong("orderId"));
        final Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(5001, details.getLongExtra("orderId", 0));
        assertTrue(details.getLongExtra("orderRecordId", -1) > 0);
        assertEquals(11, server.order(5001).getLong("assignedCarId"));
    }

    @Test
    public void acceptingAPublicOfferJustClosesTheScreen() throws Exception {
        // With only 9002 left, the push delivers it; it is accepted without any getOrder call, and
        // only a toast follows, with no new screen.
        keepOnlyOffer(9002);
        final NewOfferActivity screen = receiveOffer();

        screen.findViewById(R.id.accept_button).performClick();
        waitFor("the offer screen to close", screen::isFinishing);

        assertEquals(9002, calls("order.acceptOffer").getJSONObject(0).getJSONObject("params").getLong("offerId"));
        assertEquals(0, calls("order.getOrder").length());
        assertEquals("You have taken the public offer", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rejectingAnOfferClosesTheScreen() throws Exception {
        final NewOfferActivity screen = receiveOffer();

        screen.findViewById(R.id.reject_button).performClick();
        waitFor("the offer screen to close", screen::isFinishing);

        assertEquals(9001, calls("order.rejectOffer").getJSONObject(0).getJSONObject("params").getLong("offerId"));
        assertEquals(0, calls("order.acceptOffer").length());
        // Rejecting also drops the offer from the server's state, so its id no longer appears
        // anywhere in the offers JSON.
        assertFalse(server.state().getJSONArray("offers").toString().contains("9001"));
    }

    /** The countdown lasts at least 5 s, even for an offer that already expired, then the screen closes. */
    @Test
    public void anOfferLeftUnansweredTimesOut() throws Exception {
        keepOnlyOffer(9001);
        home();
        // expireAt is in epoch seconds, three seconds ahead, and it is set before the push so the
        // pushed offer carries it.
        server.state().getJSONArray("offers").getJSONObject(0).put("expireAt", System.currentTimeMillis() / 1000 + 3);
        final NewOfferActivity screen = pushOffer();
        assertEquals("5 seconds left", text(screen, R.id.countdown_text));

        // Reaching 3 seconds left without finishing shows that the screen outlives the offer's own
        // expiry; when the count ends, the time-out toast shows and neither accept nor reject is
        // sent.
        waitFor("the tick with 3 seconds left", () -> text(screen, R.id.countdown_text).equals("3 seconds left"));
        assertFalse(screen.isFinishing());
        waitFor("the time-out", screen::isFinishing);
        assertEquals(app.getString(R.string.offer_timed_out), ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls("order.acceptOffer").length() + calls("order.rejectOffer").length());
    }

    /** An offer built without the optional time, which expired before its screen opened, counts down the shortest time. */
    @Test
    public void anOfferShownAfterItsExpiryCountsDownTheShortestTime() throws Exception {
        signIn();
        // The offer is built directly, with expireAt 60 s in the past and pickupAt 0, and is
        // handed to the screen as the offer extra without any push.
        final NewOffer offer = new NewOffer.Builder().setId(9001L).setOrderId(5001L)
                .setExpireAt(System.currentTimeMillis() / 1000 - 60).setCustomerName("Hotel Grand Brno")
                .setAddressFrom("Benešova 18, Brno").setAddressTo("Letiště Brno-Tuřany, Brno").setPickupAt(0L).build();
        final ActivityController<NewOfferActivity> screen = Robolectric.buildActivity(NewOfferActivity.class,
                new Intent(app, NewOfferActivity.class).putExtra("offer", offer)).setup();
        idle();
        assertEquals("5 seconds left", text(screen.get(), R.id.countdown_text));
        // The screen was set up by hand here, so the test drives it through pause, stop and
        // destroy itself.
        screen.pause().stop().destroy();
    }
}
