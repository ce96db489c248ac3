/*
 * Shows an order's route stops as a checkable list and passes the driver's actions to an
 * OrderStatusTracker, while also being that tracker's listener for the outcomes. The host activity
 * supplies the tracker and order through setOrder, payment data through setPaymentData and
 * setFixedTariffs, and stops through setRoutesProjections. Stops are pushed into the tracker only
 * once the tracker and the activity are both set, so this happens either on arrival or in
 * onActivityCreated. Tapping a row advances the tracker on a pool thread, and tracker callbacks
 * switch to the UI thread before touching views. Midpoint insertion and target changes show a
 * spinner that is kept visible for at least one second. When every stop is finished,
 * CloseOrderActivity opens with the payment data and the host activity finishes.
 */
package com.pelbetix.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.OrderStatusTracker;
import com.pelbetix.database.proxies.OrderProxy;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.android.ListItemChecked;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment with implemented routes list.
 */
public class RouteFragment extends ListFragment implements OrderStatusTracker.OnChangeListener {

    private final static String TAG = RouteFragment.class.getSimpleName();

    /**
     * Bound to the looper of the thread that constructs the fragment; hideProgressDialog posts
     * delayed dismissals and follow-up runnables here.
     */
    private final Handler handler = new Handler();

    /**
     * A single instance that is set on the list in onResume and removed in onPause.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new RouteClickListener();

    /**
     * Starts empty so getRoutes and the adapter count work before any data arrives;
     * RoutesAdapter.setRoutesProjections replaces it, sometimes with a subList view of the
     * caller's list.
     */
    private List<OrderDetailsActivity.RouteProjection> routes = Collections.emptyList();

    /**
     * Null until setOrder is called; addRoutesToOrderTracker does nothing while it is null, but
     * the menu, click and dialog paths dereference it directly.
     */
    private OrderStatusTracker statusTracker = null;

    private OrderProxy orderProxy = null;

    /**
     * The single spinner for the action in progress; a new action replaces it, and
     * hideProgressDialog dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Wall-clock milliseconds when the spinner was last shown, or 0 when no spinner is showing;
     * hideProgressDialog uses it to enforce the one-second minimum.
     */
    private long progressDialogDisplayedAt = 0L;

    /**
     * Set when a move reports UNSPECIFIED_TARGET, which may happen on a background thread, and
     * read on the UI thread in onRouteInserted, hence volatile; a successful insert then continues
     * the move at position 0.
     */
    private volatile boolean moveToNextOnRouteInserted = false;

    /**
     * Read from the fragment arguments in onActivityCreated; it is stored in the preferences by
     * startRoute and forwarded to CloseOrderActivity.
     */
    private Long orderRecordId = null;

    private Long orderId = null;

    /**
     * This and the payment fields below are not used here; they are passed unchanged as extras to
     * CloseOrderActivity.
     */
    private Short paymentTypeId = null;

    private Long allowedPaymentTypes = null;

    /**
     * Each entry maps "from", "to" and "price" from one fixTariffs element; an ArrayList of
     * HashMaps is kept so the whole list can go into an Intent as a Serializable extra.
     */
    private ArrayList<Map<String, Object>> fixedTariffs = new ArrayList<>();

    private Double tariffPrice = null;

    private String currencyCode = null;

