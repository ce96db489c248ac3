/*
 * Shows settings as three action-bar tabs, for sounds, preferences and Bluetooth, each backed by a
 * fragment through FragmentsTabListener, and keeps the screen on while open. onCreate builds the
 * tabs once and then asks the action bar, through a hidden method, to keep them out of the bar
 * itself. A menu action and reselection of the Bluetooth tab both ask the user to turn Bluetooth
 * on when it is off; the menu action starts discovery when it is on, and the found devices reach
 * BluetoothFragment as broadcasts. The discover action is dropped from the menu on hardware
 * without Bluetooth.
 */
package com.pelbetix.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelbetix.R;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.android.FragmentsTabListener;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingsActivity extends Activity {
    static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Ensures the three tabs are added only once per activity instance.
     */
    private boolean isActionBarInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActionBar();
        forceTabs();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void forceTabs() {
        try {
            ActionBar actionBar = getActionBar();
            assert actionBar != null;
            // getDeclaredMethod only searches the action bar's own run-time class, so another
            // class or a missing method ends in the silent catch and the default tab layout is
            // kept.
            Method setHasEmbeddedTabsMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            // Passing false asks for the tabs in their own row under the action bar rather than
            // embedded in it.
            setHasEmbeddedTabsMethod.invoke(actionBar, false);
        } catch (IllegalAccessException
                | NoSuchMethodException
                | InvocationTargetException e) {
            // silent
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen, not only on first creation.
        ActivityHelper.clearLastActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_actions, menu);
        // Without a default adapter the discover item is removed, so its branch in
        // onOptionsItemSelected can only be chosen on hardware that has one.
        Optional<BluetoothAdapter> bluetoothAdapter = Optional.ofNullable(BluetoothAdapter.getDefaultAdapter());
        if (!bluetoothAdapter.isPresent()) {
            menu.removeItem(R.id.action_discover);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled for the home and discover cases; any other id returns
        // whatever the superclass returns.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_discover: {
                Optional<BluetoothAdapter> bluetoothAdapter = Optional.ofNullable(BluetoothAdapter.getDefaultAdapter());
                bluetoothAdapter.ifPresent(new Consumer<BluetoothAdapter>() {
                    @Override
                    public void accept(BluetoothAdapter bluetoothAdapter) {
                        // When Bluetooth is off only the enable request is sent; discovery is then
                        // started by BluetoothFragment's STATE_ON handling if its view is showing.
                        if (!bluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(enableBtIntent);
                        } else {
                            bluetoothAdapter.startDiscovery();
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    private void initializeActionBar() {
        if (!isActionBarInitialized) {
            isActionBarInitialized = true;
            final ActionBar actionBar = getActionBar();
            assert actionBar != null;
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);

            // The sounds tab is added with selected set to true, so it opens first; the other tabs
            // follow in this order.
            actionBar.addTab(createSoundsTab(actionBar), true);
            actionBar.addTab(createPreferencesTab(actionBar));
            actionBar.addTab(createBluetoothTab(actionBar));
        }
    }

    /**
     * Of this listener's callbacks only reselection does anything; the others are left empty.
     */
    private ActionBar.Tab createBluetoothTab(ActionBar actionBar) {
        return actionBar.newTab()
                .setIcon(R.drawable.settings_bluetooth)
                .setTabListener(new FragmentsTabListener<>(this, "bluetooth", BluetoothFragment.class,
                    new FragmentsTabListener.OnFragmentTabChangeListener() {
                        @Override
                        public <T extends Fragment> void onFragmentTabCreated(T newFragment) {
                        }

                        @Override
                        public <T extends Fragment> void onFragmentTabAttached(T fragment) {
                        }

                        @Override
                        public <T extends Fragment> void onFragmentTabDetached(T fragment) {
                        }

                        @Override
                        public <T extends Fragment> void onFragmentTabSelected(T fragment) {
                        }

                        @Override
                        public <T extends Fragment> void onFragmentTabUnselected(T fragment) {
                        }

                        // Tapping the already-selected Bluetooth tab asks to enable Bluetooth when
                        // it is off and does nothing when it is on.
                        @Override
                        public <T extends Fragment> void onFragmentTabReselected(T fragment) {
                            Optional<BluetoothAdapter> bluetoothAdapter = Optional.ofNullable(BluetoothAdapter.getDefaultAdapter());
                            bluetoothAdapter.ifPresent(new Consumer<BluetoothAdapter>() {
                                @Override
                                public void accept(BluetoothAdapter bluetoothAdapter) {
                                    if (!bluetoothAdapter.isEnabled()) {
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivity(enableBtIntent);
                                    }
                                }
                            });
                        }
                    }));
    }

    private ActionBar.Tab createSoundsTab(ActionBar actionBar) {
        return actionBar.newTab()
            .setIcon(R.drawable.settings_sounds)
            .setTabListener(new FragmentsTabListener<>(
                this,
                "sounds",
                SoundsFragment.class));
    }

    private ActionBar.Tab createPreferencesTab(ActionBar actionBar) {
        return actionBar.newTab()
            .setIcon(R.drawable.settings_tab)
            .setTabListener(new FragmentsTabListener<>(
                this,
                "preferences",
                PreferencesFragment.class));
    }
}
