/*
 * Signs a driver in against the base class's local server and checks the token and car stored in
 * preferences and the calls the server recorded. The launcher, with no token, starts SignActivity.
 * submit fills the server, username and password fields and presses confirm, and the form starts
 * SignProcessActivity for a result. The test then builds that activity from the queued intent,
 * since Robolectric only queues it. Background progress is awaited with waitFor, and advance moves
 * the clock so timed steps can end.
 */
package com.pelbetix.sign;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppHost {

    /**
     * Kept so backHome can pause and resume the same home activity after signing in.
     */
    private ActivityController<MainActivity> home;

    /** The launcher, then the sign-in form it opens. */
    private SignActivity openSignInForm() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        final Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(SignActivity.class, form).setup().get();
    }

    /** The sign-in screens are gone and the home screen comes back. */
    private MainActivity backHome() {
        // Pausing and resuming replays what happens when the sign-in screens close and the home
        // screen returns, so its resume logic runs again.
        home.pause().resume();
        idle();
        return home.get();
    }

    private SignProcessActivity submit(SignActivity form, String server, String user, String password) {
        ((EditText) form.findViewById(R.id.sign_server)).setText(server);
        ((EditText) form.findViewById(R.id.sign_username)).setText(user);
        ((EditText) form.findViewById(R.id.sign_password)).setText(password);
        form.findViewById(R.id.sign_confirm).performClick();
        // The form starts the process for a result; the intent is kept so the wrong-password test
        // can hand the result back.
        final Intent process = shadowOf(form).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SignProcessActivity.class, process).setup().get();
    }

    @Test
    public void signsInWithTheDriversOnlyCarAndShowsTheHomeScreen() throws Exception {
        final SignActivity form = openSignInForm();
        final SignProcessActivity process = submit(form, "127.0.0.1:" + server.port(), "novak", "heslo123");

        waitFor("the token", () -> prefs().getString("token", null) != null);
        // novak has exactly one car, 11, so it is registered without any chooser being shown.
        assertEquals(11, calls("driver.registerToCar").getJSONObject(0).getJSONObject("params").getInt("carId"));
        waitFor("the process to end, the full bar shown a moment", () -> {
            advance(100);
            return process.isFinishing();
        });

        // Clearing the queue means the check below sees only what the home screen starts on
        // resume; null shows it no longer sends the driver to sign in.
        shadowOf(app).clearNextStartedActivities();
        final MainActivity main = backHome();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A signed-in home screen has four tabs.
        assertEquals(4, main.getActionBar().getTabCount());
    }

    @Test
    public void offersTheDriversCarsInAChooserAndRegistersTheChosenOne() throws Exception {
        final SignProcessActivity process = submit(openSignInForm(), "127.0.0.1:" + server.port(), "dvorakova", "taxi2024");

        // dvorakova has two cars, so the process waits for a choice in a dialog.
        waitFor("the car chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("B12 - Toyota Corolla", chooser.getItems()[0].toString());
        assertEquals("B13 - Hyundai i30", chooser.getItems()[1].toString());
        // Nothing is registered until a car is chosen.
        assertTrue(calls("driver.registerToCar").length() == 0);

        // Item 1 is B13, which is registered as car 13 and stored as registeredCarId.
        chooser.clickOnItem(1);
        waitFor("the process to end, the full bar shown a moment", () -> {
            advance(100);
            return process.isFinishing();
        });
        assertEquals(13, calls("driver.registerToCar").getJSONObject(0).getJSONObject("params").getInt("carId"));
        assertNotNull(prefs().getString("token", null));
        assertEquals(13, prefs().getInt("registeredCarId", 0));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheFormStays() throws Exception {
        final SignActivity form = openSignInForm();
        final SignProcessActivity process = submit(form, "127.0.0.1:" + server.port(), "novak", "spatne");

        waitFor("the process to end", process::isFinishing);
        final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the server's own error text, while the toast shows the app's fixed
        // sign-in failure string.
        assertEquals("Wrong username or password", shadowOf(error).getMessage().toString());
        assertEquals(app.getString(R.string.sign_failed), ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("token", null));

        // The process's result code is handed back to the form as onActivityResult would be. The
        // form stays open, and auto_signin is read with a default of true, so a missing key would
        // fail the check.
        shadowOf(form).receiveResult(process.getIntent(), shadowOf(process).getResultCode(), null);
        assertFalse(form.isFinishing());
        assertFalse(prefs().getBoolean("auto_signin", true));
    }

    @Test
    public void emptyServerGivesItsToastAndNothingStarts() {
        final SignActivity form = openSignInForm();
        ((EditText) form.findViewById(R.id.sign_server)).setText("  ");
        form.findViewById(R.id.sign_confirm).performClick();

        assertEquals(app.getString(R.string.sign_empty_server), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, calls("sign.in").length());
    }

    @Test
    public void theFormSignsInByItselfWithTheStoredServerAndPassword() throws Exception {
        // Stored credentials make the form start the process by itself when it is created, without
        // a click.
        prefs().edit().putString("username", "novak").putString("password", "heslo123").commit();
        final SignActivity form = openSignInForm();

        final Intent process = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("127.0.0.1:" + server.port(), process.getStringExtra("server"));
        Robolectric.buildActivity(SignProcessActivity.class, process).setup();
        waitFor("the token", () -> prefs().getString("token", null) != null);
        // The password sent in sign.in is the stored one.
        assertEquals("heslo123", calls("sign.in").getJSONObject(0).getJSONObject("params").getString("password"));
    }
}
