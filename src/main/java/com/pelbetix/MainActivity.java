/*
 * Gates the home screen on a stored token and builds it only when one exists. If a token exists at
 * create time, it builds four tabs over one ViewPager, wires location fixes to the shared
 * LocationTracker and restores the last activity. Each resume re-checks the token: with none it
 * opens SignActivity; if one appeared after create it recreates, so the tabs get built. A sign-out
 * listener, registered from onStart to onStop, recreates the activity. Between resume and pause a
 * background service listener is registered to receive offers, including one passed in the intent
 * extra "offer".
 */
package com.pelbetix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.pelbetix.action_bar.SharedActionBarHelper;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.LocationTracker;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.android.DefaultOnPageChangeListener;
import com.pelbetix.lib.android.FragmentPagerAdapter;
import com.pelbetix.lib.android.FragmentsTabListener;
import com.pelbetix.lib.android.PagedFragmentsTabListener;
import com.pelbetix.messages.MessagesFragment;
import com.pelbetix.offers.NewOffer;
import com.pelbetix.orders.OrdersFragment;
import com.pelbetix.pre_orders.PreOrdersFragment;
import com.pelbetix.sectors.SectorsFragment;
import com.pelbetix.services.BackgroundServiceListenerImpl;
import com.pelbetix.services.LocationProvider;
import com.pelbetix.services.LocationProviderImpl;
import com.pelbetix.sign.SignActivity;
import com.pelbetix.sign.SignOutHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the orders, sectors, pre-orders and messages tabs. Without a token the sign-in
 * form is shown instead.
 */
public class MainActivity extends Activity implements SignOutHelper.OnSignedOutListener {

    /**
     * One listener per tab, in tab order; the pager adapter takes its count and pages from this
     * list, so page i matches the i-th tab.
     */
    private final List<PagedFragmentsTabListener<?>> tabListeners = new ArrayList<>();
    /**
     * Created lazily on the first full resume and kept, so onPause unregisters the same instance
     * that onResume registered.
     */
    private BackgroundServiceListenerImpl backgroundServiceListener = null;
    /**
     * True only between a register in onResume and the unregister in onPause; an early return from
     * onResume leaves it false, so onPause skips the unregister.
     */
    private boolean listening = false;
    /**
     * Whether the tabs were built, which they are only when a token was stored on create.
     */
    private boolean signedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Captured once; onResume compares it with the current token to spot a sign-in that
        // happened after create.
        signedIn = isSignedIn();
        if (signedIn) {
            initializeActionBar();

            final LocationProvider locationProvider = LocationProviderImpl.getSharedInstance(this);
            locationProvider.registerOnLocationChangedListener(LocationTracker.getSharedInstance());
            locationProvider.startListeningForLocationChanges();

            ActivityHelper.restoreLastActivity(this);
        }
    }

    private boolean isSignedIn() {
        // A stored "token" in the "api" preferences is the only sign-in test; a missing key yields
        // the null default.
        return ApiHelper.apiPreferences(this).getString("token", null) != null;
    }

    private void initializeActionBar() {
        final ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // createTab fills tabListeners, so the tabs must exist before the adapter reads the list;
        // this array order gives pages orders 0, sectors 1, pre_orders 2, messages 3.
        final ActionBar.Tab[] tabs = {
                createTab(actionBar, pager, "orders", OrdersFragment.class, R.string.main_tab_orders),
                createTab(actionBar, pager, "sectors", SectorsFragment.class, R.string.main_tab_sectors),
                createTab(actionBar, pager, "pre_orders", PreOrdersFragment.class, R.string.main_tab_pre_orders),
                createTab(actionBar, pager, "messages", MessagesFragment.class, R.string.main_tab_messages)
        };

        pager.setAdapter(new FragmentPagerAdapter(this) {
            @Override
            public int getCount() {
                return tabListeners.size();
            }

            @Override
            public PagedFragmentsTabListener<?> getFragmentTabListenerForPosition(final int position) {
                return tabListeners.get(position);
            }
        });
        // A swipe to page n selects tab n.
        pager.setOnPageChangeListener(new DefaultOnPageChangeListener(actionBar));

        // Tabs are added only after the adapter is set, because adding the first tab selects it
        // and so calls its listener at once.
        for (ActionBar.Tab tab : tabs) {
            actionBar.addTab(tab);
        }
    }

    private <T extends Fragment> ActionBar.Tab createTab(final ActionBar actionBar, final ViewPager pager,
                                                         final String tag, final Class<T> fragmentClass,
                                                         final int title) {
        final PagedFragmentsTabListener<T> listener = new PagedFragmentsTabListener<>(this, pager, tag,
                fragmentClass, new FragmentsTabListener.DefaultOnFragmentTabChangeListener() {});
        // Side effect the adapter depends on.
        tabListeners.add(listener);
        return actionBar.newTab().setText(title).setTabListener(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a started activity reacts to sign-out.
        SignOutHelper.registerListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The return skips registering, so listening stays false.
        if (!isSignedIn()) {
            startActivity(new Intent(this, SignActivity.class));
            return;
        }
        // Signed in since create, for example through SignActivity: recreate so onCreate builds
        // the tabs.
        if (!signedIn) {
            recreate();
            return;
        }
        invalidateOptionsMenu();
        getBackgroundServiceListener().register();
        listening = true;

        // The extra is removed before handling, so a later resume of the same intent does not show
        // the offer again.
        final NewOffer offer = getIntent().getParcelableExtra("offer");
        if (offer != null) {
            getIntent().removeExtra("offer");
            getBackgroundServiceListener().onServiceReceivedNewOffer(offer);
        }
    }

    @Override
    protected void onPause() {
        if (listening) {
            // Non-null here, because listening is set only after getBackgroundServiceListener()
            // has created it.
            backgroundServiceListener.unregister();
            listening = false;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        SignOutHelper.unregisterListener(this);
        super.onStop();
    }

    private BackgroundServiceListenerImpl getBackgroundServiceListener() {
        if (backgroundServiceListener == null) {
            backgroundServiceListener = new BackgroundServiceListenerImpl(this);
        }
        return backgroundServiceListener;
    }

    @Override
    public void onSignedOut() {
        // After recreate, onCreate finds no token and builds nothing; onResume then opens
        // SignActivity.
        recreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu while the tabs are not built.
        if (!signedIn) {
            return false;
        }
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        SharedActionBarHelper.updateMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedActionBarHelper.handleMenuItem(this, item);
        return super.onOptionsItemSelected(item);
    }
}
