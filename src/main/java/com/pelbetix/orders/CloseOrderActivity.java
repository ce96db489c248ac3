/*
 * Lets a driver finish an order: the driver enters a price and a distance, picks a payment method,
 * may run a card payment or a card read on a Bluetooth payment terminal, and then sends the close
 * request to the server and deletes the local order. The close button or the Done key calls
 * closeOrder. It checks the two fields and opens the payment dialog.
 * OnPaymentMethodConfirmedListener then branches on paymentTypeId to a plain confirmation, to a
 * terminal sale or to a customer card read. The terminal paths chain runWithBluetoothEnabled,
 * startIngenicoService and runWithIngenicoBound, and the last of these waits on ingenicoLock until
 * the service connection publishes ingenicoService. Confirming the close runs createCloseOrderTask
 * on a worker thread and finishes the activity without waiting for the server.
 */
package com.pelbetix.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.Constants;
import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.OrderStatusTracker;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.database.Schema;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.android.AppVersion;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.android.CurrencyHelper;
import com.pelbetix.lib.android.ToastHelper;
import com.pelbetix.lib.ingenico.IngenicoHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.services.APICommand;
import com.pelbetix.services.BackgroundServiceListener;
import com.pelbetix.services.BackgroundServiceListenerImpl;
import com.ingenico.pclservice.PclService;
import com.ingenico.pclservice.TransactionIn;
import com.ingenico.pclservice.TransactionOut;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the order identifiers, payment settings and tariff data taken from the launching intent in
 * fields. Main-thread callbacks and background tasks share those fields. The terminal binding
 * state is the only part guarded by a lock.
 */
public class CloseOrderActivity extends Activity {
    private static final String TAG = CloseOrderActivity.class.getSimpleName();

    /**
     * Guards ingenicoService and ingenicoBound. The connection callbacks, onPause and the waiting
     * task in runWithIngenicoBound all use them. The condition is signalled on both connect and
     * disconnect, so a waiter always wakes up and checks ingenicoBound again instead of assuming
     * the bind worked.
     */
    private final Lock ingenicoLock = new ReentrantLock();
    private final Condition ingenicoBoundCondition = ingenicoLock.newCondition();

    /**
     * Runs the runnable parked by runWithBluetoothEnabled once the adapter reports it is on. Only
     * ACTION_STATE_CHANGED has a case here, so other registered actions fall through and do
     * nothing.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        // With nothing parked, a state change is ignored.
                        runWhenBluetoothConnected.ifPresent(new Consumer<Runnable>() {
                            @Override
                            public void accept(final Runnable runnable) {
                                // A missing extra defaults to STATE_OFF, so nothing runs unless
                                // the adapter reports it is on. The parked runnable runs once.
                                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                                if (state == BluetoothAdapter.STATE_ON) {
                                    runWhenBluetoothConnected = Optional.empty();
                                    runnable.run();
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }
    };

    private EditText priceField = null;
    private EditText distanceField = null;
    /**
     * Declared volatile because worker threads read it in createCloseOrderTask and deleteOrder,
     * while the main thread sets it in onCreate.
     */
    private volatile Long orderId = 0L;
    private volatile Long orderRecordId = 0L;
    /**
     * An index into paymentMethods, not a payment id. The payment dialog uses it as the checked
     * item.
     */
    private int selectedPaymentMethod = 0;
    /**
     * Non-null only between onServiceConnected and the next disconnect or onPause. Read and write
     * it together with ingenicoBound while holding ingenicoLock.
     */
    private PclService ingenicoService = null;
    private boolean ingenicoBound = false;
    /**
     * The framework delivers these callbacks on the main thread. Each one updates the pair of
     * fields under the lock and then signals, so a task blocked in runWithIngenicoBound sees both
     * values change together.
     */
    private ServiceConnection ingenicoConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Log.v(TAG, "Ingenico service connected");

            // Taking the lock before publishing the service stops a waiter from seeing
            // ingenicoBound true while ingenicoService is still null.
            ingenicoLock.lock();

            // Called when the connection with the service is established
            // Because we have bound to an explicit same application service,
            // we have been given a PclService instance that we can use to directly
            // call Pcl service methods
            final PclService.LocalBinder binder = (PclService.LocalBinder)service;

            // Returns the Pcl service
            ingenicoService = binder.getService();
            ingenicoBound = true;

            // Condition.signal must be called while holding ingenicoLock. It wakes the task
            // waiting in runWithIngenicoBound, which then finds ingenicoBound true and runs its
            // work.
            ingenicoBoundCondition.signal();

            ingenicoLock.unlock();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.v(TAG, "Ingenico service disconnected");

            ingenicoLock.lock();

            // Called when the connection with the service disconnects unexpectedly
            ingenicoService = null;
            ingenicoBound = false;

            // Signalling on disconnect as well wakes a waiter early. It finds ingenicoBound false
            // and reports the terminal error instead of waiting out the full ten seconds.
            ingenicoBoundCondition.signal();

