/*
 * Shows one street order in two tabs, a summary and its route, after claiming the order in the
 * status tracker. It also offers a static entry point that lets the user create such an order from
 * a non-cancelable dialog. Creation looks up the current address or location, calls the order API,
 * saves the returned order in the local database, and then opens this screen for it, marking the
 * order as driven in the API preferences. While visible, the screen closes itself when the user
 * signs out or the background service reports this order removed.
 */
package com.pelbetix.orders;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.OrderStatusTracker;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.lib.android.FragmentsTabListener;
import com.pelbetix.lib.android.ToastHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.ClientGetter;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.services.APICommand;
import com.pelbetix.services.BackgroundCommand;
import com.pelbetix.services.BackgroundServiceListener;
import com.pelbetix.services.BackgroundServiceListenerImpl;
import com.pelbetix.services.CurrentAddressGetterCommand;
import com.pelbetix.services.DatabaseCommand;
import com.pelbetix.sign.SignOutHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects the extras orderId, orderRecordId and allowedPaymentTypes; missing ones read as 0, 0 and
 * 1.
 */
public class StreetOrderDetailsActivity extends Activity implements SignOutHelper.OnSignedOutListener {
    private static final String TAG = StreetOrderDetailsActivity.class.getSimpleName();

    /**
     * Built lazily by getBackgroundServiceListener, so onResume and onPause register and
     * unregister the same instance.
     */
    private BackgroundServiceListener backgroundServiceListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getActionBar();
        assert (actionBar != null);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        setTitle(R.string.street_order_title);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // parent Intent tells us which order we are showing details of
        final Long orderId = getIntent().getLongExtra("orderId", 0);

        // setup order details fragment arguments
        Bundle orderDetailsFragmentArguments = new Bundle(1);
        // Both tab fragments share this one bundle: the local record id, the server order id and
        // the allowed payment types value, which defaults to 1.
        orderDetailsFragmentArguments.putLong("orderRecordId", getIntent().getLongExtra("orderRecordId", 0));
        orderDetailsFragmentArguments.putLong("orderId", orderId);
        orderDetailsFragmentArguments.putLong("allowedPaymentTypes", getIntent().getLongExtra("allowedPaymentTypes", 1));

