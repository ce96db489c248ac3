/*
 * Shows one taxi order across five action-bar tabs backed by a ViewPager: overview, route, route
 * details, messages and fixed tariffs. Three cursor loaders read the order, its routes and its
 * messages from the local database, and onLoadFinished caches each result in an Optional field and
 * pushes it into whichever fragment already exists. Each tab listener's attach callback replays
 * the cached data, so a fragment gets the same data whether it appears before or after its loader
 * finishes. The activity also cancels the order through the API, offers turn-by-turn navigation to
 * a route's destination, and closes itself when the order disappears, the background service
 * removes it, or the user signs out.
 */
package com.pelbetix.orders;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.Constants;
import com.pelbetix.PelbetixApplication;
import com.pelbetix.R;
import com.pelbetix.action_bar.SharedActionBarHelper;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.OrderStatusTracker;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.MessagesHelper;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.database.Schema;
import com.pelbetix.database.proxies.OrderProxy;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.android.DefaultOnPageChangeListener;
import com.pelbetix.lib.android.FragmentPagerAdapter;
import com.pelbetix.lib.android.FragmentsTabListener;
import com.pelbetix.lib.android.LocalCursorLoader;
import com.pelbetix.lib.android.PagedFragmentsTabListener;
import com.pelbetix.lib.android.ToastHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.ClientGetter;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.services.APICommand;
import com.pelbetix.services.BackgroundServiceListener;
import com.pelbetix.services.BackgroundServiceListenerImpl;
import com.pelbetix.sign.SignOutHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the loader callbacks for the three local queries, supplies a lazily built JSON-RPC
 * client through ClientGetter, and finishes itself on sign-out through OnSignedOutListener.
 */