            ingenicoLock.unlock();
        }
    };
    /**
     * Reassigned by runWithIngenicoBound and startIngenicoCancelTransaction. The result handlers
     * dismiss whichever dialog is current when they run.
     */
    private ProgressDialog progressDialog = null;
    private BackgroundServiceListener backgroundServiceListener = null;
    /**
     * The payment id, 1 to 6, as used in buildPaymentMethods. It starts from the intent and is
     * replaced when the user taps an item. OnPaymentMethodConfirmedListener branches on it, and
     * the close request sends it.
     */
    private short paymentTypeId = 0;
    /**
     * A bit mask. Each Schema.Order.PaymentTypeBin flag that is set adds one entry to
     * paymentMethods.
     */
    private long allowedPaymentTypes = 0;
    private List<Map<String, Object>> paymentMethods = null;
    /**
     * Holds at most one runnable. A second call to runWithBluetoothEnabled while the adapter is
     * still off replaces the first, and only the later one runs.
     */
    private Optional<? extends Runnable> runWhenBluetoothConnected = Optional.empty();
    private Optional<BluetoothAdapter> bluetoothAdapter = Optional.empty();
    /**
     * Kilometres, after the division in onCreate. Both menu actions copy it into the distance
     * field.
     */
    private double totalDistance = 0;
    /**
     * Each entry has "from", "to" and "price" keys. getSerializableExtra overwrites the empty
     * default with null when the extra is absent, so onOptionsItemSelected checks for null.
     */
    private List<Map<String, Object>> fixedTariffs = Collections.emptyList();
    /**
     * The price per kilometre that the autocomplete action multiplies by totalDistance.
     */
    private double tariffPrice = 0;
    /**
     * Used only to format the fixed tariff prices. Terminal and logging amounts use
     * Constants.CURRENCY_CODE_CZK.
     */
    private String currencyCode = null;

    /**
     * The unchecked warning comes from the cast of the serializable tariff list.
     * buildPaymentMethods must run after paymentTypeId and allowedPaymentTypes are read, because
     * it uses both to pick the preselected entry.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.order_close);

        priceField = (EditText) findViewById(R.id.close_price);
        distanceField = (EditText) findViewById(R.id.close_distance);

        final Intent intent = getIntent();
        orderId = intent.getLongExtra("orderId", 0L);
        // The id stays registered with BackgroundServiceListenerImpl until
        // OnCloseOrderConfirmedListener or onDestroy removes it.
        BackgroundServiceListenerImpl.addClosingOrderId(orderId);
        orderRecordId = intent.getLongExtra("orderRecordId", 0L);
        // Passing the field as the default keeps 0 when the extra is missing, and 0 matches no
        // payment method.
        paymentTypeId = intent.getShortExtra("paymentTypeId", paymentTypeId);
        allowedPaymentTypes = intent.getLongExtra("allowedPaymentTypes", allowedPaymentTypes);
        // The tracker reports metres; the form and the tariff work in kilometres.
        totalDistance = intent.getDoubleExtra("totalDistance", 0) / 1000;
        fixedTariffs = (List<Map<String, Object>>) intent.getSerializableExtra("fixedTariffs");
        tariffPrice = intent.getDoubleExtra("tariffPrice", 0);
        currencyCode = intent.getStringExtra("currencyCode");
        // Builds the dialog entries once. Later changes to allowedPaymentTypes would not show up.
        buildPaymentMethods();

        // Don‘t let the screen turn off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final View button = findViewById(R.id.close_button);
        button.setOnClickListener(new OnCloseOrderClickListener());

        // getDefaultAdapter returns null on devices without Bluetooth. The Optional carries that
        // case, so runWithBluetoothEnabled and onDestroy test for presence.
        bluetoothAdapter = Optional.ofNullable(BluetoothAdapter.getDefaultAdapter());
        bluetoothAdapter.ifPresent(new Consumer<BluetoothAdapter>() {
            @Override
            public void accept(final BluetoothAdapter bluetoothAdapter) {
                // Register for broadcasts when a device is discovered.
                final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                // Register for broadcasts when the Bluetooth state changes.
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Registered only when an adapter exists. onDestroy unregisters under the same
                // condition, so the two calls stay paired.
                registerReceiver(bluetoothBroadcastReceiver, filter);
            }
        });

        ((TextView) findViewById(R.id.close_distance)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionIsDone(actionId, event)) {
                    closeOrder();
                }
                // Returns true for every action, so the field consumes all editor actions,
                // including those that do not close the order.
                return true;
            }

            private boolean actionIsDone(final int actionId, final KeyEvent event) {
                // Accepts Done when no key event comes with it, as from a soft keyboard, or only
                // on key-down. A down and up pair therefore calls closeOrder at most once.
                return (actionId == EditorInfo.IME_ACTION_DONE) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN);
            }
        });
    }

    /**
     * Adds entries in a fixed order: cash, electronic card, invoice, customer card, disposable
     * card and cheque, each a map with "id" and "name". For example, with only the CASH and
     * INVOICE bits set and paymentTypeId 3, the list is [cash, invoice] and selectedPaymentMethod
     * becomes 1. If paymentTypeId matches no listed entry, selectedPaymentMethod keeps its value
     * and paymentTypeId is unchanged until an item is tapped.
     */
    private void buildPaymentMethods() {
        paymentMethods = new ArrayList<>(6);
        final long apt = allowedPaymentTypes;
        // The equality test requires every bit of the flag to be set in the mask, not just any of
        // them.
        if ((apt & Schema.Order.PaymentTypeBin.CASH) == Schema.Order.PaymentTypeBin.CASH) {
            final Map<String, Object> cash = new HashMap<>(2);
            // Stored as a Short because OnPaymentMethodSelectedListener casts the value back to
            // Short.
            cash.put("id", (short) 1);
            cash.put("name", getResources().getText(R.string.payment_method_cash));
            if (paymentTypeId == 1) {
                // The size before the add is the index this entry is about to take.
                selectedPaymentMethod = paymentMethods.size();
            }
            paymentMethods.add(cash);
        }
        if ((apt & Schema.Order.PaymentTypeBin.ELECTRONIC_CARD) == Schema.Order.PaymentTypeBin.ELECTRONIC_CARD) {
            final Map<String, Object> electronicCard = new HashMap<>(2);
            electronicCard.put("id", (short) 2);
            electronicCard.put("name", getResources().getText(R.string.payment_method_electronic_card));
            if (paymentTypeId == 2) {
                selectedPaymentMethod = paymentMethods.size();
            }
            paymentMethods.add(electronicCard);
        }
        if ((apt & Schema.Order.PaymentTypeBin.INVOICE) == Schema.Order.PaymentTypeBin.INVOICE) {
            final Map<String, Object> invoice = new HashMap<>(2);
            invoice.put("id", (short) 3);
            invoice.put("name", getResources().getText(R.string.payment_method_invoice));
            if (paymentTypeId == 3) {
                selectedPaymentMethod = paymentMethods.size();
            }
            paymentMethods.add(invoice);
        }
        if ((apt & Schema.Order.PaymentTypeBin.CUSTOMER_CARD) == Schema.Order.PaymentTypeBin.CUSTOMER_CARD) {
            final Map<String, Object> customerCard = new HashMap<>(2);
            customerCard.put("id", (short) 4);
            customerCard.put("name", getResources().getText(R.string.payment_method_customer_card));
            if (paymentTypeId == 4) {
                selectedPaymentMethod = paymentMethods.size();
            }
            paymentMethods.add(customerCard);
        }
        if ((apt & Schema.Order.PaymentTypeBin.DISPOSABLE_CARD) == Schema.Order.PaymentTypeBin.DISPOSABLE_CARD) {
            final Map<String, Object> disposableCard = new HashMap<>(2);
            disposableCard.put("id", (short) 5);
            disposableCard.put("name", getResources().getText(R.string.payment_method_disposable_card));
            if (paymentTypeId == 5) {
                selectedPaymentMethod = paymentMethods.size();
            }
            paymentMethods.add(disposableCard);
        }
        if ((apt & Schema.Order.PaymentTypeBin.CHECK) == Schema.Order.PaymentTypeBin.CHECK) {
            final Map<String, Object> cheque = new HashMap<>(2);
            cheque.put("id", (short) 6);
            cheque.put("name", getResources().getText(R.string.payment_method_check));
            if (paymentTypeId == 6) {
                selectedPaymentMethod = paymentMethods.size();
            }
            paymentMethods.add(cheque);
        }
    }

    /**
     * Both fields must hold text that parses as a number and rounds to non-zero. For example,
     * "0.4" rounds to 0 and is rejected, while "0.5" rounds to 1 and is accepted. Non-numeric text
     * such as "." makes Double.valueOf throw NumberFormatException out of this method.
     */
    private void closeOrder() {
        final String priceText = priceField.getText().toString();
        final String distanceText = distanceField.getText().toString();
        final Boolean priceOK = !priceText.isEmpty() && Math.round(Double.valueOf(priceText)) != 0;
        // distanceOK includes priceOK. The else-if branch therefore means a good price with a bad
        // distance, and the final else means a bad price whatever the distance.
        final Boolean distanceOK = priceOK && !distanceText.isEmpty() && Math.round(Double.valueOf(distanceText)) != 0;
        if (priceOK && distanceOK) {
            // The dialog opens before the values are logged. The log call runs asynchronously with
            // no callback, so its result never affects the close flow.
            showPaymentMethodOptionsDialog();
            final SharedPreferences preferences = ApiHelper.apiPreferences(this);
            // "none" is sent as the token when no login token is stored.
            final String token = preferences.getString("token", "none");
            final Double price = Double.valueOf(priceText);
            final Double distance = Double.valueOf(distanceText);
            // This records the entered values only. The actual close request is sent later by
            // createCloseOrderTask, with values read from the fields again.
            new APICommand(API.Order.logPriceAndDistanceEntered(token, orderId, price, distance)).executeAsync(this);
        } else if (priceOK) {
            final Toast toast = Toast.makeText(this, R.string.order_close_distance_missing, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {
            final Toast toast = Toast.makeText(this, R.string.order_close_price_missing, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it from any other thread.
     * This lets callers from terminal or network callbacks reopen the dialog.
     */
    private void showPaymentMethodOptionsDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createPaymentMethodOptionsDialogBuilder().show();
            }
        });
    }

    private AlertDialog.Builder createPaymentMethodOptionsDialogBuilder() {
        // The dialog cannot be cancelled, so the confirm button is the only way out. Tapping an
        // item only updates paymentTypeId, and confirming dispatches on it.
        return new AlertDialog.Builder(this).setTitle(R.string.order_close_select_payment_method).setSingleChoiceItems(getPaymentMethodsAdapter(), selectedPaymentMethod, new OnPaymentMethodSelectedListener()).setPositiveButton(R.string.order_close_select_payment_method_confirm, new OnPaymentMethodConfirmedListener()).setCancelable(false).setIcon(R.drawable.ic_action_money);
    }

    private ListAdapter getPaymentMethodsAdapter() {
        // Binds the "name" value of each map to text1 in the item layout.
        return new SimpleAdapter(this, paymentMethods, R.layout.payment_method_item, new String[]{"name"}, new int[]{android.R.id.text1});
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.clearLastActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so removal events are handled only
        // while the screen is in front.
        getBackgroundServiceListener().register();
    }

    /**
     * Created once and reused, so register and unregister always act on the same listener
     * instance.
     */
    private BackgroundServiceListener getBackgroundServiceListener() {
        if (backgroundServiceListener == null) {
            backgroundServiceListener = new BackgroundServiceListenerImpl(this);
            backgroundServiceListener.setOnServiceDetectedRemovedOrderListener(new BackgroundServiceListener.OnServiceDetectedRemovedOrderListener() {
                @Override
                public boolean onServiceDetectedRemovedOrder_shouldAlert(final Long orderId, final String removeReason) {
                    // Returns false only when the removal reason is "finished" and the order is
                    // the one being closed here. Any other removal, including a "finished" one for
                    // another order, alerts. The two methods that follow apply the same rule to
                    // deleting the order and clearing the driven order.
                    return !removeReason.equals("finished") || !orderId.equals(CloseOrderActivity.this.orderId);
                }

                @Override
                public boolean onServiceDetectedRemovedOrder_shouldDeleteOrder(final Long orderId, final String removeReason) {
                    return !removeReason.equals("finished") || !orderId.equals(CloseOrderActivity.this.orderId);
                }

                @Override
                public boolean onServiceDetectedRemovedOrder_shouldClearDrivenOrder(final Long orderId, final String removeReason) {
                    return !removeReason.equals("finished") || !orderId.equals(CloseOrderActivity.this.orderId);
                }

                @Override
                public void onServiceDeletedOrder(final Long orderId, final String removeReason) {
                    // When the service deletes this screen's own order, its status tracker is
                    // closed and the screen finishes. Deletions of other orders leave the screen
                    // open.
                    if (orderId.equals(CloseOrderActivity.this.orderId)) {
                        OrderStatusTracker.getForOrder(orderId).ifPresent(new Consumer<OrderStatusTracker>() {
                            @Override
                            public void accept(final OrderStatusTracker statusTracker) {
                                statusTracker.close();

                            }
                        });
                        finish();
                    }
                }
            });
        }
        return backgroundServiceListener;
    }

    @Override
    public void onPause() {
        // The listener is unregistered first, and then any terminal binding is released under the
        // lock.
        getBackgroundServiceListener().unregister();

        ingenicoLock.lock();

        // Unbinds on every pause, so a terminal flow resumed after a pause needs a new bind. Each
        // terminal path calls startIngenicoService for this reason. unbindService throws
        // IllegalArgumentException when the connection is not registered, and that case is only
        // logged.
        if (ingenicoBound) {
            try {
                unbindService(ingenicoConnection);
            } catch (final IllegalArgumentException e) {
                Log.wtf(TAG, e);
            }
            // Clearing the pair under the lock keeps a waiter in runWithIngenicoBound from seeing
            // a stale bound state.
            ingenicoService = null;
            ingenicoBound = false;
        }

        ingenicoLock.unlock();

        super.onPause();
    }

    @Override
    protected void onStop() {
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 is the default when nothing is stored, and only positive ids are cancelled.
        final int notificationId = ApiHelper.apiPreferences(this).getInt("publicOfferWonNotificationId", -1);
        if (notificationId > 0) {
            mNotifyMgr.cancel(notificationId);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver is only registered when a Bluetooth adapter exists.
        if (bluetoothAdapter.isPresent()) {
            unregisterReceiver(bluetoothBroadcastReceiver);
        }
        // Matches the addClosingOrderId call in onCreate, whether or not the order was closed.
        BackgroundServiceListenerImpl.removeClosingOrderId(orderId);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.close_order_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The fixed-tariffs action lists the tariffs. Picking one fills the price with that tariff
     * price and the distance with totalDistance, both formatted with "%.0f", which rounds half up:
     * 249.6 gives "250" and 12.5 gives "13". The autocomplete action fills both fields from the
     * per-kilometre tariff.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case R.id.action_fixed_tariffs: {
                if (fixedTariffs != null && fixedTariffs.size() > 0) {
                    final String[] items = new String[fixedTariffs.size()];
                    for (int i = 0; i < fixedTariffs.size(); i++) {
                        final Map<String, Object> tariff = fixedTariffs.get(i);
                        // Each item has three lines: the origin, an arrow and non-breaking space
                        // before the destination, and the formatted price. The (double) cast
                        // unboxes a Double, so a price stored as any other type throws
                        // ClassCastException.
                        items[i] = String.format("%1$s\n\u2192\u00a0%2$s\n%3$s", tariff.get("from"), tariff.get("to"), CurrencyHelper.getCurrencyFormat(currencyCode).format((double) tariff.get("price")));
                    }
                    // -1 means no item is checked at first. The first tap fills the fields and
                    // dismisses the dialog.
                    new AlertDialog.Builder(this).setCancelable(true).setIcon(R.drawable.ic_action_money).setTitle(R.string.order_details_tariffs).setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            priceField.setText(String.format("%.0f", (double) fixedTariffs.get(which).get("price")));
                            // Moves the cursor to the end of the new text so editing continues
                            // after it.
                            priceField.setSelection(priceField.getText().length());
                            // A distance under 0.5 km becomes "0", and closeOrder then rejects it
                            // as a missing distance.
                            distanceField.setText(String.format("%.0f", totalDistance));
                            dialog.dismiss();
                        }
                    }).setNeutralButton(android.R.string.cancel, null).show();
                } else {
                    final Toast toast = Toast.makeText(this, R.string.order_details_no_fixed_tariffs, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                result = true;
                break;
            }
            case R.id.action_autocomplete: {
                // The price is tariffPrice per kilometre of totalDistance. For example, 28.5 × 12.3 =
                // 350.55, shown as "351".
                final double price = tariffPrice * totalDistance;
                priceField.setText(String.format("%.0f", price));
                priceField.setSelection(priceField.getText().length());
                // As with the fixed tariffs, 0.4 km is written as "0", and closeOrder then shows
                // the distance-missing message.
                distanceField.setText(String.format("%.0f", totalDistance));
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Runs on a worker thread and sends the close call synchronously. An OK response deletes the
     * local order. An error whose result has data.status "already_closed", in any letter case,
     * also deletes the order and finishes the activity. Any other error changes nothing locally. A
     * MalformedURLException from the client setup or the send is only logged.
     */
    private AsyncTask<Void, Void, Void> createCloseOrderTask(final Double price, final Double distance) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                try {
                    final SharedPreferences preferences = ApiHelper.apiPreferences(CloseOrderActivity.this);
                    final Client jsonClient = new Client(CloseOrderActivity.this);
                    final String token = preferences.getString("token", "none");
                    // Reads orderId and paymentTypeId from the activity when the task runs, not
                    // when it is created.
                    final API.Call closeOrderCall = API.Order.closeOrder(token, CloseOrderActivity.this.orderId, price, distance, CloseOrderActivity.this.paymentTypeId);
                    final Request closeOrderRequest = closeOrderCall.createRequest(jsonClient);
                    final Response closeOrderResponse = jsonClient.send(closeOrderRequest);
                    if (closeOrderResponse.isOk()) {
                        deleteOrder();
                    } else if (closeOrderResponse.hasResult()) {
                        final JSONObjectReader result = new JSONObjectReader(closeOrderResponse.getResult());
                        final JSONObjectReader data = result.readObject("data");
                        if (data != null) {
                            final String status = data.readString("status");
                            final boolean shouldDeleteOrder = status != null && status.equalsIgnoreCase("already_closed");
                            if (shouldDeleteOrder) {
                                deleteOrder();
                            }
                            // finish is posted to the main thread because this code runs on the
                            // worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (shouldDeleteOrder) {
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                } catch (final MalformedURLException exception) {
                    Log.wtf(TAG, exception);
                }
                return null;
            }
        };
    }

    /**
     * Closes the status tracker, deletes the stored order, and clears the driving flags. commit
     * writes synchronously, which suits the worker thread that calls this from
     * createCloseOrderTask.
     */
    private void deleteOrder() {
        OrderStatusTracker.getForOrder(orderId).ifPresent(new Consumer<OrderStatusTracker>() {
            @Override
            public void accept(final OrderStatusTracker statusTracker) {
                statusTracker.close();
            }
        });
        OrderHelper.deleteOrder(this, orderId, orderRecordId);
        ApiHelper.apiPreferences(this).edit().putBoolean("is_driving_order", false).remove("driven_order_id").remove("driven_order_record_id").commit();
    }

    /**
     * Needs a paired terminal address; with none it only shows a toast. Otherwise it shows a
     * cancellable progress dialog and waits up to 10 seconds on a worker thread for
     * onServiceConnected. The Cancel button only cancels the dialog. Nothing stops the waiting
     * task, and it still runs the work if the bind arrives.
     */
    private void runWithIngenicoBound(final Runnable task) {
        final String address = IngenicoHelper.activatedCompanionAddress(this);
        if (address.isEmpty()) {
            Toast.makeText(this, R.string.order_close_terminal_not_paired, Toast.LENGTH_SHORT).show();
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.order_close_waiting_for_terminal));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            });
            progressDialog.show();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    ingenicoLock.lock();
                    // await releases ingenicoLock while waiting and takes it back before
                    // returning. It returns on a signal, on the timeout, or spuriously, and there
                    // is no loop, so ingenicoBound is checked once afterwards.
                    if (!ingenicoBound) {
                        try {
                            ingenicoBoundCondition.await(10l, TimeUnit.SECONDS);
                        } catch (final InterruptedException ignore) {

                        }
                        if (ingenicoBound) {
                            // The lock is released before the work runs. Holding it would block
                            // the main-thread connection callbacks and onPause for as long as the
                            // work lasts.
                            ingenicoLock.unlock();
                            Log.d(TAG, "Ingenico service bound in time");
                            // The one-second pause applies only when the bind has just happened,
                            // not when the service was already bound.
                            SystemClock.sleep(1000);
                            task.run();
                        } else {
                            ingenicoLock.unlock();
                            Log.w(TAG, "Ingenico service did not bind in 10 seconds");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only this error branch dismisses the progress dialog. On
                                    // success it stays open until
                                    // IngenicoTransactionTask.onPostExecute or onCustomerCardRead
                                    // dismisses it.
                                    progressDialog.dismiss();
                                    Toast.makeText(CloseOrderActivity.this, "Ingenico service error", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        ingenicoLock.unlock();
                        Log.d(TAG, "Ingenico service already bound");
                        // The work runs on this pool thread. The tasks it starts deliver their
                        // results through their own onPostExecute.
                        task.run();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
        }
    }

    private void doSellTransaction() {
        createIngenicoSellTransactionTask().executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
    }

    /**
     * The amount comes from the price field, the currency is always Constants.CURRENCY_CODE_CZK,
     * and the operation is "C". The same string is passed as the task's transactionType, so
     * onPostExecute can tell this sale apart from the "J" operation.
     */
    private AsyncTask<Void, Void, Boolean> createIngenicoSellTransactionTask() {
        final TransactionIn transactionIn = new TransactionIn();
        final TransactionOut transactionOut = new TransactionOut();

        transactionIn.setAmount(getAmount());
        transactionIn.setCurrencyCode(Constants.CURRENCY_CODE_CZK.toString());
        transactionIn.setOperation("C");

        return new IngenicoTransactionTask(transactionIn, transactionOut, "C");
    }

    /**
     * The field text becomes whole hundredths as a decimal string. For example, "249.5" gives
     * 24950 and the string "24950".
     */
    private String getAmount() {
        final Double price = Double.valueOf(priceField.getText().toString());
        return String.format("%d", getPriceForTerminal(price));
    }

    private int getPriceForTerminal(final Double price) {
        // Converts to hundredths, rounded to the nearest so that 19.99 becomes 1999, not 1998. The
        // terminal amount always uses Constants.CURRENCY_CODE_CZK, not currencyCode.
        return (int) Math.round(price * 100);
    }

    /**
     * The confirmation dialog gets a negative button that starts the "J" operation for the same
     * amount.
     */
    private AlertDialog.Builder createIngenicoSellTransactionFinishedDialogBuilder() {
        return createConfirmOrderCloseDialogBuilder().setNegativeButton(R.string.order_close_confirm_close_cancel_transaction, new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                startIngenicoCancelTransaction();
            }
        });
    }

    /**
     * Cannot be cancelled. The positive button closes the order through
     * OnCloseOrderConfirmedListener, and each caller adds its own negative button.
     */
    private AlertDialog.Builder createConfirmOrderCloseDialogBuilder() {
        return new AlertDialog.Builder(this).setTitle(R.string.order_close_confirm_close).setCancelable(false).setPositiveButton(R.string.order_close_confirm_close_positive, new OnCloseOrderConfirmedListener()).setIcon(R.drawable.ic_action_paste_dark);
    }

    /**
     * This dialog cannot be cancelled, and IngenicoTransactionTask.onPostExecute dismisses it. The
     * path calls the service directly without runWithIngenicoBound. If onPause has already cleared
     * ingenicoService, the call throws NullPointerException, which the task catches as a
     * RuntimeException and reports as a failed transaction.
     */
    private void startIngenicoCancelTransaction() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.order_close_waiting_for_terminal));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        doCancelTransaction();
    }

    private void doCancelTransaction() {
        createIngenicoCancelTransactionTask().executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the price field again, so the "J" amount is whatever the field holds when the button
     * is tapped.
     */
    private AsyncTask<Void, Void, Boolean> createIngenicoCancelTransactionTask() {
        final TransactionIn transactionIn = new TransactionIn();
        final TransactionOut transactionOut = new TransactionOut();

        transactionIn.setAmount(getAmount());
        transactionIn.setCurrencyCode(Constants.CURRENCY_CODE_CZK.toString());
        transactionIn.setOperation("J");

        return new IngenicoTransactionTask(transactionIn, transactionOut, "J");
    }

    /**
     * If the adapter is on, the work runs at once. If it is off, the work is parked in
     * runWhenBluetoothConnected and enable is requested, and the receiver runs it on the next
     * STATE_ON broadcast. If the adapter never turns on, the work stays parked. Without an
     * adapter, only a toast is shown.
     */
    private void runWithBluetoothEnabled(final Runnable runnable) {
        Objects.requireNonNull(runnable);
        if (bluetoothAdapter.isPresent()) {
            if (bluetoothAdapter.get().isEnabled()) {
                runnable.run();
            } else {
                runWhenBluetoothConnected = Optional.of(runnable);
                bluetoothAdapter.get().enable();
            }
        } else {
            Toast.makeText(this, "Bluetooth is not available on your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * bindService is called from a pool thread and returns at once. onServiceConnected arrives
     * later on the main thread, and runWithIngenicoBound, called right after this, waits for it.
     */
    private void startIngenicoService() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final Intent ingenicoIntent = new Intent(CloseOrderActivity.this, PclService.class);
                // PclService reads these two extras to find the calling package and the pairing
                // address file.
                final String packageName = "com.pelbetix";
                final String fileNameForConf = "pairing_addr.txt";

                // Package name of the application that calls the PCL service.
                ingenicoIntent.putExtra("PACKAGE_NAME", packageName);
                // File name of the pairing address configuration.
                ingenicoIntent.putExtra("FILE_NAME", fileNameForConf);

                // BIND_AUTO_CREATE starts the service if it is not already running.
                bindService(ingenicoIntent, ingenicoConnection, BIND_AUTO_CREATE);
                return null;
            }
        }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
    }

    private void doReadCustomerCardTransaction(final Short paymentMethodId) {
        createIngenicoReadCardTask(paymentMethodId).executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
    }

    /**
     * The reply is parsed by splitting on '|' into at most three parts. The text after the first
     * '=' of the first part becomes the PAN, and the text between the first and second '=' of the
     * second part becomes the expiry. For example, "A=123456|B=2601" gives PAN "123456" and expiry
     * "2601". A first part without '=' throws ArrayIndexOutOfBoundsException on pan[1].
     */
    private AsyncTask<Void, Void, CustomerCard> createIngenicoReadCardTask(final Short paymentMethodId) {
        return new AsyncTask<Void, Void, CustomerCard>() {
            @Override
            protected CustomerCard doInBackground(final Void... params) {
                final int[] length = new int[1];
                // The terminal is asked to read a card with a 90 s timeout. The reply is then
                // polled every 100 ms into a 64-byte buffer, for those 90 s at most, so a terminal
                // that never replies ends as an unread card.
                final boolean started = ingenicoService.sendMessage("CMD=READMAGCARD|TIMEOUT=90".getBytes(), length);

                if (started) {
                    // Checks if card was swiped.
                    final byte[] responseBuffer = new byte[64];
                    final int[] receivedLength = { 0 };
                    final long giveUpAt = SystemClock.elapsedRealtime() + 90000;
                    while (SystemClock.elapsedRealtime() < giveUpAt) {
                        // Returns on the first non-empty reply. An empty receive falls through to
                        // the sleep.
                        if (ingenicoService.receiveMessage(responseBuffer, receivedLength) && receivedLength[0] != 0) {
                            final byte[] response = new byte[receivedLength[0]];
                            System.arraycopy(responseBuffer, 0, response, 0, receivedLength[0]);
                            final String sResp = new String(response);
                            Log.d("PCL-MAG", "Received " + receivedLength[0] + " bytes");

                            // A reply starting with "RES=KO" counts as an unread card, and null is
                            // returned.
                            if (sResp.startsWith("RES=KO")) {
                                return null;
                            }

                            final String[] result = sResp.split("\\|", 3);

                            final String[] pan = result[0].split("=",2);
                            if (result.length > 1) {
                                final String[] exp = result[1].split("=");
                                return new CustomerCard(pan[1], exp[1], paymentMethodId);
                            } else {
                                return new CustomerCard(pan[1], null, paymentMethodId);
                            }
                        }
                        SystemClock.sleep(100);
                        // This break is reached only when receiveMessage returned false but still
                        // set a length.
                        if (receivedLength[0] != 0) {
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final CustomerCard card) {
                // Runs on the main thread with the card, or with null for a failed or timed-out
                // read.
                onCustomerCardRead(card);
            }
        };
    }

    /**
     * Keeps the last four characters and stars the rest. For example, "ABCDEFGH" becomes
     * "****EFGH". A string of four characters or fewer comes back unchanged, and null stays null.
     */
    private static String maskCardNumber(final String number) {
        if (number == null) {
            return null;
        }
        final int visible = Math.min(4, number.length());
        final StringBuilder masked = new StringBuilder(number.length());
        for (int i = 0; i < number.length() - visible; i++) {
            masked.append('*');
        }
        masked.append(number.substring(number.length() - visible));
        return masked.toString();
    }

    /**
     * A null card dismisses the progress dialog and shows the failure toast. Otherwise the
     * transaction is logged to the server with the full PAN and the expiry. On success the user
     * gets the close confirmation. On failure the server messages are shown, the user returns to
     * the payment options, and the error is logged with the masked PAN.
     */
    private void onCustomerCardRead(final CustomerCard card) {
        if (card != null) {
            Log.d("PCL-MAG", "PAN: " + maskCardNumber(card.PAN));
            final String token = ApiHelper.apiPreferences(this).getString("token", "none");
            final String transactionType;
            // Switching on the Short unboxes it. Ids 4 and 5 have names, and any other id is
            // logged as "unknown".
            switch (card.paymentMethodId) {
                case 4: {
                    transactionType = "customer-card";
                    break;
                }
                case 5: {
                    transactionType = "disposable-card";
                    break;
                }
                default: {
                    transactionType = "unknown";
                    break;
                }
            }
            // The price is read from the field again. The operation is always "sell", with an
            // empty last argument.
            final API.Call logTransaction = API.Bank.logTransaction(token, Double.valueOf(priceField.getText().toString()), Constants.CURRENCY_CODE_CZK, transactionType, "ingenico", card.PAN, card.expiry, orderId, "sell", "");
            final String loggedTransactionType = transactionType;
            new APICommand(logTransaction).executeAsync(this, new APICommand.Callback() {
                @Override
                public void onCommandExecuted(final JSONObjectReader result) {
                    // The check covers the manual card code path, which can reach this point
                    // before any progress dialog has been created.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    createConfirmOrderCloseDialogBuilder().setNegativeButton(R.string.order_close_confirm_close_negative, new OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();

                    Log.d(TAG, "Transaction successful");
                }

                @Override
                public void onCommandFailed(final APICommand.Failure reason) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    final Response errorResponse = reason.getErrorResponse();
                    final String errorMessage;
                    if (errorResponse.hasResult()) {
                        final JSONObjectReader jsonObject = new JSONObjectReader(errorResponse.getResult());
                        final JSONArrayReader messages = jsonObject.readArray("messages");
                        ToastHelper.toastMessages(CloseOrderActivity.this, messages, Toast.LENGTH_SHORT);
                        // With at least one message, the first one is shown in a dialog whose OK
                        // button reopens the payment options. Otherwise a toast is shown and the
                        // options reopen at once.
                        if (messages.size() > 0) {
                            errorMessage = messages.readString(0);
                            new AlertDialog.Builder(CloseOrderActivity.this).setIcon(R.drawable.ic_action_warning).setTitle(R.string.error_ingenico_transaction_failed).setMessage(messages.readString(0)).setCancelable(false).setNeutralButton(android.R.string.ok, new OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    showPaymentMethodOptionsDialog();
                                }
                            }).show();
                        } else {
                            errorMessage = "unknown";
                            Toast.makeText(CloseOrderActivity.this, getString(R.string.error_ingenico_transaction_failed), Toast.LENGTH_SHORT).show();
                            showPaymentMethodOptionsDialog();
                        }
                    } else {
                        errorMessage = "unknown";
                        Toast.makeText(CloseOrderActivity.this, getString(R.string.error_ingenico_transaction_failed), Toast.LENGTH_SHORT).show();
                        showPaymentMethodOptionsDialog();
                    }
                    final String errorMessage2 = errorMessage;
                    // Sends the app version, price, currency, provider, order, transaction type,
                    // masked PAN and first server message as one formatted error report.
                    final API.Call logError = API.Error.logError(token, String.format("Transaction failed to log\n%s\n{price: %s, currencyCode: %s, provider: %s, orderId: %s, transactionType: %s, cardPAN: %s, error: %s}", AppVersion.get(CloseOrderActivity.this), priceField.getText().toString(), Constants.CURRENCY_CODE_CZK.toString(), "ingenico", orderId, loggedTransactionType, maskCardNumber(card.PAN), errorMessage2));
                    new APICommand(logError).executeAsync(CloseOrderActivity.this, new APICommand.Callback() {
                        @Override
                        public void onCommandExecuted(final JSONObjectReader result) {
                            Log.d(TAG, "Logged failed transaction");
                        }

                        @Override
                        public void onCommandFailed(final APICommand.Failure reason) {
                            final Response errorResponse = reason.getErrorResponse();
                            final String errorMessage;
                            if (errorResponse.hasResult()) {
                                final JSONArrayReader result = new JSONObjectReader(errorResponse.getResult()).readArray("messages");
                                if (!result.isNull() && result.size() >= 1) {
                                    errorMessage = result.readString(0);
                                } else {
                                    errorMessage = "unknown";
                                }
                            } else {
                                errorMessage = "unknown";
                            }
                            // If the error report itself fails, both messages go to logcat only.
                            Log.e(TAG, String.format("Transaction failed to log\n%s\n{price: %s, currencyCode: %s, provider: %s, orderId: %s, transactionType: %s, cardPAN: %s, error: %s, error2: %s}", AppVersion.get(CloseOrderActivity.this), priceField.getText().toString(), Constants.CURRENCY_CODE_CZK.toString(), "ingenico", orderId, loggedTransactionType, maskCardNumber(card.PAN), errorMessage2, errorMessage));
                        }
                    });
                }
            });
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, getString(R.string.error_ingenico_transaction_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs one terminal operation, "C" or "J", on a pool thread. On the main thread it then
     * branches on the terminal's C3 error code to log the transaction, report a cancellation, or
     * report a failure.
     */
    private class IngenicoTransactionTask extends AsyncTask<Void, Void, Boolean> {
        private final TransactionIn transactionIn;
        private final TransactionOut transactionOut;
        private final String transactionType;

        private IngenicoTransactionTask(final TransactionIn transactionIn, final TransactionOut transactionOut, final String transactionType) {
            this.transactionIn = transactionIn;
            this.transactionOut = transactionOut;
            this.transactionType = transactionType;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final boolean succeeded;
            try {
                // A RuntimeException from the service call, including the NullPointerException
                // when ingenicoService is null, is logged and treated as a failed transaction.
                succeeded = ingenicoService.doTransactionEx(transactionIn, transactionOut, 0, "abc".getBytes(), "abc".getBytes().length, "abc".getBytes(), new long[]{"abc".getBytes().length});
            } catch (final RuntimeException exception) {
                Log.wtf(TAG, exception);
                return false;
            }
            return succeeded;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            Log.d(TAG, transactionOut.getC3Error());
            // Success needs both a true result and code "0000". Either outcome of the server log
            // leads to the same next dialog: the "C" path gets the close confirmation with the "J"
            // option, and the "J" path goes back to the payment options. A logging failure
            // therefore never blocks closing.
            if (result && "0000".equals(transactionOut.getC3Error())) {
                final String token = ApiHelper.apiPreferences(CloseOrderActivity.this).getString("token", "none");
                final API.Call logTransaction = API.Bank.logTransaction(token, Double.valueOf(priceField.getText().toString()), Constants.CURRENCY_CODE_CZK, "electronic-card", "ingenico", null, null, orderId, transactionType, transactionOut.getUserData());
                new APICommand(logTransaction).executeAsync(CloseOrderActivity.this, new APICommand.Callback() {
                    @Override
                    public void onCommandExecuted(final JSONObjectReader result) {
                        progressDialog.dismiss();
                        if (transactionType.equals("C")) {
                            createIngenicoSellTransactionFinishedDialogBuilder().show();
                        } else {
                            showPaymentMethodOptionsDialog();
                        }
                        Log.d(TAG, "Transaction successful");
                    }

                    @Override
                    public void onCommandFailed(final APICommand.Failure reason) {
                        progressDialog.dismiss();
                        if (transactionType.equals("C")) {
                            createIngenicoSellTransactionFinishedDialogBuilder().show();
                        } else {
                            showPaymentMethodOptionsDialog();
                        }
                        final Response errorResponse = reason.getErrorResponse();
                        final String errorMessage;
                        if (errorResponse.hasResult()) {
                            final JSONArrayReader result = new JSONObjectReader(errorResponse.getResult()).readArray("messages");
                            if (!result.isNull() && result.size() >= 1) {
                                errorMessage = result.readString(0);
                            } else {
                                errorMessage = "unknown";
                            }
                        } else {
                            errorMessage = "unknown";
                        }
                        // Unlike the card path, this report has no PAN, because this
                        // logTransaction call passes null for the card fields.
                        final API.Call logError = API.Error.logError(token, String.format("Transaction failed to log\n%s\n{price: %s, currencyCode: %s, provider: %s, orderId: %s, transactionType: %s, error: %s}", AppVersion.get(CloseOrderActivity.this), priceField.getText().toString(), Constants.CURRENCY_CODE_CZK.toString(), "ingenico", orderId, transactionType, errorMessage));
                        new APICommand(logError).executeAsync(CloseOrderActivity.this, new APICommand.Callback() {
                            @Override
                            public void onCommandExecuted(final JSONObjectReader result) {
                                Log.d(TAG, "Logged failed transaction");
                            }

                            @Override
                            public void onCommandFailed(final APICommand.Failure reason) {
                                final Response errorResponse = reason.getErrorResponse();
                                final String errorMessage;
                                if (errorResponse.hasResult()) {
                                    final JSONArrayReader result = new JSONObjectReader(errorResponse.getResult()).readArray("messages");
                                    if (!result.isNull() && result.size() >= 1) {
                                        errorMessage = result.readString(0);
                                    } else {
                                        errorMessage = "unknown";
                                    }
                                } else {
                                    errorMessage = "unknown";
                                }
                                Log.e(TAG, String.format("Transaction failed to log\n%s\n{price: %s, currencyCode: %s, provider: %s, orderId: %s, transactionType: %s, error2: %s}", AppVersion.get(CloseOrderActivity.this), priceField.getText().toString(), Constants.CURRENCY_CODE_CZK.toString(), "ingenico", orderId, transactionType, errorMessage));
                            }
                        });
                    }
                });
            } else if ("0001".equals(transactionOut.getC3Error())) {
                progressDialog.dismiss();
                Toast.makeText(CloseOrderActivity.this, getString(R.string.error_ingenico_transaction_canceled), Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                Toast.makeText(CloseOrderActivity.this, getString(R.string.error_ingenico_transaction_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class OnCloseOrderClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            closeOrder();
        }
    }

    /**
     * The fields are trimmed, and empty text becomes 0.0. The close task is started, and the
     * activity finishes right away without waiting for the server, so later errors from the task
     * are not shown to the user. The closing id is removed here as well as in onDestroy.
     */
    private class OnCloseOrderConfirmedListener implements OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final String priceText = priceField.getText().toString().trim();
            final String distanceText = distanceField.getText().toString().trim();
            final Double price = !priceText.isEmpty() ? Double.valueOf(priceText) : 0.0;
            final Double distance = !distanceText.isEmpty() ? Double.valueOf(distanceText) : 0.0;
            createCloseOrderTask(price, distance).executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
            ActivityHelper.clearLastActivity(CloseOrderActivity.this);
            BackgroundServiceListenerImpl.removeClosingOrderId(orderId);
            finish();
        }
    }

    /**
     * Dispatches on paymentTypeId, not on selectedPaymentMethod. Ids 1, 3 and 6 go straight to the
     * close confirmation. Id 2 runs a terminal sale. Ids 4 and 5 offer manual entry or a terminal
     * read of the card code. Any other id, including 0 when nothing was selected or passed, only
     * shows a toast.
     */
    private class OnPaymentMethodConfirmedListener implements OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (paymentTypeId) {
                case 1:
                case 3:
                case 6: {
                    createConfirmOrderCloseDialogBuilder().setNegativeButton(R.string.order_close_confirm_close_negative, new OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                    break;
                }
                case 2: {
                    runWithBluetoothEnabled(new Runnable() {
                        @Override
                        public void run() {
                            // Returns before the bind completes. runWithIngenicoBound then waits
                            // for the connection on its own pool thread.
                            startIngenicoService();
                            runWithIngenicoBound(new Runnable() {
                                @Override
                                public void run() {
                                    doSellTransaction();
                                }
                            });
                        }
                    });
                    break;
                }
                case 4:
                case 5: {
                    // Both card ids use the customer-card title.
                    new AlertDialog.Builder(CloseOrderActivity.this).setTitle(R.string.payment_method_customer_card).setCancelable(true).setNeutralButton(R.string.order_close_input_card_code, new OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final EditText input = new EditText(CloseOrderActivity.this);
                            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            input.setLayoutParams(lp);
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                            // The positive button gets a null listener here and is replaced in
                            // onShow. The default handler dismisses the dialog on every click,
                            // while the replacement closes it only for non-empty input.
                            final AlertDialog inputCardCodeDialog = new AlertDialog.Builder(CloseOrderActivity.this).setTitle(R.string.order_close_enter_card_code).setCancelable(false).setView(input).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
                            inputCardCodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(final DialogInterface dialog) {
                                    inputCardCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            final String cardCode = input.getText().toString();
                                            // Empty input leaves the dialog open. A non-empty code
                                            // is passed on as a card with no expiry and the
                                            // current paymentTypeId.
                                            if (!cardCode.isEmpty()) {
                                                final CustomerCard customerCard = new CustomerCard(cardCode, null, paymentTypeId);
                                                onCustomerCardRead(customerCard);
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                            inputCardCodeDialog.show();
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.order_close_reader_card_code, new OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            runWithBluetoothEnabled(new Runnable() {
                                @Override
                                public void run() {
                                    startIngenicoService();
                                    runWithIngenicoBound(new Runnable() {
                                        @Override
                                        public void run() {
                                            // paymentTypeId is read when the runnable runs, which
                                            // can be after the Bluetooth wait and the bind.
                                            doReadCustomerCardTransaction(paymentTypeId);
                                        }
                                    });
                                }
                            });
                            dialog.dismiss();
                        }
                    }).show();
                    break;
                }
                default: {
                    Toast.makeText(CloseOrderActivity.this, "Operation not yet implemented", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }

    /**
     * which indexes paymentMethods in the order buildPaymentMethods built it. The stored Short id
     * becomes the new paymentTypeId.
     */
    private class OnPaymentMethodSelectedListener implements OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            selectedPaymentMethod = which;
            final Map<String, Object> item = paymentMethods.get(which);
            paymentTypeId = (Short) item.get("id");
        }
    }

    /**
     * Holds one card read, either from the terminal or typed in. The expiry is null for typed
     * codes and for terminal replies with only one field.
     */
    private class CustomerCard {
        public final String PAN;
        public final String expiry;
        public final Short paymentMethodId;

        CustomerCard(final String PAN, final String expiry, final Short paymentMethodId) {
            this.PAN = PAN;
            this.expiry = expiry;
            this.paymentMethodId = paymentMethodId;
        }
    }
}
