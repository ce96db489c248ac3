/*
 * Drives the home screen's options menu using helpers inherited from AppHost. openHome gives the
 * activity controller that tap and icon act on, and waitFor polls until a condition holds. Each
 * test checks three kinds of effect: what the driver sees (toasts, dialogs, icons), the state of
 * `server`, and the app's prefs and recorded calls.
 */
package com.pelbetix.action_bar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import android.widget.EditText;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuActionsTest extends AppHost {

    /**
     * Assigned by openHome at the start of each test; tap and icon both read it, so it must be set
     * before either is used.
     */
    private ActivityController<MainActivity> home;

    /** Taps an item of the home screen's menu. */
    private void tap(int itemId) {
        // clickMenuItem sends the item through the activity's options-item handling; idling
        // afterwards lets the work it posts run.
        shadowOf(home.get()).clickMenuItem(itemId);
        idle();
    }

    /** The icon the item shows once the menu is built again, as it is when the driver comes back to the screen. */
    private int icon(int itemId) {
        // Pausing and resuming makes the menu prepare again, so the icon shows the state as it is
        // now. getCreatedFromResId gives the drawable's resource id, which is compared with
        // R.drawable ids.
        home.pause().resume();
        idle();
        return shadowOf(shadowOf(home.get()).getOptionsMenu().findItem(itemId).getIcon()).getCreatedFromResId();
    }

    private void answerYes(String question) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked before the confirm button is pressed, so the wrong dialog fails
        // the test here instead of being confirmed.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void preferredChoiceShowsTheServersMessageAndTheActiveIconOrTheRefusal() throws Exception {
        home = openHome();
        assertEquals(R.drawable.ic_action_preferred_choice, icon(R.id.action_preferred_choice));

        tap(R.id.action_preferred_choice);
        waitFor("the message", () -> "The preferred choice is active".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The server's record of car 11 must have the flag set, not just the toast shown.
        assertTrue(server.car(11).optBoolean("preferredChoice"));
        assertEquals(R.drawable.ic_action_preferred_choice_ac, icon(R.id.action_preferred_choice));

        // A second tap while the flag is already set gets the refusal toast instead of a second
        // activation.
        tap(R.id.action_preferred_choice);
        waitFor("the refusal", () -> "The preferred choice is already active".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void pauseStartsAndEndsAfterConfirmationAndTheIconFollows() throws Exception {
        home = openHome();
        tap(R.id.action_pause);
        answerYes("Start a pause?");
        waitFor("the pause", () -> prefs().getBoolean("carPause", false));
        assertTrue(server.car(11).optBoolean("pause"));
        assertEquals(R.drawable.ic_action_pause_ac, icon(R.id.action_pause));

        tap(R.id.action_pause);
        answerYes("End the pause?");
        waitFor("the end of the pause", () -> !prefs().getBoolean("carPause", true));
        assertFalse(server.car(11).optBoolean("pause"));
        assertEquals(R.drawable.ic_action_pause, icon(R.id.action_pause));
    }

    @Test
    public void refusedPauseShowsTheServersMessageAndLeavesTheCarUnpaused() throws Exception {
        home = openHome();
        // The server is set to refuse before the tap, so the confirmation leads to a refusal
        // dialog.
        server.car(11).put("pauseAllowed", false);
        tap(R.id.action_pause);
        answerYes("Start a pause?");
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "A pause is not allowed for this car now".equals(String.valueOf(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The refusal makes exactly one startPause call, and the pref and icon stay unpaused.
        assertEquals(1, calls("car.startPause").length());
        assertFalse(prefs().getBoolean("carPause", false));
        assertEquals(R.drawable.ic_action_pause, icon(R.id.action_pause));
    }

    @Test
    public void pausePushesSetThePauseIcon() throws Exception {
        home = openHome();
        // Pushes alone switch the icon; no menu tap is involved.
        push("type", "pause-start");
        assertEquals(R.drawable.ic_action_pause_ac, icon(R.id.action_pause));
        push("type", "pause-end");
        assertEquals(R.drawable.ic_action_pause, icon(R.id.action_pause));
    }

    /**
     * Fills the report dialog's message field and confirms it, then lets the resulting work run.
     */
    private void sendBugReport(String text) {
        tap(R.id.action_bug_report);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.bug_report_message)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void bugReportSendsTheTextWithVersionAndLogAndRefusesAnEmptyText() throws Exception {
        home = openHome();
        // A message of only spaces counts as empty, so it is refused and no logError call is made;
        // the later assertion expects exactly one call after the second send.
        sendBugReport("  ");
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());

        sendBugReport("Map is blank");
        waitFor("the report", () -> calls("error.logError").length() == 1);
        final JSONObject params = calls("error.logError").getJSONObject(0).getJSONObject("params");
        // The report is sent with the token stored in prefs.
        assertEquals(prefs().getString("token", null), params.getString("token"));
        final String report = params.getString("error");
        // The report starts with the typed text, followed by the version, then an account and
        // build line, then a blank line and the log.
        assertTrue(report, report.startsWith("Map is blank (version-"));
        assertTrue(report, report.contains("username=novak)\n(build: "));
        assertTrue(report, report.contains("\n\nLogCat:\n"));
        assertEquals(1, server.state().getJSONArray("errors").length());
    }
}