public class OrderDetailsActivity
        extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
        ClientGetter, SignOutHelper.OnSignedOutListener {

    private static final String TAG = OrderDetailsActivity.class.getSimpleName();

    /**
     * Columns read from the orders table by loader 1. extractOrderProjection looks each column up
     * by name, so every column it reads has to stay listed here or getColumnIndex returns -1.
     */
    private static final String[] ORDER_PROJECTION = {
            "order_code",
            "customer_name",
            "customer_id",
            "address_from",
            "tariff_name",
            "tariff_price",
            "currency_code",
            "route_precalculated_distance",
            "route_precalculated_price",
            "payment_type_id",
            "contact_person_fullname",
            "contact_person_phone",
            "allowed_payment_types",
            "start_sector_code",
            "start_sector_name",
            "time_seconds",
            "pickup_at",
            "created_at"
    };

    /**
     * Columns read from the routes table by loader 3. routesAreCorrect uses _id, route_id and
     * state, and extractRouteProjection and extractPassengersProjections use the rest, including
     * the three passenger columns that are split on " ; ".
     */
    private static final String[] ROUTE_PROJECTION = {
            "_id",
            "route_id",
            "address_from",
            "address_from_ext",
            "address_to",
            "address_to_ext",
            "passengers",
            "passenger_phones",
            "state",
            "from_latitude",
            "from_longitude",
            "to_latitude",
            "to_longitude",
            "note_from",
            "note",
            "important_passengers"
    };

    /**
     * Columns read from the messages table by loader 2. The cursor is handed to MessagesFragment
     * as it is, so these are the columns that fragment can read.
     */
    private static final String[] MESSAGES_PROJECTION = {
            "_id",
            "text",
            "created_at",
            "sender_fullname",
            "direction"
    };

    /**
     * Created on the main thread in the field initializer, so the delayed dismissals that
     * hideProgressDialog posts run on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Set once the order row has been seen. A later empty result then counts as the order
     * vanishing, not as an order that never existed, and the not-found toast and message deletion
     * are skipped.
     */
    private boolean orderExisted = false;
    /**
     * Local row id of the order from the intent; 0 when the extra is missing, in which case loader
     * 1 queries by orderId instead.
     */
    private Long orderRecordId = null;
    /**
     * Server-side order id from the intent, forced non-negative in onCreate; used in every
     * order_id query, the API calls and tracker lookups.
     */
    private Long orderId = null;

    /**
     * Copied from the loaded order row and passed to RouteFragment.setPaymentData together with
     * the tariff price and currency.
     */
    private Short paymentTypeId = null;
    private Long allowedPaymentTypes = null;

    /**
     * Last data each loader produced. Empty means not loaded yet or reset, and the tab attach
     * callbacks check these before pushing anything to a fragment.
     */
    private Optional<OrderProjection> orderProjection = Optional.empty();
    private Optional<List<RouteProjection>> routesProjections = Optional.empty();
    private Optional<Cursor> messagesCursor = Optional.empty();

    /**
     * Created on first use by getOrderProxy, so the route fragment and the status tracker share
     * one proxy for this order.
     */
    private OrderProxy orderProxy = null;

    /**
     * Shared database helper taken in onCreate and closed in onDestroy.
     */
    private DatabaseHelper dbHelper = null;

    /**
     * Built when the route tab's fragment is created, or when that tab is attached and none exists
     * yet. While it is empty, onCreateOptionsMenu builds the menu without tracker state.
     */
    private Optional<OrderStatusTracker> statusTracker = Optional.empty();
    private BackgroundServiceListener backgroundServiceListener = null;
    private Client client = null;

    /**
     * Title text for the action bar and the cancel dialog; replaced in the title by the loaded
     * order code once loader 1 finishes.
     */
    private String orderCode = "";

    /**
     * Fragments for each tab, filled in by the tab listeners' onFragmentTabCreated callbacks.
     * Until then the loader callbacks only cache their data.
     */
    private Optional<OverviewFragment> overviewFragment = Optional.empty();
    private Optional<RouteFragment> routeFragment = Optional.empty();
    private Optional<RouteDetailsFragment> routeDetailsFragment = Optional.empty();
    private Optional<MessagesFragment> messagesFragment = Optional.empty();
    private Optional<TariffsFragment> tariffsFragment = Optional.empty();

    /**
     * Present except while recreateOverviewTab swaps the tab. OrderDetailsAdapter uses its
     * presence to decide whether pager positions start at the overview tab.
     */
    private Optional<ActionBar.Tab> overviewTab = Optional.empty();
    /**
     * Result of the fixed-tariffs API call for the order's customer. The route and tariffs tabs
     * receive it only once it is present.
     */
    private Optional<JSONObjectReader> fixedTariffs = Optional.empty();
    /**
     * Set when the fixed-tariffs request fails. The tariffs tab then shows its no-tariffs state
     * when attached and no result is cached.
     */
    private boolean fixedTariffsNoTariffs = false;

    private ProgressDialog progressDialog = null;
    /**
     * Time in milliseconds when the cancel progress dialog was shown; 0 means no dialog is being
     * timed, so hideProgressDialog dismisses at once.
     */
    private long progressDialogDisplayedAt = 0L;


    /**
     * One listener per tab. OrderDetailsAdapter maps pager positions back to these, so
     * recreateOverviewTab has to replace overviewTabListener whenever it rebuilds the overview
     * tab.
     */
    private PagedFragmentsTabListener<OverviewFragment> overviewTabListener = null;
    private PagedFragmentsTabListener<RouteFragment> routeTabListener = null;
    private PagedFragmentsTabListener<RouteDetailsFragment> routeDetailsTabListener = null;
    private PagedFragmentsTabListener<MessagesFragment> messagesTabListener = null;
    private PagedFragmentsTabListener<TariffsFragment> tariffsTabListener = null;

    private OrderDetailsAdapter pagerAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        // getLongExtra falls back to 0 when the extra is missing, and 0 later makes loader 1 query
        // by order_id instead of _id.
        orderRecordId = getIntent().getLongExtra("orderRecordId", 0);
        // Negative ids are made positive, so an extra of -42 and one of 42 both show order 42.
        orderId = Math.abs(getIntent().getLongExtra("orderId", 0));
        orderCode = getIntent().getStringExtra("orderCode");
        // Without an orderCode extra the title shows the id in brackets, e.g. order 42 becomes
        // "(#42)".
        if (orderCode == null) {
            orderCode = String.format("(#%d)", orderId);
        }
        dbHelper = DatabaseHelper.getSharedInstance(this);

        // Builds the tabs and the pager before forceTabs and before any tab is selected by index
        // below.
        initializeActionBar();

        forceTabs();

        final String jumpTo = getIntent().getStringExtra("jumpTo");
        // Tabs were added as overview, route, route details, messages, tariffs, so index 3 is the
        // messages tab.
        if (jumpTo != null && jumpTo.equals("messages")) {
            final ActionBar actionBar = getActionBar();
            assert actionBar != null;
            actionBar.selectTab(actionBar.getTabAt(3));
        }

        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize loaders: order, routes, messages
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(3, null, this);
        getLoaderManager().initLoader(2, null, this);

        // Google Analytics
        final PelbetixApplication application = (PelbetixApplication)getApplication();
        // Reports a screen view named after this class's fully qualified name to the app's
        // analytics tracker.
        final Tracker tracker = application.tracker(PelbetixApplication.TrackerName.AppTracker);
        tracker.setScreenName(OrderDetailsActivity.class.getName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sets up the action bar in tab navigation mode, creates the five tabs with their pager-aware
     * listeners, and connects the pager adapter so that swiping the pager and selecting a tab keep
     * the same position.
     */
    private void initializeActionBar() {
        final ActionBar actionBar = getActionBar();
        assert actionBar != null;

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.order_details_title, orderCode));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        final ViewPager pager = (ViewPager)findViewById(R.id.pager);

        // The overview tab is kept in a field so recreateOverviewTab can later remove it and add a
        // fresh one at the same position.
        final ActionBar.Tab overviewTab = createOverviewTab(actionBar, pager);
        this.overviewTab = Optional.of(overviewTab);

        final ActionBar.Tab routeTab = createRouteTab(actionBar, pager);
        final ActionBar.Tab routeDetailsTab = createRouteDetailsTab(actionBar, pager);
        final ActionBar.Tab messagesTab = createMessagesTab(actionBar, pager);
        final ActionBar.Tab tariffsTab = createTariffsTab(actionBar, pager);

        // The adapter is set on the pager before any tab is added, because adding the first tab
        // with setSelected true can already ask the pager for a fragment.
        pagerAdapter = new OrderDetailsAdapter();
        pager.setAdapter(pagerAdapter);
        // Swiping the pager selects the matching action-bar tab through this listener.
        pager.setOnPageChangeListener(new DefaultOnPageChangeListener(actionBar));

        // Addition order fixes tab indices 0 to 4; the "messages" jump in onCreate and
        // action_start depend on these indices.
        actionBar.addTab(overviewTab, true);
        actionBar.addTab(routeTab);
        actionBar.addTab(routeDetailsTab);
        actionBar.addTab(messagesTab);
        actionBar.addTab(tariffsTab);
    }

    /**
     * Builds the overview tab. Its listener records the fragment when it is created and, each time
     * it is attached, pushes the cached order and route projections that are present, so a
     * fragment created after the loaders finished still gets their data.
     */
    private ActionBar.Tab createOverviewTab(final ActionBar actionBar, final ViewPager pager) {
        overviewTabListener = new PagedFragmentsTabListener<OverviewFragment>(
                this,
                pager,
                "overview",
                OverviewFragment.class,
                new FragmentsTabListener.DefaultOnFragmentTabChangeListener() {
                    @Override
                    public <T extends Fragment> void onFragmentTabCreated(T newFragment) {
                        // Reassigned on every creation, including after recreateOverviewTab builds
                        // a new listener, so the field always points at the latest overview
                        // fragment.
                        overviewFragment = Optional.of((OverviewFragment) newFragment);
                    }

                    @Override
                    public <T extends Fragment> void onFragmentTabAttached(T fragment) {
                        orderProjection.ifPresent(new Consumer<OrderProjection>() {
                            @Override
                            public void accept(final OrderProjection order) {
                                if (overviewFragment.isPresent())
                                    overviewFragment.get().setOrderProjection(order);
                            }
                        });

                        routesProjections.ifPresent(new Consumer<List<RouteProjection>>() {
                            @Override
                            public void accept(final List<RouteProjection> projections) {
                                if (overviewFragment.isPresent())
                                    overviewFragment.get().setRoutesProjections(projections);
                            }
                        });
                    }
                }
        );

        return actionBar.newTab()
                .setIcon(R.drawable.home_grid_overview)
                .setTabListener(overviewTabListener);
    }

    /**
     * Builds the route tab. The fragment gets orderId and orderRecordId as arguments, and the
     * status tracker is tied to this fragment when it is created; the attach callback sends
     * payment, routes and tariffs only once both the order and the routes are loaded.
     */
    private ActionBar.Tab createRouteTab(final ActionBar actionBar, final ViewPager pager) {
        final Bundle args = new Bundle();
        args.putLong("orderId", orderId);
        args.putLong("orderRecordId", orderRecordId);

        routeTabListener = new PagedFragmentsTabListener<RouteFragment>(
                this,
                pager,
                "route",
                RouteFragment.class,
                new FragmentsTabListener.DefaultOnFragmentTabChangeListener() {
                    @Override
                    public <T extends Fragment> void onFragmentTabCreated(final T newFragment) {
                        routeFragment = Optional.of((RouteFragment)newFragment);

                        // A tracker bound to this fragment and the shared order proxy; elsewhere
                        // trackers are looked up by order id alone and closed when the order ends.
                        statusTracker = Optional.of(OrderStatusTracker.getForOrder(
                                OrderDetailsActivity.this,
                                getOrderProxy(),
                                routeFragment.get()
                        ));
                        routeFragment.get().setOrder(getOrderProxy(), statusTracker.get());

                        // Update menu items
                        invalidateOptionsMenu();
                    }

                    @Override
                    public <T extends Fragment> void onFragmentTabAttached(final T fragment) {
                        // Payment data needs the order's tariff price and currency, and the routes
                        // need their own loader, so nothing is pushed until both caches are
                        // present.
                        if (orderProjection.isPresent()) {
                            routesProjections.ifPresent(new Consumer<List<RouteProjection>>() {
                                @Override
                                public void accept(final List<RouteProjection> projections) {
                                    final double tariffPrice = orderProjection.get().tariffPrice;
                                    final String currency = orderProjection.get().currencyCode;

                                    if (routeFragment.isPresent()) {
                                        // The tracker is created here as well in case the fragment
                                        // is attached before any tracker exists.
                                        if (!statusTracker.isPresent()) {
                                            statusTracker = Optional.of(OrderStatusTracker.getForOrder(
                                                    OrderDetailsActivity.this,
                                                    getOrderProxy(),
                                                    routeFragment.get()
                                            ));
                                        }
                                        routeFragment.get().setOrder(getOrderProxy(), statusTracker.get());
                                        routeFragment.get().setRoutesProjections(projections);
                                        routeFragment.get().setPaymentData(
                                                paymentTypeId,
                                                allowedPaymentTypes,
                                                tariffPrice,
                                                currency
                                        );
                                        if (fixedTariffs.isPresent()) {
                                            routeFragment.get().setFixedTariffs(fixedTariffs.get());
                                        }
                                    }
                                }
                            });
                        }
                    }
                },
                args
        );

        return actionBar.newTab()
                .setIcon(R.drawable.order_details_route)
                .setTabListener(routeTabListener);
    }

    /**
     * Lazily creates one proxy for orderId and hands the same instance to every caller.
     */
    private OrderProxy getOrderProxy() {
        if (orderProxy == null) {
            orderProxy = new OrderProxy(orderId);
        }
        return orderProxy;
    }

    /**
     * Builds the route-details tab. Its fragment only needs the route projections, replayed from
     * the cache on every attach.
     */
    private ActionBar.Tab createRouteDetailsTab(final ActionBar actionBar, final ViewPager pager) {
        routeDetailsTabListener = new PagedFragmentsTabListener<RouteDetailsFragment>(
                this,
                pager,
                "route-details",
                RouteDetailsFragment.class,
                new FragmentsTabListener.DefaultOnFragmentTabChangeListener() {
                    @Override
                    public <T extends Fragment> void onFragmentTabCreated(T newFragment) {
                        routeDetailsFragment = Optional.of((RouteDetailsFragment)newFragment);
                    }

                    @Override
                    public <T extends Fragment> void onFragmentTabAttached(T fragment) {
                        routesProjections.ifPresent(new Consumer<List<RouteProjection>>() {
                            @Override
                            public void accept(final List<RouteProjection> projections) {
                                if (routeDetailsFragment.isPresent()) {
                                    routeDetailsFragment.get().setRoutesProjections(projections);
                                }
                            }
                        });
                    }
                }
        );

        return actionBar.newTab()
                .setIcon(R.drawable.order_details_routes_details)
                .setTabListener(routeDetailsTabListener);
    }

    /**
     * Builds the messages tab with orderId as the fragment argument. On attach the cached messages
     * cursor, if loaded, is handed to the fragment.
     */
    private ActionBar.Tab createMessagesTab(final ActionBar actionBar, final ViewPager pager) {
        final Bundle args = new Bundle(1);
        args.putLong("orderId", orderId);

        messagesTabListener = new PagedFragmentsTabListener<MessagesFragment>(
                this,
                pager,
                "messages",
                MessagesFragment.class,
                new FragmentsTabListener.DefaultOnFragmentTabChangeListener() {
                    @Override
                    public <T extends Fragment> void onFragmentTabCreated(T newFragment) {
                        messagesFragment = Optional.of((MessagesFragment)newFragment);
                    }

                    @Override
                    public <T extends Fragment> void onFragmentTabAttached(T fragment) {
                        messagesCursor.ifPresent(new Consumer<Cursor>() {
                            @Override
                            public void accept(final Cursor cursor) {
                                // The cursor is the loader's own, so it stays managed by the
                                // loader and is replaced through setMessagesCursor when loader 2
                                // reloads or resets.
                                messagesFragment.get().setMessagesCursor(cursor);
                            }
                        });
                    }
                },
                args
        );

        return actionBar.newTab()
                .setIcon(R.drawable.home_grid_messages)
                .setTabListener(messagesTabListener);
    }

    /**
     * Builds the tariffs tab. On attach it shows the fixed tariffs when both they and the order
     * are loaded, shows the no-tariffs state after a failed request, and otherwise leaves the
     * fragment as it is until ensureFixedTariffsAreLoaded reports.
     */
    private ActionBar.Tab createTariffsTab(final ActionBar actionBar, final ViewPager pager) {
        tariffsTabListener = new PagedFragmentsTabListener<TariffsFragment>(
                this,
                pager,
                "tariffs",
                TariffsFragment.class,
                new FragmentsTabListener.DefaultOnFragmentTabChangeListener() {
                    @Override
                    public <T extends Fragment> void onFragmentTabCreated(T newFragment) {
                        tariffsFragment = Optional.of((TariffsFragment)newFragment);
                    }

                    @Override
                    public <T extends Fragment> void onFragmentTabAttached(T fragment) {
                        if (orderProjection.isPresent() && fixedTariffs.isPresent()) {
                            tariffsFragment.get().setData(
                                    fixedTariffs.get(),
                                    orderProjection.get()
                            );
                        } else if (fixedTariffsNoTariffs) {
                            tariffsFragment.get().setNoTariffs();
                        }
                    }
                }
        );

        return actionBar.newTab()
                .setIcon(R.drawable.order_details_fixed_tariffs)
                .setTabListener(tariffsTabListener);
    }

    //region Force Tabs
    private void forceTabs() {
        // Looks up setHasEmbeddedTabs on the action bar's runtime class by reflection and calls it
        // with false. If the method is missing or not accessible, the exception is swallowed and
        // the action bar keeps its default tab layout.
        try {
            final ActionBar actionBar = getActionBar();
            assert actionBar != null;
            final Method setHasEmbeddedTabsMethod =
                    actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(actionBar, false);
        } catch (final IllegalAccessException |
                NoSuchMethodException |
                InvocationTargetException ignored) {
        }
    }
    //endregion

    //region Activity lifecycle

    @Override
    protected void onStart() {
        // The sign-out listener is registered here and removed in onStop, so sign-out only
        // finishes this activity while it is started.
        super.onStart();

        // Clears the saved last activity, which the navigate action may have set to this order
        // before leaving for a navigation app.
        ActivityHelper.clearLastActivity(this);
        SignOutHelper.registerListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the overview fragment
        // is rebuilt each time the activity comes back to the front.
        recreateOverviewTab();
        invalidateOptionsMenu();

        // The background service listener is created once and registered only between onResume and
        // onPause.
        getBackgroundServiceListener().register();
    }

    @Override
    public void onPause() {
        getBackgroundServiceListener().unregister();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SignOutHelper.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the shared helper obtained in onCreate and clears the field so onDestroy does not
        // close it twice.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the overview tab for the new configuration and reapplies the tab layout through
        // forceTabs.
        recreateOverviewTab();
        forceTabs();
    }
    //endregion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Uses the tracker-aware menu update once the route fragment has created a status tracker;
        // before that the menu is built without order state.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        if (statusTracker.isPresent()) {
            SharedActionBarHelper.updateMenu(this, menu, statusTracker.get());
        } else {
            SharedActionBarHelper.updateMenu(this, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Apart from Up navigation, which returns at once, every case runs its action and then falls
     * through to super.onOptionsItemSelected, whose result is returned, so fragments still get to
     * handle the same item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns before the super call, so fragments never see the home
                // item.
                NavUtils.navigateUpFromSameTask(this);
                return handled;

            case R.id.action_preferred_choice:
            case R.id.action_new_message:
            case R.id.action_settings:
            case R.id.action_bug_report:
            case R.id.action_sign_out:
                // These items are shared with other screens and handled by SharedActionBarHelper;
                // the break still reaches the super call at the end.
                SharedActionBarHelper.handleMenuItem(this, item);
                break;

            // Cancelling takes two dialogs: a yes/no confirmation, then a form whose cancel_reason
            // field supplies the reason sent to the API with the role "driver".
            case R.id.action_cancel: {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.order_details_confirm_cancel_title)
                        .setMessage(R.string.order_details_confirm_cancel_message)
                        .setPositiveButton(
                                R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which
                                    ) {
                                        // Inflated without a parent because it becomes the custom
                                        // view of the second dialog, where the reason field is
                                        // read when the user confirms.
                                        final View cancelOrderView = getLayoutInflater()
                                                .inflate(R.layout.order_cancel, null);

                                        new AlertDialog.Builder(OrderDetailsActivity.this)
                                                .setTitle(getString(
                                                        R.string.order_details_cancel_order_title,
                                                        orderCode
                                                ))
                                                .setView(cancelOrderView)
                                                .setPositiveButton(
                                                        R.string.order_details_cancel_order_do_cancel,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    final DialogInterface dialog,
                                                                    final int which
                                                            ) {
                                                                // The progress dialog cannot be cancelled and stays
                                                                // up until one of the API callbacks below calls
                                                                // hideProgressDialog.
                                                                showProgressDialog();

                                                                final TextView reasonView =
                                                                        (TextView)cancelOrderView
                                                                                .findViewById(R.id.cancel_reason);

                                                                // The API token comes from the API preferences, with
                                                                // "none" used when no token is stored.
                                                                final String token = ApiHelper
                                                                        .apiPreferences(OrderDetailsActivity.this)
                                                                        .getString("token", "none");

                                                                new APICommand(API.Order.cancelOrder(
                                                                        token,
                                                                        orderId,
                                                                        "driver",
                                                                        reasonView.getText().toString()
                                                                ))
                                                                        .executeAsync(
                                                                                OrderDetailsActivity.this,
                                                                                new APICommand.Callback() {
                                                                                    // On success the local order row is deleted and the
                                                                                    // stored driving state cleared on a pool thread;
                                                                                    // onPostExecute then returns to the UI thread to
                                                                                    // hide the dialog, close this order's tracker and
                                                                                    // finish.
                                                                                    @Override
                                                                                    public void onCommandExecuted(
                                                                                            final JSONObjectReader result
                                                                                    ) {
                                                                                        new AsyncTask<Void, Void, Void>() {
                                                                                            @Override
                                                                                            protected Void doInBackground(final Void... voids) {
                                                                                                // If an order was canceled, it also doesn't make any sense to show it
                                                                                                OrderHelper.deleteOrder(
                                                                                                        OrderDetailsActivity.this,
                                                                                                        orderId,
                                                                                                        orderRecordId
                                                                                                );

                                                                                                // If something was canceled, no need to show next activity screens
                                                                                                ApiHelper.apiPreferences(OrderDetailsActivity.this)
                                                                                                        .edit()
                                                                                                        .putBoolean("is_driving_order", false)
                                                                                                        .remove("driven_order_id")
                                                                                                        .remove("driven_order_record_id")
                                                                                                        .commit();
                                                                                                return null;
                                                                                            }

                                                                                            @Override
                                                                                            protected void onPostExecute(final Void ignored) {
                                                                                                // Hiding may be delayed up to one second by
                                                                                                // hideProgressDialog, but finish below is called
                                                                                                // right away without waiting for it.
                                                                                                hideProgressDialog();

                                                                                                // Clear now as order is canceled and there is no way to jump back
                                                                                                ActivityHelper.clearLastActivity(
                                                                                                        OrderDetailsActivity.this
                                                                                                );

                                                                                                // Close the tracker we don't need it anymore
                                                                                                OrderStatusTracker.getForOrder(orderId).ifPresent(new Consumer<OrderStatusTracker>() {
                                                                                                    @Override
                                                                                                    public void accept(final OrderStatusTracker statusTracker) {
                                                                                                        statusTracker.close();
                                                                                                    }
                                                                                                });

                                                                                                // Close this activity
                                                                                                OrderDetailsActivity.this.finish();
                                                                                            }
                                                                                        }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
                                                                                    }

                                                                                    // The failure's error result is shown as its
                                                                                    // "messages" array of toasts when present; an empty
                                                                                    // result shows the generic cancel-failed toast
                                                                                    // instead. Either way the progress dialog is hidden.
                                                                                    @Override
                                                                                    public void onCommandFailed(
                                                                                            final APICommand.Failure failure
                                                                                    ) {
                                                                                        final JSONObjectReader result = new JSONObjectReader(
                                                                                                failure.getErrorResponse().getResult()
                                                                                        );
                                                                                        if (!result.isNull()) {
                                                                                            final JSONArrayReader messages = result.readArray("messages");
                                                                                            ToastHelper.toastMessages(
                                                                                                    OrderDetailsActivity.this,
                                                                                                    messages,
                                                                                                    Toast.LENGTH_SHORT
                                                                                            );
                                                                                        } else {
                                                                                            Toast.makeText(
                                                                                                    OrderDetailsActivity.this,
                                                                                                    R.string.order_details_cancel_order_failed,
                                                                                                    Toast.LENGTH_SHORT
                                                                                            ).show();
                                                                                        }

                                                                                        hideProgressDialog();
                                                                                    }
                                                                                }
                                                                        );
                                                            }

                                                            //region Display Progress Dialog
                                                            public void showProgressDialog() {
                                                                // Dismisses a dialog left over from an earlier
                                                                // attempt before the field is overwritten, as long
                                                                // as the window still exists.
                                                                if (shouldDismissDialog(progressDialog)) {
                                                                    progressDialog.dismiss();
                                                                }

                                                                progressDialog = new ProgressDialog(OrderDetailsActivity.this);
                                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                                progressDialog.setCancelable(false);
                                                                progressDialog.setMessage(getString(
                                                                        R.string.order_details_cancel_order_cancelling
                                                                ));
                                                                progressDialog.setIndeterminate(true);

                                                                progressDialog.show();
                                                                // Recorded so hideProgressDialog can keep the dialog
                                                                // on screen for at least one second.
                                                                progressDialogDisplayedAt = new Date().getTime();
                                                            }
                                                            //endregion
                                                        }
                                                )
                                                .setNegativeButton(
                                                        R.string.order_details_cancel_order_do_not_cancel,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(final DialogInterface dialog, final int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                )
                                                .show();
                                    }
                                }
                        )
                        .setNegativeButton(
                                R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .show();
            }
            break;

            // Only routes with a non-empty destination address are offered. places and
            // placesAddresses are filled together, so the index the dialog reports picks the
            // matching route from placesAddresses.
            case R.id.action_navigate:
                if (routesProjections.isPresent() && routesProjections.get().size() > 0) {
                    final List<String> places = new ArrayList<>(routesProjections.get().size());
                    final List<RouteProjection> placesAddresses = new ArrayList<>(routesProjections.get().size());

                    for (int i = 0, count = routesProjections.get().size(); i < count; i++) {
                        final RouteProjection route = routesProjections.get().get(i);
                        if (route.addressTo != null && !route.addressTo.isEmpty()) {
                            places.add(route.addressTo);
                            placesAddresses.add(route);
                        }
                    }

                    final String[] placesArray = places.toArray(new String[places.size()]);
                    // With no usable destination nothing is shown and the item is handled
                    // silently.
                    if (!places.isEmpty()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.order_details_navigate_title)
                                .setIcon(R.drawable.ic_action_navigation_dark)
                                .setItems(
                                        placesArray,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    final DialogInterface dialog,
                                                    final int which
                                            ) {
                                                // Collects the installed navigation apps able to
                                                // handle this route's destination, at most one
                                                // Google Navigation and one Navigon entry.
                                                final List<Pair<Intent, ResolveInfo>>
                                                        navIntents =
                                                        getAvailableNavigationIntents(
                                                                placesAddresses.get(which)
                                                        );

                                                if (navIntents.size() > 0) {
                                                    // With one app the order is saved as the last
                                                    // activity and the app starts at once; with two, the
                                                    // user picks from a list labelled with each app's
                                                    // name.
                                                    if (navIntents.size() == 1) {
                                                        // Remember this order as the last activity
                                                        ActivityHelper.saveLastActivity(
                                                                OrderDetailsActivity.this,
                                                                new ActivityHelper.ActivitySaver() {
                                                                    @Override
                                                                    public void onSaveActivity(
                                                                            final SharedPreferences.Editor activityPreferencesEditor
                                                                    ) {
                                                                        activityPreferencesEditor.putLong(
                                                                                "orderId",
                                                                                orderId
                                                                        );
                                                                        activityPreferencesEditor.putLong(
                                                                                "orderRecordId",
                                                                                orderRecordId
                                                                        );
                                                                        activityPreferencesEditor.putString(
                                                                                "orderCode",
                                                                                orderCode
                                                                        );
                                                                    }
                                                                }
                                                        );

                                                        startActivity(navIntents.get(0).getLeft());
                                                    } else {
                                                        final List<CharSequence> intentLabels = new ArrayList<>(
                                                                navIntents.size()
                                                        );
                                                        for (final Pair<Intent, ResolveInfo> intent : navIntents) {
                                                            intentLabels.add(intent.getRight().loadLabel(
                                                                    getPackageManager()
                                                            ));
                                                        }
                                                        final CharSequence[] intentLabelsArray =
                                                                intentLabels.toArray(new CharSequence[intentLabels.size()]);

                                                        new AlertDialog.Builder(
                                                                OrderDetailsActivity.this
                                                        )
                                                                .setTitle(R.string.order_details_navigate_select_intent_title)
                                                                .setItems(
                                                                        intentLabelsArray,
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(
                                                                                    final DialogInterface dialog,
                                                                                    final int which
                                                                            ) {
                                                                                startActivity(navIntents.get(which).getLeft());
                                                                            }
                                                                        }
                                                                )
                                                                .show();
                                                    }
                                                } else {
                                                    // Shown when neither navigation app resolves the
                                                    // intent for the chosen destination.
                                                    Toast.makeText(
                                                            OrderDetailsActivity.this,
                                                            R.string.order_details_navigate_not_available,
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                }
                                            }
                                        }
                                )
                                .show();
                    }
                }
                break;

            // Switches to the route tab so that its fragment receives the item in the super call
            // below.
            case R.id.action_start:
                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // Switching to tab 1 (route) shows the route fragment's menu, and the fragment
                    // then takes this item and starts the route.
                    actionBar.setSelectedNavigationItem(1);
                }
                break;

            default:
                break;
        }

        // Every case that breaks out of the switch ends here, so the super call's result is what
        // the menu system receives.
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Asks for the Google intent first, so when both apps resolve, Google Navigation is listed
     * first in the chooser.
     */
    private List<Pair<Intent, ResolveInfo>> getAvailableNavigationIntents(final RouteProjection destination) {
        final List<Pair<Intent, ResolveInfo>> intents = new ArrayList<>();

        addGoogleNavigationIntent(intents, destination);
        addNavigonIntent(intents, destination);

        return intents;
    }

    /**
     * Builds a google.navigation view intent and adds it only if some activity resolves it.
     * Coordinates are used when both are present and non-zero, e.g. 48.1486 and 17.1077 become
     * "google.navigation:q=48.1486000,17.1077000"; otherwise the address is URL-encoded, so "Main
     * St 5" becomes "q=Main+St+5".
     */
    private void addGoogleNavigationIntent(
            final Collection<Pair<Intent, ResolveInfo>> intents,
            final RouteProjection destination
    ) {
        try {
            final Intent intent;

            final String url;
            // A latitude or longitude of exactly 0.0 counts as missing, so the address is used for
            // such a point.
            if (destination.toLatitude != null && destination.toLatitude != 0.0
                    && destination.toLongitude != null && destination.toLongitude != 0.0) {
                // Locale.US forces a dot as decimal separator regardless of the device locale, so
                // the coordinates parse as numbers in the URI.
                url = String.format(
                        Locale.US,
                        "google.navigation:q=%.7f,%.7f",
                        destination.toLatitude,
                        destination.toLongitude
                );
            } else {
                url = String.format(
                        "google.navigation:q=%s",
                        URLEncoder.encode(destination.addressTo, "UTF-8")
                );
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // Only the first resolving activity is kept; its label names the app in the chooser
            // dialog.
            final List<ResolveInfo> infoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infoList.size() > 0) {
                intents.add(Pair.of(intent, infoList.get(0)));
            } else {
                Log.w(TAG, "Google navigation N/A");
            }
        } catch(final UnsupportedEncodingException wtf) {
            // UTF-8 is always supported by Java, so this catch only logs.
            Log.wtf(TAG, wtf);
        }
    }

    /**
     * Builds an intent with the Navigon public start action, carrying Double latitude and
     * longitude extras when both coordinates are non-null and non-zero and the destination address
     * as free text otherwise. It is added only if some activity resolves it.
     */
    private void addNavigonIntent(
            final Collection<Pair<Intent, ResolveInfo>> intents,
            final RouteProjection destination
    ) {
        final Intent intent;

        intent = new Intent("android.intent.action.navigon.START_PUBLIC");

        if (destination.toLatitude != null && destination.toLatitude != 0.0
                && destination.toLongitude != null && destination.toLongitude != 0.0) {
            intent.putExtra("latitude", destination.toLatitude);
            intent.putExtra("longitude", destination.toLongitude);
        } else {
            intent.putExtra("free_text_address", destination.addressTo);
        }

        final List<ResolveInfo> infoList = getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        if (infoList.size() > 0) {
            intents.add(Pair.of(intent, infoList.get(0)));
        } else {
            Log.w(TAG, "Navigon navigation N/A");
        }
    }
    //endregion

    //region Displaying Progress Dialog
    public void hideProgressDialog() {
        // Hides the progress dialog without a follow-up action.
        hideProgressDialog(null);
    }

    /**
     * Dismisses the progress dialog, keeping it visible for at least one second after it was
     * shown. Shown at t=0 and hidden at t=300 ms, the dismissal is posted 700 ms later; hidden at
     * t=1500 ms, it happens at once. The optional then callback runs after the dismissal in both
     * cases, posted to the handler in the immediate case.
     */
    public void hideProgressDialog(final Runnable then) {
        // At least one second has to elapse
        // between progress dialog showing and progress dialog hiding to
        // avoid display of "quick flashes"

        final long now = new Date().getTime();
        // Math.abs keeps the delay bounded if the clock moves back. With progressDialogDisplayedAt
        // at 0 the difference is the whole current time, so dismissal is immediate.
        final long diff = Math.abs(now - progressDialogDisplayedAt);

        if (diff < 1000L) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shouldDismissDialog(progressDialog)) {
                        progressDialog.dismiss();
                    }
                    // Cleared even when the dialog was not dismissed, so a later call does not try
                    // to dismiss the same instance again.
                    progressDialog = null;
                    progressDialogDisplayedAt = 0L;

                    if (then != null) {
                        then.run();
                    }
                }
            }, 1000L - diff);
        } else {
            if (shouldDismissDialog(progressDialog)) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            progressDialogDisplayedAt = 0L;

            if (then != null) {
                handler.postDelayed(then, 0L);
            }
        }
    }

    /**
     * Dismissing is attempted only while the pager view is attached to a window and the dialog is
     * currently showing; null dialogs return false.
     */
    private boolean shouldDismissDialog(final Dialog dialog) {
        // Dismiss a progress dialog only while the activity's window still exists

        final View view = findViewById(R.id.pager);
        if (view == null)
            return false;

        if (view.getWindowToken() == null)
            return false;

        // Only dismiss the dialog if it's showing.
        return dialog != null && dialog.isShowing();
    }
    //endregion

    private void recreateOverviewTab() {
        // Removes the overview tab and adds a freshly built one at the same position, keeping it
        // selected only if it was selected before. While the tab is out, overviewTab is empty, so
        // OrderDetailsAdapter reports four pages and shifts positions by one.
        overviewTab.ifPresent(new Consumer<ActionBar.Tab>() {
            @Override
            public void accept(final ActionBar.Tab tab) {
                // Recreate overview tab
                final ActionBar actionBar = getActionBar();
                assert actionBar != null;

                // Positions are read before the removal, because removing the tab shifts the
                // positions of the tabs after it.
                final int selectedPosition = actionBar
                        .getSelectedTab()
                        .getPosition();
                final int homeTabPosition = tab.getPosition();
                final ViewPager pager = (ViewPager) findViewById(R.id.pager);

                overviewTab = Optional.empty();

                // The cached fragments are dropped before removing the tab and again before adding
                // the new one, so the pager does not reuse a fragment tied to the old overview
                // listener.
                pagerAdapter.destroyFragmentCache();
                getActionBar().removeTab(tab);

                // createOverviewTab also replaces overviewTabListener, so the adapter hands out
                // the new listener for position 0.
                final ActionBar.Tab newOverviewTab = createOverviewTab(getActionBar(), pager);
                overviewTab = Optional.of(newOverviewTab);

                // Destroy the fragment cache again before adding the tab back
                pagerAdapter.destroyFragmentCache();

                getActionBar().addTab(
                        newOverviewTab,
                        homeTabPosition,
                        homeTabPosition == selectedPosition
                );

                // Tells the pager the page set changed, so it asks the adapter for fragments again
                // and picks up the new overview fragment.
                pager.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Creates the service listener on first use. When the background service reports a removed
     * order, the saved last activity is cleared and that order's tracker closed, but this activity
     * finishes only if the removed order is the one shown.
     */
    private BackgroundServiceListener getBackgroundServiceListener() {
        if (backgroundServiceListener == null) {
            backgroundServiceListener = new BackgroundServiceListenerImpl(this);

            backgroundServiceListener.setOnServiceDetectedRemovedOrderListener(
                    new BackgroundServiceListenerImpl.DefaultOnServiceDetectedRemovedOrderListener() {
                        @Override
                        public void onServiceDeletedOrder(
                                final Long orderId,
                                final String reason
                        ) {
                            ActivityHelper.clearLastActivity(OrderDetailsActivity.this);

                            // Remove tracker for the order
                            OrderStatusTracker.getForOrder(orderId).ifPresent(
                                    new Consumer<OrderStatusTracker>() {
                                        @Override
                                        public void accept(final OrderStatusTracker statusTracker) {
                                            statusTracker.close();
                                        }
                                    }
                            );

                            // Close this activity
                            if (orderId.equals(OrderDetailsActivity.this.orderId)) {
                                // Long.equals compares values, so boxed ids with equal values
                                // match here.
                                OrderDetailsActivity.this.finish();
                            }
                        }
                    }
            );
        }
        return backgroundServiceListener;
    }

    /**
     * Builds the JSON-RPC client on first use. If the constructor throws MalformedURLException,
     * the error is logged, null is returned, and the next call tries again.
     */
    @Override
    public Client getClient() {
        if (client == null) {
            try {
                client = new Client(this);
            } catch (final MalformedURLException exception) {
                Log.wtf(TAG, exception);
            }
        }

        return client;
    }

    /**
     * On sign-out the saved last activity is cleared, the tracker for this order closed, and the
     * activity finished.
     */
    @Override
    public void onSignedOut() {
        ActivityHelper.clearLastActivity(OrderDetailsActivity.this);

        // Remove tracker for the order
        OrderStatusTracker.getForOrder(orderId).ifPresent(
                new Consumer<OrderStatusTracker>() {
                    @Override
                    public void accept(final OrderStatusTracker statusTracker) {
                        statusTracker.close();
                    }
                }
        );

        finish();
    }

    //region Loader Callbacks
    @Override
    public Loader<Cursor> onCreateLoader(
            final int id,
            final Bundle args
    ) {
        // Builds one LocalCursorLoader per id: 1 the order row, 2 the order's messages by creation
        // time ascending, 3 the order's routes by position ascending. Any other id returns null.
        Log.d(TAG, String.format("Creating loader %d", id));
        LocalCursorLoader loader = null;

        switch (id) {
            case 1:
                // Query local database
                if (orderRecordId != null && !orderRecordId.equals(0L)) {
                    loader = new LocalCursorLoader(
                            this,
                            "orders",
                            ORDER_PROJECTION,
                            String.format("%s = ?", "_id"),
                            new String[]{orderRecordId.toString()},
                            null
                    );
                } else {
                    loader = new LocalCursorLoader(
                            this,
                            "orders",
                            ORDER_PROJECTION,
                            String.format("%s = ?", "order_id"),
                            new String[]{orderId.toString()},
                            null
                    );
                }
                break;

            case 2:
                loader = new LocalCursorLoader(
                        this,
                        "messages",
                        MESSAGES_PROJECTION,
                        String.format("%s = ?", "order_id"),
                        new String[]{orderId.toString()},
                        String.format("%s ASC", "created_at")
                );
                break;

            case 3:
                loader = new LocalCursorLoader(
                        this,
                        "routes",
                        ROUTE_PROJECTION,
                        String.format("%s = ?", "order_id"),
                        new String[]{orderId.toString()},
                        String.format("%s ASC", "position")
                );
                break;
        }

        return loader;
    }

    /**
     * Stores each loader's result and pushes it to the existing fragments. The order result also
     * sets the title and payment data and starts the fixed-tariffs request; an empty order result
     * ends the activity. Route results are checked first, and repaired rows cause a reload before
     * any projection is built.
     */
    @Override
    public void onLoadFinished(
            final Loader<Cursor> loader,
            final Cursor data
    ) {
        Log.d(TAG, String.format("Finished loader %d", loader.getId()));

        switch (loader.getId()) {
            case 1:
                // An empty result on first load means the order was never present; an empty result
                // after a successful load means it was removed while shown.
                if (ensureOrderFound(data)) {
                    orderExisted = true;

                    if (!data.isClosed()) {
                        if (data.moveToFirst()) {
                            orderProjection = Optional.of(extractOrderProjection(data));
                            overviewFragment.ifPresent(new Consumer<OverviewFragment>() {
                                @Override
                                public void accept(final OverviewFragment overviewFragment) {
                                    overviewFragment.setOrderProjection(orderProjection.get());
                                }
                            });

                            // The title switches from the intent's order code to the code stored
                            // with the order.
                            final String orderCode = orderProjection.get().code;
                            if (getActionBar() != null) {
                                getActionBar().setTitle(getString(R.string.order_details_title, orderCode));
                            }

                            paymentTypeId = orderProjection.get().paymentTypeId;
                            allowedPaymentTypes = orderProjection.get().allowedPaymentTypes;

                            // The route fragment needs both caches, so it is only updated here if
                            // the routes arrived first; otherwise updateRoutesCursor updates it
                            // later.
                            if (routesProjections.isPresent()) {
                                routeFragment.ifPresent(new Consumer<RouteFragment>() {
                                    @Override
                                    public void accept(final RouteFragment routeFragment) {
                                        // Price and currency are read again from the cursor, which
                                        // is still on the first row because moveToFirst was the
                                        // last move on it.
                                        final Double tariffPrice = data.getDouble(data.getColumnIndex("tariff_price"));
                                        final String currency = data.getString(data.getColumnIndex("currency_code"));

                                        routeFragment.setPaymentData(
                                                paymentTypeId,
                                                allowedPaymentTypes,
                                                tariffPrice,
                                                currency
                                        );
                                        routeFragment.setRoutesProjections(routesProjections.get());

                                        if (fixedTariffs.isPresent()) {
                                            routeFragment.setFixedTariffs(fixedTariffs.get());
                                        }
                                    }
                                });
                            }
                        }
                    }

                    // Runs after every successful order load, so each reload of loader 1 starts a
                    // new fixed-tariffs request.
                    ensureFixedTariffsAreLoaded();
                } else {
                    // Toast and message deletion only happen when the order was never found; a
                    // vanished order just closes the screen.
                    if (!orderExisted) {
                        notifyOrderNotFound();

                        // When the order does not exists,
                        // we remove messages we stored for it.
                        removeRelatedMessages();
                    }

                    // In both cases the last activity is cleared, the tracker for this order
                    // closed, and the activity finished.
                    ActivityHelper.clearLastActivity(OrderDetailsActivity.this);

                    // Remove tracker for the order
                    OrderStatusTracker.getForOrder(orderId).ifPresent(
                            new Consumer<OrderStatusTracker>() {
                                @Override
                                public void accept(final OrderStatusTracker statusTracker) {
                                    statusTracker.close();
                                }
                            }
                    );

                    finish();
                }
                break;

            case 2:
                // The cursor stays owned by the loader and is cached so a messages fragment
                // attached later can receive it.
                messagesCursor = Optional.of(data);
                messagesFragment.ifPresent(new Consumer<MessagesFragment>() {
                    @Override
                    public void accept(final MessagesFragment messagesFragment) {
                        messagesFragment.setMessagesCursor(data);
                    }
                });
                break;

            case 3:
                // Filled by routesAreCorrect with rows to delete and rows whose state is raised to
                // finished, then handed to fixRoutes.
                final List<Long> routeRecordIdsToDelete = new LinkedList<>();
                final Collection<Pair<Long, Integer>> routeRecordIdsToFixState =
                        new LinkedList<>();

                // Only a consistent cursor is turned into projections. Otherwise the rows are
                // repaired and the loader reloads, and this branch is reached again with the new
                // data. A cursor without rows has nothing to repair, so it waits for a change of
                // the routes instead of reloading.
                if (routesAreCorrect(data, routeRecordIdsToDelete, routeRecordIdsToFixState)) {
                    updateRoutesCursor(data);
                } else if (!routeRecordIdsToDelete.isEmpty() || !routeRecordIdsToFixState.isEmpty()) {
                    fixRoutes(loader, routeRecordIdsToDelete, routeRecordIdsToFixState);
                }
                break;
        }
    }

    /**
     * Builds an OrderProjection from the cursor's current row. A null customer_id becomes 0; a
     * null contact, sector or pickup time becomes null and so an empty Optional in the
     * constructor.
     */
    private OrderProjection extractOrderProjection(final Cursor cursor) {
        final int customerIdColumn = cursor.getColumnIndex("customer_id");
        final int contactPersonFullnameColumn = cursor
                .getColumnIndex("contact_person_fullname");
        final int contactPersonPhoneColumn = cursor
                .getColumnIndex("contact_person_phone");
        final int startSectorCodeColumn = cursor
                .getColumnIndex("start_sector_code");
        final int startSectorNameColumn = cursor
                .getColumnIndex("start_sector_name");
        final int pickupAtColumn = cursor
                .getColumnIndex("pickup_at");

        return new OrderProjection(
                cursor.getString(cursor.getColumnIndex("order_code")),
                cursor.getString(cursor.getColumnIndex("customer_name")),
                !cursor.isNull(customerIdColumn) ? cursor.getLong(customerIdColumn) : 0,
                cursor.getString(cursor.getColumnIndex("address_from")),
                cursor.getString(cursor.getColumnIndex("tariff_name")),
                cursor.getDouble(cursor.getColumnIndex("tariff_price")),
                cursor.getString(cursor.getColumnIndex("currency_code")),
                cursor.getDouble(cursor.getColumnIndex("route_precalculated_distance")),
                cursor.getDouble(cursor.getColumnIndex("route_precalculated_price")),
                cursor.getShort(cursor.getColumnIndex("payment_type_id")),
                !cursor.isNull(contactPersonFullnameColumn) ? cursor.getString(contactPersonFullnameColumn) : null,
                !cursor.isNull(contactPersonPhoneColumn) ? cursor.getString(contactPersonPhoneColumn) : null,
                cursor.getLong(cursor.getColumnIndex("allowed_payment_types")),
                !cursor.isNull(startSectorCodeColumn) ? cursor.getString(startSectorCodeColumn) : null,
                !cursor.isNull(startSectorNameColumn) ? cursor.getString(startSectorNameColumn) : null,
                cursor.getLong(cursor.getColumnIndex("time_seconds")),
                !cursor.isNull(pickupAtColumn) ? cursor.getLong(pickupAtColumn) : null,
                cursor.getLong(cursor.getColumnIndex("created_at"))
        );
    }

    /**
     * Deletes the duplicate route rows and sets the listed state values on a pool thread, then
     * calls onContentChanged on the routes loader from the UI thread so it reloads and
     * onLoadFinished checks the repaired rows again.
     */
    private void fixRoutes(
            final Loader<Cursor> loader,
            final Iterable<Long> routeRecordIdsToDelete,
            final Iterable<Pair<Long, Integer>> routeRecordIdsToFixState
    ) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(
                        OrderDetailsActivity.this
                );
                // Deletes and updates run one by one on the writable database with no surrounding
                // transaction.
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Actually fix something
                for (final Long routeRecordIdToDelete : routeRecordIdsToDelete) {
                    db.delete(
                            "routes",
                            String.format("%s = ?", "_id"),
                            new String[]{routeRecordIdToDelete.toString()}
                    );
                }

                for (final Pair<Long, Integer> route : routeRecordIdsToFixState) {
                    final ContentValues values = new ContentValues(1);
                    values.put("state", route.getValue());

                    db.update(
                            "routes",
                            values,
                            String.format("%s = ?", "_id"),
                            new String[]{route.getKey().toString()}
                    );
                }

                dbHelper.close();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // Triggers the reload that brings loader 3 back into onLoadFinished with the
                // repaired rows.
                loader.onContentChanged();
            }
        }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks the route rows and collects what to repair. It returns true only for a cursor with
     * rows where no route_id repeats and no state is lower than the state of the route after it; a
     * null or empty cursor returns false with nothing collected. Both lists are filled as side
     * effects.
     */
    private boolean routesAreCorrect(
            final Cursor cursor,
            final List<Long> routeRecordIdsToDelete,
            final Collection<Pair<Long, Integer>> routeRecordIdsToFixState
    ) {
        Objects.requireNonNull(routeRecordIdsToDelete);
        boolean result = false;

        if (cursor != null && cursor.moveToFirst()) {
            final Collection<Long> routeIds = new HashSet<>(cursor.getCount());
            final List<Pair<Long, Integer>> routes = new ArrayList<>(cursor.getCount());

            for (int position = 0; position < cursor.getCount(); position++) {
                cursor.moveToPosition(position);

                final Long routeId;
                // A null route_id is treated as -1, so several rows with null route_id count as
                // duplicates of each other.
                if (cursor.isNull(cursor.getColumnIndex("route_id"))) {
                    routeId = -1L;
                } else {
                    routeId = cursor.getLong(cursor.getColumnIndex("route_id"));
                }

                final Long routeRecordId = cursor.getLong(cursor.getColumnIndex("_id"));
                final int state = cursor.getInt(cursor.getColumnIndex("state"));

                // currently there must be no duplicates for route_id
                if (!routeIds.contains(routeId)) {
                    // The first row for each route_id is kept; every later row with the same id
                    // goes to the delete list and is skipped in the state check.
                    routeIds.add(routeId);

                    routes.add(Pair.of(routeRecordId, state));
                } else {
                    // There can be duplicates and we need to remove one
                    // of duplicates
                    routeRecordIdsToDelete.add(routeRecordId);
                }
            }

            // Iterate from the end to the start: a route whose state is lower
            // than the state of the route after it gets marked as finished.

            int previousState = -1;
            // previousState holds the state of the next kept route. For states [0, 2, 1]: at index
            // 2 nothing is compared; at index 1, 1 > 2 is false; at index 0, 2 > 0 is true, so row
            // 0 is set to FINISHED.
            for (int i = (routes.size() - 1); i >= 0; i--) {
                final Pair<Long, Integer> route = routes.get(i);

                final int currentState = route.getValue();

                // -1 means there is no following route yet
                if (previousState != -1) {
                    // Check current item
                    if (previousState > currentState) {
                        // Route has state corruption
                        routeRecordIdsToFixState.add(Pair.of(
                                route.getKey(),
                                Schema.Route.State.FINISHED.value()
                        ));
                    }
                }

                // Takes the stored state, not the corrected one, so each route is compared with
                // the original state of the route that follows it.
                previousState = route.getValue();
            }

            Log.d(TAG, routes.toString());
            Log.d(TAG, routeRecordIdsToDelete.toString());
            Log.d(TAG, routeRecordIdsToFixState.toString());

            // Routes are correct only when nothing will
            // be removed or updated
            result = routeRecordIdsToDelete.isEmpty() && routeRecordIdsToFixState.isEmpty();
        }

        // false both for a cursor without rows and for rows needing repair; the caller tells these
        // apart by whether the lists are empty.
        return result;
    }

    /**
     * Turns the checked routes cursor into projections, caches them, and pushes them to the
     * overview and route-details fragments. The route fragment also gets payment data and fixed
     * tariffs, but only once the order is loaded.
     */
    private void updateRoutesCursor(final Cursor data) {
        routesProjections = Optional.of(extractRoutesProjection(data));
        overviewFragment.ifPresent(new Consumer<OverviewFragment>() {
            @Override
            public void accept(final OverviewFragment overviewFragment) {
                overviewFragment.setRoutesProjections(routesProjections.get());
            }
        });
        routeDetailsFragment.ifPresent(new Consumer<RouteDetailsFragment>() {
            @Override
            public void accept(final RouteDetailsFragment routeDetailsFragment) {
                routeDetailsFragment.setRoutesProjections(routesProjections.get());
            }
        });

        if (orderProjection.isPresent()) {
            routeFragment.ifPresent(new Consumer<RouteFragment>() {
                @Override
                public void accept(final RouteFragment routeFragment) {
                    final double tariffPrice = orderProjection.get().tariffPrice;
                    final String currency = orderProjection.get().currencyCode;

                    routeFragment.setPaymentData(
                            paymentTypeId,
                            allowedPaymentTypes,
                            tariffPrice,
                            currency
                    );
                    routeFragment.setRoutesProjections(routesProjections.get());

                    if (fixedTariffs.isPresent()) {
                        routeFragment.setFixedTariffs(fixedTariffs.get());
                    }
                }
            });
        }
    }

    /**
     * Reads every row into a RouteProjection in cursor order, which loader 3 sorts by position,
     * then passes the list through fixRoutesIfCorrupt.
     */
    private List<RouteProjection> extractRoutesProjection(final Cursor cursor) {
        final List<RouteProjection> projections = new ArrayList<>();

        for (int position = 0; position < cursor.getCount(); position++) {
            cursor.moveToPosition(position);
            extractRouteProjection(cursor, projections);
        }

        fixRoutesIfCorrupt(projections);

        return projections;
    }

    /**
     * Rewrites in memory, not in the database, the state of routes that come before a route with a
     * higher state. previousState is set only from the last route, so each earlier route is
     * compared with the last route's state; e.g. states [0, 1, 2] become [FINISHED, FINISHED, 2].
     */
    @Deprecated
    private void fixRoutesIfCorrupt(final List<RouteProjection> routes) {
        int previousState = -1;

        // Iterate from the end to the beginning
        for (int i = (routes.size() - 1); i >= 0; i--) {
            final int state = routes.get(i).state.value();
            if (previousState == -1) {
                previousState = state;
            } else {
                if (previousState > state) {
                    Log.w(TAG, "Got inconsistency in states");
                    // fix inconsistency and update state of current item
                    routes.get(i).state = Schema.Route.State.FINISHED;
                }
            }
        }
    }

    /**
     * Appends one RouteProjection built from the cursor's current row. Null addresses become empty
     * strings, which the navigate action treats as no destination; null coordinates stay null.
     */
    private void extractRouteProjection(
            final Cursor cursor,
            final List<RouteProjection> container
    ) {
        final int addressFromColumn = cursor.getColumnIndex("address_from");
        final int addressFromExtColumn = cursor.getColumnIndex("address_from_ext");
        final int addressToColumn = cursor.getColumnIndex("address_to");
        final int addressToExtColumn = cursor.getColumnIndex("address_to_ext");
        final int fromLatitudeColumn = cursor.getColumnIndex("from_latitude");
        final int fromLongitudeColumn = cursor.getColumnIndex("from_longitude");
        final int toLatitudeColumn = cursor.getColumnIndex("to_latitude");
        final int toLongitudeColumn = cursor.getColumnIndex("to_longitude");

        container.add(
                new RouteProjection(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getLong(cursor.getColumnIndex("route_id")),
                        !cursor.isNull(addressFromColumn) ? cursor.getString(cursor.getColumnIndex("address_from")) : "",
                        !cursor.isNull(addressFromExtColumn) ? cursor.getString(cursor.getColumnIndex("address_from_ext")) : "",
                        !cursor.isNull(addressToColumn) ? cursor.getString(cursor.getColumnIndex("address_to")) : "",
                        !cursor.isNull(addressToExtColumn) ? cursor.getString(cursor.getColumnIndex("address_to_ext")) : "",
                        extractPassengersProjections(cursor),
                        Schema.Route.State.forValue(cursor.getInt(cursor.getColumnIndex("state"))),
                        !cursor.isNull(fromLatitudeColumn) ? cursor.getDouble(fromLatitudeColumn) : null,
                        !cursor.isNull(fromLongitudeColumn) ? cursor.getDouble(fromLongitudeColumn) : null,
                        !cursor.isNull(toLatitudeColumn) ? cursor.getDouble(toLatitudeColumn) : null,
                        !cursor.isNull(toLongitudeColumn) ? cursor.getDouble(toLongitudeColumn) : null,
                        cursor.getString(cursor.getColumnIndex("note_from")),
                        cursor.getString(cursor.getColumnIndex("note"))
                )
        );
    }

    /**
     * Splits the passengers, phones and important flags on " ; " and pairs them by index. Phones
     * and flags use the passenger count as split limit, so extra entries stay joined in the last
     * element: names "Ann ; Bob" with phones "1 ; 2 ; 3" give Bob the phone "2 ; 3".
     */
    private List<RouteProjection.PassengerProjection> extractPassengersProjections(final Cursor cursor) {
        final String passengersString = cursor.getString(
                cursor.getColumnIndex("passengers")
        );
        final String[] passengersArray;

        // A null passengers column gives no passengers; an empty string splits to one empty name,
        // which is skipped below.
        if (passengersString != null)
            passengersArray = passengersString.split(" ; ");
        else
            passengersArray = Constants.EMPTY_STRINGS_ARRAY;
        final int passengersArrayLength = passengersArray.length;

        final List<RouteProjection.PassengerProjection> passengerProjections = new ArrayList<>(passengersArrayLength);

        // Phones string can be equal to NULL or empty string ("");
        final String phonesString = cursor.getString(
                cursor.getColumnIndex("passenger_phones")
        );
        final String[] phonesArray;

        if (phonesString != null)
            phonesArray = phonesString.split(" ; ", passengersArrayLength);
        else
            phonesArray = Constants.EMPTY_STRINGS_ARRAY;

        final String importantPassengersString = cursor.getString(
                cursor.getColumnIndex("important_passengers")
        );

        final String[] importantPassengersArray;
        if (importantPassengersString != null) {
            importantPassengersArray = importantPassengersString.split(" ; ", passengersArrayLength);
        } else {
            importantPassengersArray = Constants.EMPTY_STRINGS_ARRAY;
        }

        // Indexes are kept even for blank names, so a skipped blank name does not shift the phones
        // of later passengers.
        for (int i = 0; i < passengersArrayLength; i++) {
            final String passengerName = passengersArray[i].trim();
            if (!passengerName.isEmpty()) {
                final String passengerPhone;

                // A passenger with no phone entry gets an empty string instead of null.
                if (i < phonesArray.length)
                    passengerPhone = phonesArray[i].trim();
                else
                    passengerPhone = "";

                // Only an exact "1" marks a passenger as important; the flag is not trimmed, so "
                // 1" is not important.
                final boolean important = (i < importantPassengersArray.length
                        && importantPassengersArray[i].equals("1"));

                passengerProjections.add(new RouteProjection.PassengerProjection(
                        passengerName,
                        passengerPhone,
                        important
                ));
            }
        }

        return passengerProjections;
    }

    /**
     * moveToFirst is already false for an empty cursor, so the count check never changes the
     * result; the cursor is left on its first row.
     */
    private boolean ensureOrderFound(final Cursor data) {
        return data.moveToFirst() && data.getCount() != 0;
    }

    private void notifyOrderNotFound() {
        Toast.makeText(OrderDetailsActivity.this, R.string.order_not_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes all stored messages for this order on a pool thread, inside the helper's global
     * transaction, then closes the helper.
     */
    private void removeRelatedMessages() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(OrderDetailsActivity.this);
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                dbHelper.beginGlobalTransaction();
                    MessagesHelper.deleteMessagesForOrder(OrderDetailsActivity.this, orderId, db);
                dbHelper.endGlobalTransaction();

                dbHelper.close();
                return null;
            }
        }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests the fixed tariffs of the order's customer, so it does nothing until the order is
     * loaded. A result is cached and pushed to the tariffs and route fragments; a not-found
     * failure shows no tariffs; any other failure clears the tariffs view and sends the same
     * request again.
     */
    private void ensureFixedTariffsAreLoaded() {
        if (orderProjection.isPresent()) {
            // customerId is 0 when the order row had no customer, and that 0 is still sent to the
            // API.
            final long customerId = orderProjection.get().customerId;

            final String token = ApiHelper.apiPreferences(this).getString("token", "none");
            final APICommand loadFixedTariffs = new APICommand(
                    API.Customer.getFixedTariffs(
                            token,
                            customerId
                    )
            );
            final APICommand.Callback fixedTariffsLoaded = new APICommand.Callback() {
                @Override
                public void onCommandExecuted(final JSONObjectReader result) {
                    // Cached before the fragments are updated, so a tariffs or route tab attached
                    // later also receives it.
                    fixedTariffs = Optional.of(result);
                    tariffsFragment.ifPresent(new Consumer<TariffsFragment>() {
                        @Override
                        public void accept(final TariffsFragment tariffsFragment) {
                            tariffsFragment.setData(
                                    result,
                                    orderProjection.isPresent() ? orderProjection.get() : null
                            );
                        }
                    });

                    // The route fragment needs the order and the routes as well, so it is only
                    // updated here when both are already loaded.
                    if (orderProjection.isPresent() &&
                            routesProjections.isPresent()) {
                        routeFragment.ifPresent(new Consumer<RouteFragment>() {
                            @Override
                            public void accept(final RouteFragment routeFragment) {
                                final double tariffPrice = orderProjection.get().tariffPrice;
                                final String currency = orderProjection.get().currencyCode;

                                routeFragment.setPaymentData(
                                        paymentTypeId,
                                        allowedPaymentTypes,
                                        tariffPrice,
                                        currency
                                );
                                routeFragment.setRoutesProjections(routesProjections.get());
                                routeFragment.setFixedTariffs(fixedTariffs.get());
                            }
                        });
                    }
                }

                @Override
                public void onCommandFailed(final APICommand.Failure failure) {
                    final Response failureResponse = failure.getErrorResponse();
                    // Set on every failure and never cleared on success; the tariffs tab checks
                    // the cached result first, so a later success still wins.
                    fixedTariffsNoTariffs = true;
                    fixedTariffs = Optional.empty();

                    if (failureResponse.isNotFound()) {
                        tariffsFragment.ifPresent(new Consumer<TariffsFragment>() {
                            @Override
                            public void accept(final TariffsFragment tariffsFragment) {
                                tariffsFragment.setNoTariffs();
                            }
                        });
                    } else {
                        tariffsFragment.ifPresent(new Consumer<TariffsFragment>() {
                            @Override
                            public void accept(final TariffsFragment tariffsFragment) {
                                tariffsFragment.unsetData();
                            }
                        });

                        // Request again
                        loadFixedTariffs.executeAsync(OrderDetailsActivity.this, this);
                    }
                }
            };
            loadFixedTariffs.executeAsync(this, fixedTariffsLoaded);
        }
    }

    /**
     * Drops the cached result for the reset loader and clears the fragments that display it, so
     * none keeps data the loader no longer provides.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        Log.d(TAG, String.format("Reset loader %d", loader.getId()));

        switch (loader.getId()) {
            case 1:
                orderProjection = Optional.empty();
                overviewFragment.ifPresent(new Consumer<OverviewFragment>() {
                    @Override
                    public void accept(final OverviewFragment overviewFragment) {
                        overviewFragment.setOrderProjection(null);
                    }
                });
                tariffsFragment.ifPresent(new Consumer<TariffsFragment>() {
                    @Override
                    public void accept(final TariffsFragment tariffsFragment) {
                        tariffsFragment.unsetData();
                    }
                });
                break;

            case 2:
                messagesCursor = Optional.empty();
                messagesFragment.ifPresent(new Consumer<MessagesFragment>() {
                    @Override
                    public void accept(final MessagesFragment messagesFragment) {
                        messagesFragment.setMessagesCursor(null);
                    }
                });
                break;

            case 3:
                routesProjections = Optional.empty();
                routeDetailsFragment.ifPresent(new Consumer<RouteDetailsFragment>() {
                    @Override
                    public void accept(final RouteDetailsFragment routeDetailsFragment) {
                        routeDetailsFragment.setRoutesProjections(null);
                    }
                });
                routeFragment.ifPresent(new Consumer<RouteFragment>() {
                    @Override
                    public void accept(final RouteFragment routeFragment) {
                        routeFragment.setRoutesProjections(null);
                    }
                });
                break;
        }
    }
    //endregion

    //region Classes
    public static class OrderProjection {
        /**
         * Immutable snapshot of one order row built by extractOrderProjection; columns that may be
         * null are held as Optionals.
         */
        public final String code;
        public final String customerName;
        /**
         * Boxed from a primitive long in the constructor, so never null; 0 stands for a missing
         * customer.
         */
        public final Long customerId;
        public final String addressFrom;
        public final String tariffName;
        public final double tariffPrice;
        public final String currencyCode;

        public final double routePrecalculatedDistance;
        public final double routePrecalculatedPrice;

        public final short paymentTypeId;

        public final Optional<String> contactPersonFullname;
        public final Optional<String> contactPersonPhone;
        public final long allowedPaymentTypes;
        public final Optional<String> startSectorCode;
        public final Optional<String> startSectorName;
        public final long timeSeconds;
        public final Optional<Long> pickupAt;
        public final long createdAt;

        /**
         * Wraps the nullable contact, sector and pickup values in Optionals; every other value is
         * stored as given.
         */
        public OrderProjection(
                final String code,
                final String customerName,
                final long customerId,
                final String addressFrom,
                final String tariffName,
                final double tariffPrice,
                final String currencyCode,

                final double routePrecalculatedDistance,
                final double routePrecalculatedPrice,

                final short paymentTypeId,
                final String contactPersonFullname,
                final String contactPersonPhone,
                final long allowedPaymentTypes,
                final String startSectorCode,
                final String startSectorName,
                final long timeSeconds,
                final Long pickupAt,
                final long createdAt
        ) {
            this.code = code;
            this.customerName = customerName;
            this.customerId = customerId;
            this.addressFrom = addressFrom;
            this.tariffName = tariffName;
            this.tariffPrice = tariffPrice;
            this.currencyCode = currencyCode;

            this.routePrecalculatedDistance = routePrecalculatedDistance;
            this.routePrecalculatedPrice = routePrecalculatedPrice;

            this.paymentTypeId = paymentTypeId;
            this.contactPersonFullname = Optional.ofNullable(contactPersonFullname);
            this.contactPersonPhone = Optional.ofNullable(contactPersonPhone);
            this.allowedPaymentTypes = allowedPaymentTypes;
            this.startSectorCode = Optional.ofNullable(startSectorCode);
            this.startSectorName = Optional.ofNullable(startSectorName);

            this.timeSeconds = timeSeconds;
            this.pickupAt = Optional.ofNullable(pickupAt);
            this.createdAt = createdAt;
        }
    }

    /**
     * One route row for display. All fields except state are final, because fixRoutesIfCorrupt may
     * set state to FINISHED after the projection is built.
     */
    public static class RouteProjection {
        /**
         * One passenger from the split passenger columns: a trimmed non-empty name, a trimmed
         * phone or an empty string, and the important flag.
         */
        public static class PassengerProjection {
            public final String passenger;
            public final String phone;
            public final boolean important;

            public PassengerProjection(
                    final String passenger,
                    final String phone,
                    final boolean important
            ) {
                this.passenger = passenger;
                this.phone = phone;
                this.important = important;
            }
        }

        public final long _id;
        public final long routeId;
        public final String addressFrom;
        public final String addressFromExt;
        /**
         * Empty string when the column is null; the navigate action offers only routes with a
         * non-empty value here.
         */
        public final String addressTo;
        public final String addressToExt;
        public final List<PassengerProjection> passengers;
        public Schema.Route.State state;
        /**
         * Null when the column is null. A value of 0.0 is treated as missing by both navigation
         * intent builders.
         */
        public final Double fromLatitude;
        public final Double fromLongitude;
        public final Double toLatitude;
        public final Double toLongitude;
        public final String noteFrom;
        public final String noteTo;

        public RouteProjection(
                final long _id,
                final long routeId,
                final String addressFrom,
                final String addressFromExt,
                final String addressTo,
                final String addressToExt,
                final List<PassengerProjection> passengers,
                final Schema.Route.State state,
                final Double fromLatitude,
                final Double fromLongitude,
                final Double toLatitude,
                final Double toLongitude,
                final String noteFrom,
                final String noteTo
        ) {
            this._id = _id;
            this.routeId = routeId;
            this.addressFrom = addressFrom;
            this.addressFromExt = addressFromExt;
            this.addressTo = addressTo;
            this.addressToExt = addressToExt;
            this.passengers = passengers;
            this.state = state;
            this.fromLatitude = fromLatitude;
            this.fromLongitude = fromLongitude;
            this.toLatitude = toLatitude;
            this.toLongitude = toLongitude;
            this.noteFrom = noteFrom;
            this.noteTo = noteTo;
        }
    }

    /**
     * Maps pager positions to the tab listeners that create each page's fragment, skipping the
     * overview listener while the overview tab is being swapped.
     */
    private class OrderDetailsAdapter extends FragmentPagerAdapter {
        OrderDetailsAdapter() {
            super(OrderDetailsActivity.this);
        }

        @Override
        public int getCount() {
            // Five pages normally; four while recreateOverviewTab has the overview tab removed.
            return overviewTab.isPresent() ? 5 : 4;
        }

        @Override
        public PagedFragmentsTabListener<?> getFragmentTabListenerForPosition(final int position) {
            // With the overview tab absent, positions shift by one, so pager position 0 maps to
            // the route listener.
            final int offset = overviewTab.isPresent() ? 0 : 1;
            final PagedFragmentsTabListener<?> listener;
            switch (position + offset) {
                case 0:
                    listener = overviewTabListener;
                    break;

                case 1:
                    listener = routeTabListener;
                    break;

                case 2:
                    listener = routeDetailsTabListener;
                    break;

                case 3:
                    listener = messagesTabListener;
                    break;

                case 4:
                    listener = tariffsTabListener;
                    break;

                // A position outside 0 to 4 after the offset has no listener and returns null.
                default:
                    listener = null;
                    break;
            }
            return listener;
        }
    }
    //endregion
}
