/*
 * Checks that a signed-in driver is signed out and sent back to the sign-in form, in two ways. One
 * goes through the menu with a confirmation; in the other, the server already signed the token out
 * and answers the app's next request with access denied. Both tests wait until SignActivity
 * appears among the started activities and check that the token preference is cleared.
 * signInFormStarted drains the started-activity queue, so each poll discards any intent it passes
 * over.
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
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignOutTest extends AppHost {

    /** The home screen of a signed-in driver. */
    private MainActivity home() throws Exception {
        return openHome().get();
    }

    /** Some started activity is the sign-in form. */
    private boolean signInFormStarted() {
        Intent intent;
        // Takes intents off the queue until it finds the form. An empty queue returns false, so
        // waitFor polls again.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (SignActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signsOutFromTheMenuAfterConfirmingAndShowsTheSignInForm() throws Exception {
        final MainActivity main = home();
        // Read before signing out, to compare with the token the sign.out call carried.
        final String token = prefs().getString("token", null);

        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        final AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sign_out_really), shadowOf(confirmation).getTitle().toString());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the sign-in form", this::signInFormStarted);
        assertEquals(token, calls("sign.out").getJSONObject(0).getJSONObject("params").getString("token"));
        assertNull(prefs().getString("token", null));
        // Signing out clears only the token; the stored password stays.
        assertEquals("heslo123", prefs().getString("password", null));

        // The form keeps the password and waits for the driver rather than signing in again.
        shadowOf(app).clearNextStartedActivities();
        final SignActivity form = Robolectric.buildActivity(SignActivity.class).setup().get();
        assertEquals("heslo123", ((EditText) form.findViewById(R.id.sign_password)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aReplyWithAccessDeniedSignsTheDriverOutWithoutTheServer() throws Exception {
        home();
        // The test signs the token out on the server directly, so the app still holds a token the
        // server no longer accepts.
        call("sign.out", new org.json.JSONObject().put("token", prefs().getString("token", null)));

        push("type", "text-message");
        waitFor("the sign-in form", this::signInFormStarted);
        assertNull(prefs().getString("token", null));
        // The only sign.out recorded is the test's own, so the app signed out locally without
        // calling the server.
        assertEquals(1, calls("sign.out").length());
    }
}