        // Claims status tracking for this order. If that throws, a non-cancelable dialog is shown
        // whose only button finishes the activity, while the tabs are still built underneath it.
        OrderStatusTracker orderStatusTracker = OrderStatusTracker.getForStreetOrder(orderId);
        try {
            orderStatusTracker.moveToInitialState();
        }
        catch (OrderStatusTracker.CanNotStartTrackingOrder e) {
            OrderStatusTracker.CanNotStartTrackingOrder.Reason reason = e.getReason();
            // Another order is already being tracked, so the user is told so instead of being
            // asked to retry, and nothing is logged.
            if (reason == OrderStatusTracker.CanNotStartTrackingOrder.Reason.ALREADY_TRACKING_ANOTHER) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.tracking_another_order)).setCancelable(false)
                        .setIcon(R.drawable.ic_action_warning)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .show();
            } else {
                // Any other reason is unexpected, so the user is asked to retry and the exception
                // is logged at the level reserved for conditions that should never occur.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.please_retry)).setCancelable(false)
                        .setIcon(R.drawable.ic_action_warning)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .show();

                Log.wtf(TAG, e);
            }
        }

        // The summary tab is added first but is not selected.
        ActionBar.Tab orderDetailsTab = actionBar.newTab()
                .setText(R.string.order_details_overview)
                .setIcon(R.drawable.ic_action_about)
                .setTabListener(new FragmentsTabListener<>(this, "summary", StreetOrderSummaryFragment.class,
                        orderDetailsFragmentArguments));

        actionBar.addTab(orderDetailsTab);

        ActionBar.Tab orderRouteTab = actionBar.newTab()
                .setText(R.string.order_details_route)
                .setIcon(R.drawable.ic_action_place)
                .setTabListener(new FragmentsTabListener<>(this, "route", StreetOrderRouteFragment.class,
                        orderDetailsFragmentArguments));

        // Passing true selects the route tab, so the screen opens on the route.
        actionBar.addTab(orderRouteTab, true);

        forceTabs();
    }

    /**
     * Calls the action bar implementation's non-public setHasEmbeddedTabs(false) through
     * reflection, so the tabs are not embedded in the bar itself. getDeclaredMethod searches only
     * the runtime class, not its superclasses, so the call happens only if that class declares the
     * method.
     */
    private void forceTabs() {
        try {
            ActionBar actionBar = getActionBar();
            assert (actionBar != null);
            Method mSetHasEmbeddedTabsMethod = actionBar.getClass()
                    .getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            // The method is not public, so access checks must be turned off before invoke.
            mSetHasEmbeddedTabsMethod.setAccessible(true);
            mSetHasEmbeddedTabsMethod.invoke(actionBar, false);
        }
        catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // tabs stay as the action bar places them
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // The home button navigates to this activity's declared parent and consumes the event;
        // every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);

                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Entry point for other screens. It shows the new-order dialog over parentActivity; the order
     * screen itself starts only after creation succeeds.
     */
    public static void handleNewOrder(Activity parentActivity) {
        createAddNewOrderDialog(parentActivity).show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sign-out listening spans onStart to onStop, so a sign-out while the screen is stopped
        // does not reach onSignedOut.
        SignOutHelper.registerListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu each time the screen returns to the foreground.
        invalidateOptionsMenu();

        // Paired with the unregister in onPause, so removed-order notices are handled only while
        // the screen is in the foreground.
        getBackgroundServiceListener().register();
    }

    @Override
    public void onPause() {
        // Unregisters before the superclass pause, mirroring onResume, which registers after the
        // superclass resume.
        getBackgroundServiceListener().unregister();

        super.onPause();
    }

    @Override
    protected void onStop() {
        SignOutHelper.unregisterListener(this);

        super.onStop();
    }

    /**
     * Returns the single listener and builds it on first use. Its removed-order callback closes
     * this screen only when the reported id equals the orderId extra, so removals of other orders
     * are ignored.
     */
    private BackgroundServiceListener getBackgroundServiceListener() {
        if (backgroundServiceListener == null) {
            backgroundServiceListener = new BackgroundServiceListenerImpl(this);
            backgroundServiceListener.setOnServiceDetectedRemovedOrderListener(
                    new BackgroundServiceListenerImpl.DefaultOnServiceDetectedRemovedOrderListener() {
                        @Override
                        public void onServiceDeletedOrder(Long orderId, String status) {
                            // The boxed id is compared by value with the extra, which reads as 0
                            // when missing.
                            if (orderId.equals(getIntent().getLongExtra("orderId", 0))) {
                                finish();
                            }
                        }
                    });
        }
        return backgroundServiceListener;
    }

    /**
     * Builds the dialog without showing it. It holds the order_add_route layout with an
     * autocompleting address field, and back or outside taps cannot cancel it, so only its two
     * buttons close it.
     */
    private static AlertDialog createAddNewOrderDialog(final Activity activity) {
        View content = activity.getLayoutInflater().inflate(R.layout.order_add_route, null);
        final AutoCompleteTextView addressField = setUpNewOrderAutoCompleteAdapter(activity, content);

        return new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.new_order_add_target_title))
                .setView(content)
                .setIcon(R.drawable.ic_action_place)
                .setCancelable(false)
                .setPositiveButton(R.string.new_order_add_target_button_positive,
                        new OnCreateNewOrderClickListener(activity, addressField))
                .setNegativeButton(R.string.new_order_add_target_button_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Gives the dialog's address field an AddressPredictingAdapter built with the client getter
     * below.
     */
    private static AutoCompleteTextView setUpNewOrderAutoCompleteAdapter(Activity activity, View content) {
        AutoCompleteTextView addressField = (AutoCompleteTextView) content.findViewById(R.id.route_address_field);
        addressField.setAdapter(new AddressPredictingAdapter(activity, getClientGetter(activity)));
        return addressField;
    }

    /**
     * Reuses the activity when it already is a ClientGetter. Otherwise each getClient call builds
     * a new Client and returns null, after logging, when construction throws
     * MalformedURLException, so callers must accept a null client.
     */
    private static ClientGetter getClientGetter(final Activity activity) {
        return activity instanceof ClientGetter
                ? (ClientGetter) activity
                : new ClientGetter() {
            @Override
            public Client getClient() {
                Client retVal;
                try {
                    retVal = new Client(activity);
                }
                catch (MalformedURLException e) {
                    Log.wtf(TAG, e);
                    retVal = null;
                }
                return retVal;
            }
        };
    }

    /**
     * Closes the screen as soon as the session ends, through the registration made in onStart.
     */
    @Override
    public void onSignedOut() {
        finish();
    }

    /**
     * Positive-button handler of the new-order dialog. It keeps the activity and the address field
     * because the whole creation flow runs in async callbacks long after the click.
     */
    private static class OnCreateNewOrderClickListener implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final AutoCompleteTextView addressField;

        private OnCreateNewOrderClickListener(Activity activity, AutoCompleteTextView addressField) {
            this.activity = activity;
            this.addressField = addressField;
        }

        @Override
        public void onClick(DialogInterface originalDialog, int id) {
            // The is_driving_order preference, which is set once a created order is saved, blocks
            // creating a second order; when missing it reads as false.
            if (!ApiHelper.apiPreferences(activity).getBoolean("is_driving_order", false)) {
                // Input that is blank after trimming is refused with a toast, so only a real
                // destination starts the flow.
                String addressTo = addressField.getText().toString().trim();
                if (!addressTo.isEmpty()) {
                    // The spinner stays up until one of the callbacks in createOrder dismisses it.
                    final ProgressDialog dismissOnFinishDialog = createAndShowProgressDialog(activity);
                    createOrder(dismissOnFinishDialog);
                }
                else {
                    Toast.makeText(activity, R.string.street_order_cant_create_empty_address, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(activity, R.string.street_order_cant_create_already_driving, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Shows a non-cancelable, indeterminate spinner so the user cannot act while the order is
         * created; the caller owns it and must dismiss it.
         */
        private ProgressDialog createAndShowProgressDialog(Activity activity) {
            ProgressDialog retVal = new ProgressDialog(activity);
            retVal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            retVal.setCancelable(false);
            retVal.setMessage(activity.getResources().getString(R.string.new_order_creating));
            retVal.setIndeterminate(true);
            retVal.show();
            return retVal;
        }

        /**
         * Runs three async steps in order: get the current address, call the order API, then save
         * the order locally. A failure at any step dismisses the progress dialog, and success
         * opens the order screen.
         */
        private void createOrder(final DialogInterface dismissOnFinishDialog) {
            // the order starts at the current address, or at the raw location if it could not be geocoded
            new CurrentAddressGetterCommand()
                    .executeAsync(activity, new CurrentAddressGetterCommand.Callback() {
                        @Override
                        public void onCommandExecuted(Pair<Address, Location> locationData) {
                            // The token falls back to the literal "none" when none is stored.
                            String token = ApiHelper.apiPreferences(activity).getString("token", "none");
                            API.Call createOrderCall = null;

                            // A geocoded address is preferred and sent as its lines joined by
                            // commas; otherwise the raw Location is sent. In both cases the
                            // destination is the field's text as read at this point.
                            if (locationData.getLeft() != null) {
                                createOrderCall = API.Order.createOrderFromStreet(
                                        token,
                                        getReadableAddress(locationData.getLeft()),
                                        addressField.getText().toString());
                            }
                            else if (locationData.getRight() != null) {
                                createOrderCall = API.Order.createOrderFromStreet(
                                        token,
                                        locationData.getRight(),
                                        addressField.getText().toString());
                            }

                            // Neither an address nor a location came back, which is reported with
                            // the same text as a NO_LOCATION failure.
                            if (createOrderCall == null) {
                                dismissOnFinishDialog.dismiss();
                                Toast.makeText(activity, getCreateNewOrderErrorText(CurrentAddressGetterCommand.Failure.Reason.NO_LOCATION), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                new APICommand(createOrderCall)
                                        .executeAsync(activity, new APICommand.Callback() {
                                            // The save listener fills these fields during the
                                            // database step, and the success callback reads them
                                            // afterwards. They live on this callback object
                                            // because inner classes cannot assign captured locals.
                                            private Long orderRecordId = null;
                                            private Long orderId = null;
                                            private Long allowedPaymentTypes = null;

                                            @Override
                                            public void onCommandExecuted(JSONObjectReader data) {
                                                Log.d(TAG, "Got new order");
                                                // The response must hold a data object that holds
                                                // the order; without data the flow ends with an
                                                // unexpected-response toast.
                                                data = data.readObject("data");
                                                if (data != null) {
                                                    final JSONObjectReader order = data.readObject("order");
                                                    new DatabaseCommand(activity) {
                                                        @Override
                                                        public Pair<Void, Void> execute() {
                                                            try {
                                                                // The save runs inside a global transaction. The
                                                                // finally block closes the database even if saving
                                                                // throws, and in that case reportSuccess is skipped.
                                                                beginGlobalTransaction();
                                                                OrderHelper.saveOrder(activity, order, getWritableDatabase(), new OrderHelper.OnOrderSavedListener() {
                                                                    @Override
                                                                    public void onOrderSaved(Long recordId, Long id, ContentValues entity) {
                                                                        orderRecordId = recordId;
                                                                        orderId = id;
                                                                        // Taken from the saved row's values, so it is null
                                                                        // when that key is absent.
                                                                        allowedPaymentTypes = entity.getAsLong("allowed_payment_types");
                                                                    }
                                                                });
                                                                endGlobalTransaction();
                                                                reportSuccess();

                                                                // There is no payload to return, so both sides of
                                                                // the pair are null.
                                                                return Pair.of(null, null);
                                                            }
                                                            finally {
                                                                close();
                                                            }
                                                        }

                                                        // These handlers are left empty; the follow-up
                                                        // happens in the callback passed to executeAsync.
                                                        @Override
                                                        public void handleSuccess(Void successValue) {
                                                        }

                                                        @Override
                                                        public void handleFailure(Void failureValue) {
                                                        }

                                                        @Override
                                                        public void handleFailure() {
                                                        }
                                                    }.executeAsync(activity, new DatabaseCommand.Callback() {
                                                        // Runs after the save. It opens the order screen
                                                        // with the ids captured by the save listener, then
                                                        // records the order as driven with a synchronous
                                                        // commit, which makes the next new-order attempt
                                                        // refuse.
                                                        @Override
                                                        public void onCommandExecuted(Void nothing) {
                                                            Intent intent = new Intent(activity, StreetOrderDetailsActivity.class);
                                                            intent.putExtra("orderRecordId", orderRecordId);
                                                            intent.putExtra("orderId", orderId);
                                                            intent.putExtra("allowedPaymentTypes", allowedPaymentTypes);
                                                            dismissOnFinishDialog.dismiss();
                                                            activity.startActivity(intent);
                                                            ApiHelper.apiPreferences(activity)
                                                                    .edit()
                                                                    .putBoolean("is_driving_order", true)
                                                                    .putLong("driven_order_id", orderId)
                                                                    .putLong("driven_order_record_id", orderRecordId)
                                                                    .commit();
                                                        }

                                                        // A database failure only closes the spinner, and no
                                                        // message is shown.
                                                        @Override
                                                        public void onCommandFailed(BackgroundCommand.Failure failure) {
                                                            dismissOnFinishDialog.dismiss();
                                                        }
                                                    });
                                                }
                                                else {
                                                    dismissOnFinishDialog.dismiss();
                                                    Toast.makeText(activity, R.string.error_unexpected_response, Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            // Server messages in the error result are shown as
                                            // toasts when present: a result holding a "messages"
                                            // array returns early after toasting them. If any
                                            // level is missing, the generic unexpected-response
                                            // toast is shown instead.
                                            @Override
                                            public void onCommandFailed(APICommand.Failure failure) {
                                                dismissOnFinishDialog.dismiss();

                                                Response response = failure.getErrorResponse();
                                                if (response != null) {
                                                    JSONObject result = response.getResult();
                                                    if (result != null) {
                                                        JSONArray messages = result.optJSONArray("messages");
                                                        if (messages != null) {
                                                            ToastHelper.toastMessages(activity, new JSONArrayReader(messages), Toast.LENGTH_SHORT);
                                                            return;
                                                        }
                                                    }
                                                }

                                                Toast.makeText(activity, R.string.error_unexpected_response, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }

                        // The location lookup itself failed, and its reason selects the toast
                        // text.
                        @Override
                        public void onCommandFailed(CurrentAddressGetterCommand.Failure failure) {
                            dismissOnFinishDialog.dismiss();

                            Toast.makeText(activity, getCreateNewOrderErrorText(failure.getReason()), Toast.LENGTH_SHORT).show();
                        }

                        private String getReadableAddress(Address address) {
                            List<String> retVal = new LinkedList<>();

                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                // Adding at index i appends, because i always equals the list size
                                // here.
                                retVal.add(i, address.getAddressLine(i));
                            }

                            return TextUtils.join(", ", retVal);
                        }

                        // Maps each failure reason to fixed English text. A reason not listed
                        // gives an empty string, so its toast appears blank.
                        private CharSequence getCreateNewOrderErrorText(CurrentAddressGetterCommand.Failure.Reason reason) {
                            String retVal;

                            switch (reason) {
                                case NO_GEOCODER:
                                    retVal = "No geocoder available";
                                    break;
                                case NO_LOCATION:
                                    retVal = "No location available";
                                    break;
                                case NOT_GEOCODED:
                                    retVal = "Not geocoded";
                                    break;
                                case IO_ERROR:
                                    retVal = "I/O Error";
                                    break;
                                default:
                                    retVal = "";
                                    break;
                            }

                            return retVal;
                        }
                    });
        }
    }
}