    /**
     * Volatile because tracker callbacks read it off the UI thread; it is set in onAttach, and
     * while it is null every callback becomes a no-op.
     */
    private volatile Activity activity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onOptionsItemSelected receives the action_start item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        // Bundle.getLong returns 0 for a missing key, so absent arguments become ids of 0 rather
        // than an error; the arguments bundle itself must be non-null.
        orderId = args.getLong("orderId");
        orderRecordId = args.getLong("orderRecordId");
        // Routes handed over before the fragment was attached did not reach the tracker then.
        if (OrderStatusTracker.canStartTrackingNewOrder()) {
            // Uses the stored, already-trimmed routes list, not the list the caller passed, and is
            // skipped when the tracker reports it cannot start tracking a new order, so
            // clearRoutes does not reset the tracker while an order is being tracked.
            addRoutesToOrderTracker(routes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        assert (v != null);
        // Removes the default padding of the list view that ListFragment builds.
        v.setPadding(0, 0, 0, 0);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final ListView listView = getListView();
        assert (listView != null);
        // The click listener and context menu are attached only while the fragment is resumed;
        // onPause removes them in reverse order.
        listView.setOnItemClickListener(onItemClickListener);
        registerForContextMenu(listView);
    }

    @Override
    public void onPause() {
        super.onPause();
        final ListView listView = getListView();
        assert (listView != null);
        unregisterForContextMenu(listView);
        listView.setOnItemClickListener(null);
    }

    /**
     * Item id 2 (change target) appears only for the last row, and item id 1 (add midpoint) only
     * where the tracker allows an insertion, so the menu can hold both items or neither. For
     * example, with 3 routes, a long press on row 2 adds item 2, and also item 1 if
     * canInsertRouteAtPosition(2) is true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // if it's the last Route
        if (info.position == (getRoutes().size() - 1)) {
            menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.order_details_change_target_address));
        }

        if (statusTracker.canInsertRouteAtPosition(info.position)) {
            final OrderDetailsActivity.RouteProjection route = getRoutes().get(info.position);

            menu.setHeaderTitle(route.addressTo);
            menu.setHeaderIcon(R.drawable.ic_action_place);
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.order_details_add_midpoint, route.addressTo));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The ids 1 and 2 match the items added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 1:
                createAddMidpointDialog(item).show();
                break;
            case 2:
                createChangeTargetAddressDialog().show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_start:
                startRoute();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Resets the tracker to its initial state before starting the drive; the preferences are
     * written only if both calls succeed. The preferences record which order and record are being
     * driven, and commit writes them synchronously.
     */
    public void startRoute() {
        try {
            statusTracker.moveToInitialState();
            statusTracker.startDrive();
            ApiHelper.apiPreferences(activity).edit()
                    .putBoolean("is_driving_order", true)
                    .putLong("driven_order_id", orderProxy.getOrderId())
                    .putLong("driven_order_record_id", orderRecordId)
                    .commit();

            // Rebuilds the options menu so its items reflect the new driving state.
            activity.invalidateOptionsMenu();
        } catch (OrderStatusTracker.CanNotStartTrackingOrder e) {
            // Only ALREADY_TRACKING_ANOTHER gets its own message; every other reason is shown as a
            // generic retry and is also logged.
            if (e.getReason() == OrderStatusTracker.CanNotStartTrackingOrder.Reason.ALREADY_TRACKING_ANOTHER) {
                new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.tracking_another_order))
                        .setIcon(R.drawable.ic_action_warning)
                        .setNeutralButton("OK", null)
                        .show();
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.please_retry))
                        .setIcon(R.drawable.ic_action_warning)
                        .setNeutralButton("OK", null)
                        .show();
                Log.wtf(TAG, e);
            }
        } catch (NullPointerException e) {
            new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.please_retry))
                    .setIcon(R.drawable.ic_action_warning)
                    .setNeutralButton("OK", null)
                    .show();
            Log.wtf(TAG, e);
        }
    }

    /**
     * Each call installs a fresh adapter, which sets the routes field; the tracker, however,
     * receives the caller's untrimmed list. A null list only clears the adapter and leaves the
     * routes field unchanged. Before the fragment is attached, the push to the tracker is skipped
     * because activity is null, and onActivityCreated repeats it later.
     */
    public void setRoutesProjections(final List<OrderDetailsActivity.RouteProjection> routesProjections) {
        if (routesProjections != null) {
            final RoutesAdapter adapter = new RoutesAdapter();
            adapter.setRoutesProjections(routesProjections);
            setListAdapter(adapter);

            if (OrderStatusTracker.canStartTrackingNewOrder()) {
                addRoutesToOrderTracker(routesProjections);
            }
        } else {
            setListAdapter(null);
        }
    }

    /**
     * Must be called before the list becomes interactive, because the menu, click and dialog code
     * use the tracker without a null check.
     */
    public void setOrder(final OrderProxy order, OrderStatusTracker statusTracker) {
        this.orderProxy = order;
        this.statusTracker = statusTracker;
    }

    public void setPaymentData(Short paymentTypeId, Long allowedPaymentTypes, Double tariffPrice, String currencyCode) {
        this.paymentTypeId = paymentTypeId;
        this.allowedPaymentTypes = allowedPaymentTypes;
        this.tariffPrice = tariffPrice;
        this.currencyCode = currencyCode;
    }

    /**
     * Replaces the list only when orderData has a non-null "data" object containing "fixTariffs";
     * otherwise the previous list is kept, which starts out empty. The addressFrom and addressTo
     * keys are renamed to "from" and "to".
     */
    public void setFixedTariffs(final JSONObjectReader orderData) {
        final JSONObjectReader data = orderData.readObject("data");
        if (!data.isNull() && data.has("fixTariffs")) {
            final JSONArrayReader fixTariffs = data.readArray("fixTariffs");

            fixedTariffs = new ArrayList<>();
            for (int i = 0; i < fixTariffs.size(); i++) {
                final JSONObjectReader aTariff = fixTariffs.readObject(i);
                final Map<String, Object> tariff = new HashMap<>();

                tariff.put("from", aTariff.readString("addressFrom"));
                tariff.put("to", aTariff.readString("addressTo"));
                final Double price = aTariff.readDouble("price");
                tariff.put("price", price);

                fixedTariffs.add(tariff);
            }
        }
    }

    /**
     * Returns a read-only view; the backing list may itself be a subList of the list the caller
     * passed in.
     */
    public List<OrderDetailsActivity.RouteProjection> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    /**
     * Does nothing for an empty list, a missing tracker, or a detached fragment. Otherwise it
     * rebuilds the tracker's routes from scratch, in list order, and signals completion so the
     * tracker can act on the full set.
     */
    private void addRoutesToOrderTracker(final List<OrderDetailsActivity.RouteProjection> routes) {
        if (routes.size() > 0 && (statusTracker != null) && (activity != null)) {
            statusTracker.clearRoutes();

            for (final OrderDetailsActivity.RouteProjection route : routes) {
                final OrderStatusTracker.Route.Status routeState = new OrderStatusTracker.Route.Status.Builder()
                        .checkAddressTo(route.addressTo)
                        .setRouteRecordId(route._id)
                        .setRouteId(route.routeId)
                        .setState(route.state)
                        .getRouteStatus();
                Location location;
                // A route without both coordinates is added with a null location; "backend" is
                // only the label given as the Location provider name.
                if (route.toLatitude == null || route.toLongitude == null) {
                    location = null;
                } else {
                    location = new Location("backend");
                    location.setLatitude(route.toLatitude);
                    location.setLongitude(route.toLongitude);
                }
                statusTracker.addRoute(routeState, location);
            }

            statusTracker.finishedAddingRoutes();

            // Refreshes the options menu because the tracker's route state has changed.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Reads the list position of the long-pressed row from the context menu info.
     */
    public AlertDialog createAddMidpointDialog(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        return createAddMidpointDialog(info.position);
    }

    /**
     * Builds, but does not show, a dialog that asks for an address to insert at the given
     * position. The address text is passed to the tracker as typed, even if empty. The result
     * arrives later through onRouteInserted or onRouteNotInserted, and both of them hide the
     * spinner.
     */
    public AlertDialog createAddMidpointDialog(final int position) {
        final OrderDetailsActivity.RouteProjection route = getRoutes().get(position);

        final View view = activity.getLayoutInflater().inflate(R.layout.order_add_route, null);
        final AutoCompleteTextView addressField = (AutoCompleteTextView) view.findViewById(R.id.route_address_field);
        addressField.setAdapter(new AddressPredictingAdapter(activity, getOrderDetailsActivity()));
        return new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.order_details_add_midpoint_title, route.addressTo))
                .setView(view)
                .setIcon(R.drawable.ic_action_place)
                .setCancelable(false)
                .setPositiveButton(R.string.order_details_add_midpoint_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses any spinner still showing from an earlier action before
                        // replacing the field, so the old dialog is not left on screen without a
                        // reference.
                        if (shouldDismissDialog(progressDialog)) {
                            progressDialog.dismiss();
                        }

                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.order_details_route_adding));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        // The time recorded here is what hideProgressDialog measures against.
                        progressDialogDisplayedAt = new Date().getTime();

                        statusTracker.insertRoute(position, addressField.getText().toString());
                    }
                })
                .setNegativeButton(R.string.order_details_add_midpoint_button_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Same flow as the midpoint dialog, but the tracker's changeTargetAddress is called and the
     * result arrives through onTargetAddressChanged or onTargetAddressNotChanged; the cancel
     * button reuses the midpoint cancel label.
     */
    public AlertDialog createChangeTargetAddressDialog() {
        final View view = activity.getLayoutInflater().inflate(R.layout.order_add_route, null);
        final AutoCompleteTextView addressField =
                (AutoCompleteTextView) view.findViewById(R.id.route_address_field);
        addressField.setAdapter(new AddressPredictingAdapter(activity, getOrderDetailsActivity()));
        return new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.order_details_change_target_address_title))
                .setView(view)
                .setCancelable(false)
                .setIcon(R.drawable.ic_action_place)
                .setPositiveButton(R.string.order_details_change_target_address_positive,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldDismissDialog(progressDialog)) {
                            progressDialog.dismiss();
                        }

                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.order_details_changing_target_address));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        progressDialogDisplayedAt = new Date().getTime();

                        statusTracker.changeTargetAddress(addressField.getText().toString());
                    }
                })
                .setNegativeButton(R.string.order_details_add_midpoint_button_negative,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * When a row tap triggers the move, this callback runs on a pool thread, so each UI action is
     * posted with runOnUiThread. The spinner is hidden first for every result; results not matched
     * below do nothing further.
     */
    @Override
    public void onMovedWithResult(
            final int position,
            final OrderStatusTracker.MoveResult result,
            final Bundle extras
    ) {
        Log.d(TAG, String.format("Position %d, result of move: %s", position, result));

        if ((activity != null) && !isDetached()) {
            if (progressDialog != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }

            if (result == OrderStatusTracker.MoveResult.FINISHED_ALL) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hideProgressDialog may only have scheduled the dismissal for later, so
                        // the spinner is dismissed directly here before the activity finishes; any
                        // error from dismissing is ignored.
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Throwable throwable) {
                                // do nothing
                            }

                        }

                        final Intent closeOrderIntent = new Intent(activity, CloseOrderActivity.class);
                        closeOrderIntent.putExtra("orderId", orderId);
                        closeOrderIntent.putExtra("orderRecordId", orderRecordId);
                        closeOrderIntent.putExtra("paymentTypeId", paymentTypeId);
                        closeOrderIntent.putExtra("allowedPaymentTypes", allowedPaymentTypes);
                        // extras must be non-null for FINISHED_ALL; getDouble yields 0.0 if
                        // totalDistance is absent.
                        closeOrderIntent.putExtra("totalDistance", extras.getDouble("totalDistance"));
                        closeOrderIntent.putExtra("fixedTariffs", fixedTariffs);
                        closeOrderIntent.putExtra("tariffPrice", tariffPrice);
                        closeOrderIntent.putExtra("currencyCode", currencyCode);

                        // Done before starting CloseOrderActivity and finishing this activity.
                        ActivityHelper.clearLastActivity(activity);
                        activity.startActivity(closeOrderIntent);
                        activity.finish();
                    }
                });
            } else if (result == OrderStatusTracker.MoveResult.UNSPECIFIED_TARGET) {
                // Set before the dialog opens, so that a successful insertion at position 0
                // retries the move from there.
                moveToNextOnRouteInserted = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createAddMidpointDialog(0).show();
                    }
                });
            } else if (result == OrderStatusTracker.MoveResult.ERROR) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.order_details_move_error, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (result == OrderStatusTracker.MoveResult.ALREADY_PASSED) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.order_details_move_already_passed, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (result == OrderStatusTracker.MoveResult.NOT_YET_AVAILABLE) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.order_details_move_not_yet_available, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Only rebuilds the options menu; the menu contents come from the activity's menu callbacks.
     */
    @Override
    public void onOrderCancelAvailabilityChanged() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void onRouteInserted() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();

                    Toast.makeText(
                            activity,
                            R.string.order_details_route_inserted,
                            Toast.LENGTH_SHORT
                    ).show();

                    // The continuation triggered by UNSPECIFIED_TARGET calls moveToNextState on
                    // the UI thread, unlike a row tap; the flag is cleared after each successful
                    // insertion whether or not it was set.
                    if (moveToNextOnRouteInserted) {
                        statusTracker.moveToNextState(0);
                    }
                    moveToNextOnRouteInserted = false;
                }
            });
        }
    }

    /**
     * Hides the spinner and reports the failure; moveToNextOnRouteInserted is left as it is.
     */
    @Override
    public void onRouteNotInserted() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();

                    Toast.makeText(
                            activity,
                            R.string.order_details_route_not_inserted,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }

    @Override
    public void onTargetAddressChanged() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();

                    Toast.makeText(
                            activity,
                            R.string.order_details_target_address_changed,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }

    @Override
    public void onTargetAddressNotChanged() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();

                    Toast.makeText(
                            activity,
                            R.string.order_details_target_address_not_changed,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }

    /**
     * True only when the fragment's view is attached to a window (it has a window token) and the
     * dialog is currently showing; otherwise dismiss is skipped.
     */
    private boolean shouldDismissDialog(final Dialog dialog) {
        final View currentView = getView();
        return (currentView != null) && (currentView.getWindowToken() != null) && (dialog != null) &&
                dialog.isShowing();
    }

    public void hideProgressDialog() {
        hideProgressDialog(null);
    }

    /**
     * Keeps the spinner visible for at least one second. For example, if it was shown at 10,000 ms
     * and hiding is requested at 10,300 ms, diff is 300, so dismissal is posted 700 ms later. When
     * no spinner was shown, the stored time is 0, diff is large and dismissal is immediate. The
     * then runnable always runs through the handler, never synchronously, and only after the state
     * has been reset.
     */
    public void hideProgressDialog(Runnable then) {
        final long now = new Date().getTime();
        final long diff = Math.abs(now - progressDialogDisplayedAt);

        if ( diff < 1000L ) {
            // hide after a second from opening.
            final Runnable finalThen = then;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // progressDialog is read when the delayed runnable runs, not when it was
                    // posted.
                    if (shouldDismissDialog(progressDialog)) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    progressDialogDisplayedAt = 0L;
                    if (finalThen != null) finalThen.run();
                }
            }, (1000L - diff));
        } else {
            // hide immediately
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
     * Throws ClassCastException if the host activity is not an OrderDetailsActivity.
     */
    public OrderDetailsActivity getOrderDetailsActivity() {
        return (OrderDetailsActivity) activity;
    }

    /**
     * Handles row taps; the work is passed as the runnable argument to the host activity's
     * hideProgressDialog.
     */
    private class RouteClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            getOrderDetailsActivity().hideProgressDialog(new Runnable() {
                @Override
                public void run() {
                    // An order is being tracked; move on only if it is this one.
                    if (!OrderStatusTracker.canStartTrackingNewOrder()) {
                        // The move is made only when this fragment's tracker is the one tracking
                        // an order; a tracker for a different order gets the tracking-another
                        // dialog.
                        if (statusTracker.isTrackingOrder()) {
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.order_details_moving_state_subtitle));
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                            progressDialogDisplayedAt = new Date().getTime();

                            // moveToNextState runs on a pool thread, so its result arrives in
                            // onMovedWithResult off the UI thread.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    statusTracker.moveToNextState(position);
                                    return null;
                                }
                            }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
                        } else {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.order_details_tracking_another)
                                    .setIcon(R.drawable.ic_action_warning)
                                    .setNeutralButton("OK", null)
                                    .show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.order_details_start_needed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private class RoutesAdapter extends BaseAdapter {

        /**
         * A null or empty list only invalidates the data set and leaves routes unchanged.
         * Otherwise it counts the entries whose addressTo is non-empty and keeps that many from
         * the front. For example, ["A","B",""] gives a count of 2, so the list becomes the sublist
         * A, B.
         */
        protected void setRoutesProjections(final List<OrderDetailsActivity.RouteProjection> list) {
            if (list == null || list.size() < 1) {
                notifyDataSetInvalidated();
            } else {
                int end = 0;
                for (final OrderDetailsActivity.RouteProjection route : list) {
                    if (!route.addressTo.isEmpty()) {
                        end++;
                    }
                }
                if (end == list.size()) {
                    routes = list;
                } else {
                    routes = list.subList(0, end);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return routes.size();
        }

        @Override
        public Object getItem(final int position) {
            return routes.get(position);
        }

        /**
         * Uses the route's record id as the row id.
         */
        @Override
        public long getItemId(final int position) {
            return routes.get(position)._id;
        }

        /**
         * Reuses convertView when the list offers one; both paths fill in the text and the check
         * mark.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = buildNewView(position, parent);
            } else {
                view = convertView(position, convertView);
            }
            return view;
        }

        private View buildNewView(final int position, final ViewGroup parent) {
            // Inflated against the parent for layout parameters but not attached, as the adapter
            // contract requires.
            final View view = LayoutInflater.from(activity).inflate(R.layout.list_item_checked, parent, false);
            setText(position, view);
            final ListItemChecked text1 = (ListItemChecked) view.findViewById(android.R.id.text1);
            setCheckMark(position, text1);
            return view;
        }

        private View convertView(final int position, View view) {
            setText(position, view);
            final ListItemChecked text1 = (ListItemChecked) view.findViewById(android.R.id.text1);
            setCheckMark(position, text1);
            return view;
        }

        /**
         * Shows addressTo in text1 and addressToExt in text2 inside the address_ext layout, with
         * the n_a string as a fallback when the extension is null or empty.
         */
        private void setText(final int position, final View view) {
            final ListItemChecked text1 = (ListItemChecked) view.findViewById(android.R.id.text1);
            final TextView text2 = (TextView) ((LinearLayout) view.findViewById(R.id.address_ext)).
                    findViewById(android.R.id.text2);

            text1.setText(routes.get(position).addressTo);

            final String addressExtText = routes.get(position).addressToExt;
            if (addressExtText != null && !addressExtText.isEmpty()) {
                text2.setText(addressExtText);
            } else {
                text2.setText(getString(R.string.n_a));
            }
        }

        /**
         * IDLE and DRIVING are shown unchecked, WAITING is checked with a clock icon, and FINISHED
         * is checked with a tick; a state not listed leaves the recycled view's previous mark in
         * place.
         */
        private void setCheckMark(final int position, final ListItemChecked view) {
            switch (routes.get(position).state) {
                case IDLE:
                case DRIVING:
                {
                    view.setCheckMarkDrawable(R.drawable.ic_ok_not_checked);
                    view.setChecked(false);
                    break;
                }
                case WAITING:
                {
                    view.setCheckMarkDrawable(R.drawable.ic_time);
                    view.setChecked(true);
                    break;
                }
                case FINISHED:
                {
                    view.setCheckMarkDrawable(R.drawable.ic_ok_checked);
                    view.setChecked(true);
                    break;
                }
            }
        }
    }
}
