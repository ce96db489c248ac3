/*
 * Checks the dialogs and screens that background replies raise on the home screen. A position
 * reply that reports a newer app version gives an update dialog whose three items open the store
 * page, download the package and hand it to the installer, or sign out after a confirmation. A
 * call with no network gives a connection dialog that opens the wireless settings, and a blocked
 * car's dialog either unblocks it or signs out. While an order is active a newer version is
 * neither taken nor prompted for, and the dialog only appears once no order is active. showHome
 * clears the started activities, so nextStarted sees only starts that the prompts cause.
 */
package com.pelbetix.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.sign.SignActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The prompts the background calls raise on the home screen. */
public class PromptTest extends AppHost {

    /**
     * The app's own version code, so a reported version of VERSION_CODE + 1 (36) is newer and
     * VERSION_CODE itself is not.
     */
    private static final int VERSION_CODE = 35;

    private MainActivity showHome() {
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the starts made while building the home screen.
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    /** The home screen, and a fix whose reply says a newer version is out: the update dialog. */
    private AlertDialog updateDialog() throws Exception {
        signIn();
        showHome();
        server.setVAndroid(VERSION_CODE + 1);
        fix(49.1951, 16.6068);
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An update is required", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private Intent nextStarted(String what) {
        // The intent is removed from the queue once it has been waited for.
        waitFor(what, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theUpdateDialogOpensTheStorePage() throws Exception {
        // Item 0 opens the store page of the app's package.
        shadowOf(updateDialog()).clickOnItem(0);
        final Intent store = nextStarted("the store page");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelbetix", store.getDataString());
    }

    @Test
    public void theUpdateDialogDownloadsTheAppAndHandsItToTheInstaller() throws Exception {
        final byte[] apk = "a signed Pelbetix package".getBytes(StandardCharsets.UTF_8);
        final File served = File.createTempFile("Pelbetix", ".apk");
        served.deleteOnExit();
        Files.write(served.toPath(), apk);
        // The host's server serves this file, whose bytes are compared with the download at the
        // end.
        server.setApk(served);
        // The host's package manager: the app is installed signed, and the download is the same
        // package with the same signature.
        final Signature signature = new Signature(new byte[] {1, 2, 3});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.pelbetix").signatures =
                new Signature[] {signature};
        // The download is expected at this path, which the installer intent must point to.
        final File download = new File(Environment.getExternalStorageDirectory() + "/download/Pelbetix.apk");
        final PackageInfo archive = new PackageInfo();
        archive.packageName = "com.pelbetix";
        archive.signatures = new Signature[] {signature};
        // Both the installed package and the archive at the download path carry the same
        // signature, and the test then expects the installer to be started.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), archive);

        shadowOf(updateDialog()).clickOnItem(1);

        final Intent installer = nextStarted("the installer");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(download.getAbsolutePath(), installer.getData().getPath());
        // The downloaded file holds exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
    }

    @Test
    public void theUpdateDialogSignsOut() throws Exception {
        // Item 2 opens a confirmation, and its positive button goes on with the sign-out.
        shadowOf(updateDialog()).clickOnItem(2);
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the sign-out", () -> calls("sign.out").length() == 1);
        waitFor("the token to go", () -> prefs().getString("token", null) == null);
        // After sign-out the token is removed and the sign-in screen is started.
        assertEquals(SignActivity.class.getName(), nextStarted("the sign-in form").getComponent().getClassName());
    }

    @Test
    public void aCallWithoutNetworkOffersTheWirelessSettings() throws Exception {
        signIn();
        final MainActivity home = showHome();
        // With the server stopped and both mobile and Wi-Fi disconnected, the next call finds no
        // network.
        server.stop();
        final ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }

        fix(49.1951, 16.6068);
        waitFor("the connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted("the settings").getAction());
    }

    @Test
    public void aBlockedCarIsUnblockedOrSignedOut() throws Exception {
        // The test signs in with car 13, which the server holds as blocked in the queue.
        signIn("dvorakova", "taxi2024", 13);
        showHome();
        fix(49.1951, 16.6068);
        waitFor("the blocked-queue dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are blocked in the queue.", shadowOf(blocked).getMessage().toString());
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the unblocking", () -> calls("sign.unblockFromQueues").length() == 1);
        // The positive button sends sign.unblockFromQueues, and the server then clears the car's
        // "blocked" flag.
        assertFalse(server.car(13).optBoolean("blocked"));

        server.car(13).put("blocked", true);
        // Reset so the next wait only sees a dialog raised by the second fix.
        ShadowAlertDialog.reset();
        fix(49.1952, 16.6068);
        waitFor("the blocked-queue dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button of the blocked dialog leads to a second dialog, whose positive
        // button signs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the sign-out", () -> calls("sign.out").length() == 1);
        waitFor("the token to go", () -> prefs().getString("token", null) == null);
        // Signing out detaches the driver from car 13 on the server.
        assertNull(server.car(13).opt("driverUserId"));
    }

    @Test
    public void onlyANewerVersionFailsTheReplyAndAsksToUpdateWhenNoOrderIsActive() throws Exception {
        signIn();
        showHome();
        // A version equal to the app's own is no update, so the reply is taken (sector 1 stored)
        // and no dialog shows.
        server.setVAndroid(VERSION_CODE);
        fix(49.1951, 16.6068);
        waitFor("the sector", () -> prefs().getLong("sectorId", 0) == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A newer version while an order is active: the position reply is not taken, no dialog.
        server.order(5001).put("assignedCarId", 11).put("status", "accepted");
        server.setVAndroid(VERSION_CODE + 1);
        // This fix lies in sector 2, so "sectorId" still being 1 shows that the reply was not
        // taken.
        fix(49.2270, 16.5960);
        waitFor("the active order", () -> prefs().getLong("activeOrdersCount", 0) == 1);
        assertEquals(1L, prefs().getLong("sectorId", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without an active order the dialog asks to update.
        server.setOrderState(5001, "finished");
        fix(49.2271, 16.5960);
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Once the order is finished the dialog appears, and the reply is still not taken, since
        // the sector id stays 1.
        assertEquals(1L, prefs().getLong("sectorId", 0));
    }
}
