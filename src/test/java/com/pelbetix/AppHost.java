package com.pelbetix;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.LocationTracker;
import com.pelbetix.api.OrderStatusTracker;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.orders.OrderDetailsActivity;
import com.pelbetix.services.BackgroundServiceListenerImpl;
import com.pelbetix.services.LocationProviderImpl;
import com.pelbetix.sign.SignOutHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app in its host against the dispatch stand-in: a fresh stand-in
 * from stubs/dispatch/data.json on a free loopback port, the app pointed at it, and what the host
 * does for the app (running started services, delivering pushes and location fixes).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected DispatchServer server;
    protected Application app;

    @Before
    public void startDispatch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetProcessState();
        server = DispatchServer.start(0, new File("stubs/dispatch/data.json"));
        prefs().edit().putString("server", "127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stopDispatch() throws Exception {
        server.stop();
        resetProcessState();
    }

    protected SharedPreferences prefs() {
        return ApiHelper.apiPreferences(app);
    }

    /**
     * The host keeps one process for all tests; a phone starts each run with a new one. Clears
     * what the app keeps in static fields.
     */
    private static void resetProcessState() throws Exception {
        API.resetSharedClient();
        setStatic(Class.forName(DatabaseHelper.class.getName() + "$Holder"), "INSTANCE", null);
        LocationTracker.getSharedInstance().ensureStoppedTracking();
        setStatic(OrderStatusTracker.class, "isTrackingOrder", false);
        setStatic(OrderStatusTracker.class, "handler", null);
        ((Map<?, ?>) getStatic(OrderStatusTracker.class, "statusTrackers")).clear();
        setStatic(Class.forName(LocationProviderImpl.class.getName() + "$Holder"), "locationProvider", null);
        setStatic(BackgroundServiceListenerImpl.class, "displayingOffer", false);
        setStatic(BackgroundServiceListenerImpl.class, "displayingError", false);
        setStatic(BackgroundServiceListenerImpl.class, "displayingOrderId", null);
        ((Collection<?>) getStatic(BackgroundServiceListenerImpl.class, "offersQueue")).clear();
        ((Collection<?>) getStatic(BackgroundServiceListenerImpl.class, "closingOrders")).clear();
        ((android.util.LruCache<?, ?>) getStatic(BackgroundServiceListenerImpl.class, "recentlyClosedOrders")).evictAll();
        ((Collection<?>) getStatic(SignOutHelper.class, "listeners")).clear();
        // Receivers of the screens of earlier tests, which are never paused, would hear this test's broadcasts.
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Signs the driver in at the stand-in and stores what SignProcessActivity stores, so a test
     * can start behind the sign-in form.
     */
    protected void signIn(String email, String password, long carId) throws Exception {
        final JSONObject data = call("sign.in", new JSONObject().put("email", email).put("password", password)
                .put("devicePushToken", "test").put("appVersionInfo", "test")).getJSONObject("data");
        final String token = data.getString("token");
        call("driver.registerToCar", new JSONObject().put("token", token).put("carId", carId));
        prefs().edit()
                .putString("username", email)
                .putString("password", password)
                .putInt("userId", data.getInt("userId"))
                .putLong("tokenExpireAt", data.getLong("tokenExpireAt"))
                .putString("token", token)
                .commit();
    }

    /** Driver novak with his one car. */
    protected void signIn() throws Exception {
        signIn("novak", "heslo123", 11);
    }

    /** One JSON-RPC call to the stand-in, outside the app; gives its result. */
    protected JSONObject call(String method, JSONObject params) throws Exception {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/json").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
        }
    }

    /** The params of the calls of one method that reached the stand-in. */
    protected JSONArray calls(String method) {
        return new JSONArray(server.calls(method));
    }

    /** Runs the main looper, and the services the app started, until the condition holds (10 s). */
    protected void waitFor(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what is due on the main looper and the services started so far. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each IntentService the app started, as the phone would on its worker thread. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            try {
                final Class<?> type = Class.forName(name);
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                }
            } catch (ClassNotFoundException ignored) {
                // Not one of the app's services.
            }
        }
    }

    /** Delivers a push the way Play services does: a RECEIVE broadcast with the data as string extras. */
    protected void push(String... keysAndValues) {
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.sendBroadcast(intent);
        idle();
    }

    /** A GPS fix, as the phone's location hardware gives it. */
    protected void fix(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    /** Moves the host's clock on, running what falls due. */
    protected void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** The home screen of driver novak, signed in, as the launcher opens it. */
    protected ActivityController<MainActivity> openHome() throws Exception {
        signIn();
        final ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    /** Novak's car gets order 5001; a fix brings it and opens its screen; the driver starts it. */
    protected OrderDetailsActivity startOrder() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn();
        server.order(5001).put("assignedCarId", 11).put("status", "accepted");
        final ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        fix(49.1951, 16.6068);
        waitFor("the order screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent opened = shadowOf(app).getNextStartedActivity();
        home.pause();
        final OrderDetailsActivity order = Robolectric.buildActivity(OrderDetailsActivity.class, opened).setup().get();
        idle();
        assertTrue(shadowOf(order).clickMenuItem(R.id.action_start));
        waitFor("on the way", () -> calls("order.setSubStatus").length() == 1);
        return order;
    }

    /** Both lines of each row of a list of two-line items, as the list shows them. */
    protected static List<String> rows(ListView list) {
        final List<String> rows = new ArrayList<>();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final TwoLineListItem row = (TwoLineListItem) adapter.getView(i, null, list);
            rows.add(row.getText1().getText() + " | " + row.getText2().getText());
        }
        return rows;
    }
}
