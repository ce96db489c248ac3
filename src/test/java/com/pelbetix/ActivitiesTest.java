package com.pelbetix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.pelbetix.messages.MessageThreadActivity;
import com.pelbetix.messages.NewMessageActivity;
import com.pelbetix.offers.NewOfferActivity;
import com.pelbetix.orders.CloseOrderActivity;
import com.pelbetix.orders.OrderDetailsActivity;
import com.pelbetix.orders.StreetOrderDetailsActivity;
import com.pelbetix.sectors.SectorDetailsActivity;
import com.pelbetix.sign.SignProcessActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivitiesTest extends AppHost {

    /** Waits for the app to start the given screen and gives its intent. */
    private Intent started(Class<? extends Activity> screen) {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            Intent intent;
            // Drains started activities in order and discards non-matching ones, stopping at the
            // first match; waitFor idles before each check, so later starts are seen.
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void everyActivityOfTheManifestOpensWithTheExtrasItsCallersGive() throws Exception {
        // With a token stored, MainActivity builds its tabs and resumes its background listener,
        // which reacts to the push below.
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        // An offer as the offer-created push brings it, and an order of the car as a location fix brings it.
        push("type", "offer-created");
        final Intent offer = started(NewOfferActivity.class);
        call("order.acceptOffer", new JSONObject().put("token", prefs().getString("token", null)).put("offerId", 9001));
        fix(49.1951, 16.6068);
        final Intent order = started(OrderDetailsActivity.class);
        final long orderId = order.getLongExtra("orderId", 0);
        final long orderRecordId = order.getLongExtra("orderRecordId", 0);
        // Zero is getLongExtra's default, so a positive value shows the app set the extra.
        assertTrue(orderRecordId > 0);

        final Map<String, Intent> intents = new HashMap<>();
        intents.put(NewOfferActivity.class.getName(), offer);
        intents.put(OrderDetailsActivity.class.getName(), order);
        // Reuses the ids of the order the app opened.
        intents.put(CloseOrderActivity.class.getName(), new Intent(app, CloseOrderActivity.class)
                .putExtra("orderId", orderId).putExtra("orderRecordId", orderRecordId)
                .putExtra("paymentTypeId", (short) 1).putExtra("allowedPaymentTypes", 3L)
                .putExtra("totalDistance", 4200.0));
        intents.put(StreetOrderDetailsActivity.class.getName(), new Intent(app, StreetOrderDetailsActivity.class)
                .putExtra("orderRecordId", orderRecordId).putExtra("orderId", orderId)
                .putExtra("allowedPaymentTypes", 3L));
        intents.put(SectorDetailsActivity.class.getName(), new Intent(app, SectorDetailsActivity.class)
                .putExtra("sectorId", 1L).putExtra("sectorCode", "C"));
        intents.put(MessageThreadActivity.class.getName(), new Intent(app, MessageThreadActivity.class)
                .putExtra("messageIds", new long[]{0}));
        intents.put(NewMessageActivity.class.getName(), new Intent(app, NewMessageActivity.class)
                .putExtra("newMessage", true));
        intents.put(SignProcessActivity.class.getName(), new Intent(app, SignProcessActivity.class)
                .putExtra("server", "127.0.0.1:" + server.port()).putExtra("username", "novak")
                .putExtra("password", "heslo123"));

        final ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The lower bound keeps the loop from passing over an empty or truncated list.
        assertTrue(activities.length >= 12);
        for (ActivityInfo info : activities) {
            final Class<? extends Activity> screen = Class.forName(info.name).asSubclass(Activity.class);
            // Keyed by the fully qualified class name that info.name holds.
            final Intent intent = intents.containsKey(info.name) ? intents.get(info.name) : new Intent(app, screen);
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Also runs each screen's menu code.
            activity.onCreateOptionsMenu(new RoboMenu(activity));
            // Runs each screen's posted work and started services before the next screen opens.
            idle();
        }
    }
}
