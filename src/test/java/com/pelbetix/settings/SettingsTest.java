/*
 * Drives the settings screen and what it changes through Robolectric. Most tests sign in through
 * the base class, open settings from the home screen's menu and click through the sounds,
 * preferences and Bluetooth tabs. They then check the stored preferences, the active card
 * terminal, and the sound or distance text the offer screen shows. The before hook lets the shadow
 * media player accept any data source and records every player created, so the newest entry is the
 * sound just started. Dialogs are found as the latest shadow alert dialog, so each check must come
 * after the click that opened it. The last two tests call DistanceFormatter and IngenicoHelper
 * directly.
 */
package com.pelbetix.settings;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;
import com.pelbetix.lib.android.DistanceFormatter;
import com.pelbetix.lib.ingenico.IngenicoHelper;
import com.pelbetix.offers.NewOfferActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppHost {

    /**
     * Kept in a field so the home activity's controller stays reachable after openSettings
     * returns. The settings intent itself is read from the application's queue of started
     * activities.
     */
    private ActivityController<MainActivity> home;
    /**
     * Every MediaPlayer created during a test, in creation order, so the last element is the
     * newest player. JUnit builds a fresh test instance for each test, so the list starts empty
     * each time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The host plays every sound: raw resources get media info; a file descriptor is named by its offset. */
    @Before
    public void hostPlaysSounds() {
        // The shadow player rejects a data source it has no media info for. Answering every source
        // with a 1000 ms duration and zero preparation delay lets any sound be set and started at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A source given as a file descriptor is keyed by this string, so two raw resources are
        // told apart only by their start offset; raw() builds the same key to compare against.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Builds the expected DataSource for a raw resource the way the transform keys it: it opens
     * the resource's descriptor, reads its start offset and closes it again through
     * try-with-resources.
     */
    private DataSource raw(int resId) throws Exception {
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(resId)) {
            return DataSource.toDataSource("raw@" + afd.getStartOffset());
        }
    }

    /** Settings, opened from the home screen's menu. */
    private SettingsActivity openSettings() throws Exception {
        signIn();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric does not start the next activity on a menu click, it only queues the intent.
        // getNextStartedActivity takes it off the queue, and the activity is then built from it by
        // hand.
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void click(ListView list, int position) {
        // A fresh row view is taken from the adapter so the list's click listener runs as for a
        // tap, even though the list was never laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private AlertDialog dialog(String title) {
        // Always the newest dialog shown. The title check fails the test if a different dialog
        // came up after the expected one.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void yes(String title) {
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so whatever the positive button's handler posted is done
        // before the caller asserts.
        idle();
    }

    /** The offer screen the home screen opens for the first offer the dispatch sends (9001, private). */
    private NewOfferActivity offerScreen() throws Exception {
        push("type", "offer-created");
        // The offer screen appears only after the pushed message is handled, so this polls. peek
        // leaves the intent queued for the next line to take.
        waitFor("the offer screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewOfferActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewOfferActivity.class, intent).setup().get();
    }

    @Test
    public void settingsHaveTheSoundsPreferencesAndBluetoothTabs() throws Exception {
        final SettingsActivity settings = openSettings();
        assertEquals(3, settings.getActionBar().getTabCount());
        // The sounds tab, index 0 of the three, is selected when settings open.
        assertEquals(0, settings.getActionBar().getSelectedNavigationIndex());
        final ListView sounds = ((ListFragment) settings.getFragmentManager().findFragmentByTag("sounds")).getListView();
        // Each row reads as the title and the chosen sound's name. tm4 is what all four show
        // before anything is chosen.
        assertEquals(List.of("New offer | tm4", "New public offer | tm4", "New message | tm4", "Warning | tm4"), rows(sounds));
        settings.getActionBar().getTabAt(1).select();
        idle();
        assertTrue(settings.getFragmentManager().findFragmentByTag("preferences") instanceof PreferencesFragment);
        settings.getActionBar().getTabAt(2).select();
        idle();
        assertTrue(settings.getFragmentManager().findFragmentByTag("bluetooth") instanceof BluetoothFragment);
    }

    @Test
    public void choosingASoundPlaysAndStoresItAndOffersThenLoopIt() throws Exception {
        final SettingsActivity settings = openSettings();
        final ListView sounds = ((ListFragment) settings.getFragmentManager().findFragmentByTag("sounds")).getListView();
        click(sounds, 0);
        final AlertDialog choice = dialog("New offer");
        // Chooses the third entry, index 2, in the single-choice list; the assertions after it
        // show this entry is tm15.
        choice.getListView().performItemClick(null, 2, 2);
        idle();
        final MediaPlayer trial = players.get(players.size() - 1);
        // The trial player was given the sound as a file descriptor, so it is compared with the
        // key raw() builds for tm15.
        assertEquals(raw(R.raw.tm15), shadowOf(trial).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(trial).getState());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming stores the sound's name under offersSound and releases the trial player,
        // which leaves it in the END state.
        assertEquals("tm15", prefs().getString("offersSound", null));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(trial).getState());
        assertEquals("New offer | tm15", rows(sounds).get(0));

        offerScreen();
        final MediaPlayer offerSound = players.get(players.size() - 1);
        // The offer screen creates its player from the resource id, not from a descriptor, so
        // getSourceResId is checked here.
        assertEquals(R.raw.tm15, shadowOf(offerSound).getSourceResId());
        assertTrue(offerSound.isLooping());
        assertTrue(offerSound.isPlaying());
    }

    @Test
    public void offerSoundsLoopMessageSoundsDoNotAndPublicOffersDefaultToTheirOwnSound() throws Exception {
        signIn();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        push("type", "text-message", "text", "Hello");
        waitFor("the message sound", () -> !players.isEmpty());
        // With nothing chosen, a text message plays tm4 once, without looping.
        assertEquals(R.raw.tm4, shadowOf(players.get(0)).getSourceResId());
        assertFalse(players.get(0).isLooping());

        // The server's state is edited under its own lock so the edit cannot interleave with other
        // code that locks the server.
        synchronized (server) {
            server.state().getJSONArray("offers").getJSONObject(0).put("carId", 12);
        }
        offerScreen();
        final MediaPlayer offerSound = players.get(players.size() - 1);
        // With carId set on the first offer, the offer screen's default sound is tm7 rather than
        // the tm4 heard for the message. It still loops.
        assertEquals(R.raw.tm7, shadowOf(offerSound).getSourceResId());
        assertTrue(offerSound.isLooping());
    }

    @Test
    public void distanceUnitChosenInPreferencesShowsOnTheOfferScreen() throws Exception {
        final SettingsActivity settings = openSettings();
        settings.getActionBar().getTabAt(1).select();
        idle();
        final ListView preferences = (ListView) settings.getFragmentManager().findFragmentByTag("preferences")
                .getView().findViewById(android.R.id.list);
        // Row 0 of the preference list is the distance unit preference; clicking it opens its
        // choice dialog.
        click(preferences, 0);
        // The list preference closes its dialog through the dialog's window, there after its first frame.
        advance(100);
        // Entry 1 of the distance unit choices; the next line shows it is stored as "mile".
        dialog("Distance unit").getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("mile", prefs().getString("preferences_distance", null));

        synchronized (server) {
            // The first offer is made 10.0 km away, which at 1.609344 km per mile is 6.2137 miles
            // and shows rounded as 6.21.
            server.state().getJSONArray("offers").getJSONObject(0).put("distance", 10.0);
        }
        final ListView offer = (ListView) offerScreen().findViewById(android.R.id.list);
        final TextView distance = (TextView) offer.getAdapter().getView(1, null, offer).findViewById(R.id.distance_text);
        // startsWith is used because more text follows the comma; the full text is passed as the
        // message so a failure shows it.
        assertTrue(distance.getText().toString(), distance.getText().toString().startsWith("6.21 miles away, "));
    }

    /**
     * A shadow device with a fixed address, name and bond state, as the adapter's bonded set and
     * the found broadcasts deliver it.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        // The host's device accepts pairing and unpairing.
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    private String activeTerminal() throws Exception {
        // The app keeps the active terminal's address both in this private file and in the
        // "ingenico" shared preferences; the assertion fails whenever the two differ. A missing
        // file throws and fails the test.
        try (java.io.FileInputStream in = app.openFileInput("pairing_addr.txt")) {
            final String file = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            assertEquals(file, app.getSharedPreferences("ingenico", Context.MODE_PRIVATE).getString("address", null));
            return file;
        }
    }

    @Test
    public void bluetoothListsDevicesPairsActivatesAndUnpairsTerminals() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on before settings open, so the Bluetooth tab starts discovery when it is
        // shown, as checked below.
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice terminal = device("54:7F:54:00:00:01", "iCMP 1", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(terminal));
        final SettingsActivity settings = openSettings();
        settings.getActionBar().getTabAt(2).select();
        idle();
        final ListView list = ((ListFragment) settings.getFragmentManager().findFragmentByTag("bluetooth")).getListView();
        assertTrue(adapter.isDiscovering());

        final BluetoothDevice found = device("00:03:81:00:00:02", "iCMP 2", BluetoothDevice.BOND_NONE);
        final BluetoothDevice headset = device("11:22:33:44:55:66", "Headset", BluetoothDevice.BOND_NONE);
        // Each discovery result reaches the tab only through an ACTION_FOUND broadcast carrying
        // the device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        // Bonded devices are listed first, then found ones in arrival order. An address that
        // IngenicoHelper recognises adds "card terminal"; the headset's address gets no such
        // label.
        assertEquals(List.of("iCMP 1 | 54:7F:54:00:00:01, paired, card terminal",
                "iCMP 2 | 00:03:81:00:00:02, not paired, card terminal",
                "Headset | 11:22:33:44:55:66, not paired"), rows(list));

        // Clicking an already paired card terminal only asks whether to use it. Confirming makes
        // it the active terminal and marks its row "in use".
        click(list, 0);
        yes("Use this card terminal?");
        assertEquals("54:7F:54:00:00:01", activeTerminal());
        assertEquals("iCMP 1 | 54:7F:54:00:00:01, paired, card terminal in use", rows(list).get(0));

        // Clicking an unpaired device that is not a terminal asks to pair it. setCreatedBond(true)
        // lets the pairing succeed.
        click(list, 2);
        yes("Pair this device?");
        assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
        // For an unpaired terminal, confirming its use pairs it first, so the bond state is
        // checked before the active terminal.
        click(list, 1);
        yes("Use this card terminal?");
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        // The test sends the bond-state broadcast itself; the next check expects the new address
        // only after this broadcast is handled.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        assertEquals("00:03:81:00:00:02", activeTerminal());
        assertEquals(List.of("iCMP 1 | 54:7F:54:00:00:01, paired, card terminal",
                "iCMP 2 | 00:03:81:00:00:02, paired, card terminal in use",
                "Headset | 11:22:33:44:55:66, paired"), rows(list));

        // The long-click listener is called directly with a null view. On a terminal it offers to
        // stop using it, which unpairs it and leaves the stored address empty.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        yes("Stop using this card terminal?");
        assertEquals(BluetoothDevice.BOND_NONE, found.getBondState());
        assertEquals("", activeTerminal());
        // The same long click on a plain paired device offers to unpair it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        yes("Unpair this device?");
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
    }

    @Test
    public void turningBluetoothOnListsTheBondedDevicesAndAnotherTabHearsNoBluetoothEvents() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is off when the tab opens, so the bonded terminal is expected in the list only
        // once STATE_ON arrives.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(Set.of(device("54:7F:54:00:00:01", "iCMP 1", BluetoothDevice.BOND_BONDED)));
        final SettingsActivity settings = openSettings();
        settings.getActionBar().getTabAt(2).select();
        idle();
        final ListView list = ((ListFragment) settings.getFragmentManager().findFragmentByTag("bluetooth")).getListView();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        // Turning Bluetooth on lists the bonded devices; no ACTION_FOUND is sent, so the terminal
        // is the only row.
        assertEquals(List.of("iCMP 1 | 54:7F:54:00:00:01, paired, card terminal"), rows(list));

        // With another tab selected, a STATE_OFF broadcast follows. No assertion comes after it:
        // the test passes if handling it raises nothing.
        settings.getActionBar().getTabAt(0).select();
        idle();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
    }

    @Test
    public void discoverAsksToTurnBluetoothOnOrStartsDiscovery() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        final SettingsActivity settings = openSettings();
        shadowOf(settings).clickMenuItem(R.id.action_discover);
        // With Bluetooth off, the discover item asks the system to turn it on through
        // ACTION_REQUEST_ENABLE and does not start discovery.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        shadowOf(settings).clickMenuItem(R.id.action_discover);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void distancesAreKilometresUnlessMilesAreChosen() {
        // Kilometres are the default. Whole values drop their decimals; others keep two places
        // with grouping, so 1234.567 gives "1,234.57 km".
        assertEquals("10 km", DistanceFormatter.format(app, 10.0));
        assertEquals("1,234.57 km", DistanceFormatter.format(app, 1234.567));
        prefs().edit().putString("preferences_distance", "mile").commit();
        assertEquals("6.21 miles", DistanceFormatter.format(app, 10.0));
        // 1.61 km is 1.0004 miles, which rounds to 1 and takes the singular "mile"; 0.0 takes the
        // plural "miles".
        assertEquals("1 mile", DistanceFormatter.format(app, 1.61));
        assertEquals("0 miles", DistanceFormatter.format(app, 0.0));
        // A unit the formatter does not know falls back to kilometres.
        prefs().edit().putString("preferences_distance", "yard").commit();
        assertEquals("1.5 km", DistanceFormatter.format(app, 1.5));
    }

    @Test
    public void ingenicoTerminalsAreKnownByTheirAddressPrefix() {
        for (String address : List.of("00:03:81:12:34:56", "54:7F:54:00:00:01", "00:7F:54:AB:CD:EF")) {
            // All three prefixes are accepted: 00:03:81, 54:7F:54 and 00:7F:54.
            assertTrue(address, IngenicoHelper.isIngenicoDevice(ShadowBluetoothDevice.newInstance(address)));
        }
        // Addresses one digit away from a prefix are rejected. So is 00:03:81 when it does not
        // open the address, which shows the match is on the start only.
        for (String address : List.of("00:03:82:12:34:56", "54:7F:55:00:00:01", "11:00:03:81:00:00")) {
            assertFalse(address, IngenicoHelper.isIngenicoDevice(ShadowBluetoothDevice.newInstance(address)));
        }
    }
}
