/*
 * Lists locally stored orders, newest first, through a cursor loader on the "orders" table that
 * keeps only rows with a positive order_id. The adapter is built when the activity is created, but
 * it is attached to the list only when a load finishes, and it is detached on loader reset. The
 * loader starts with id 4 and is restarted on every resume, so the list is queried again each time
 * the fragment comes back. Tapping a row opens one of two detail screens depending on the order's
 * origin. The context menu offers hide or show depending on the sign of order_id.
 */
package com.pelbetix.orders;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.LocalCursorLoader;

public class OrdersFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Every column read by the click handler, the context menu and the adapter must be listed
     * here. CursorAdapter also needs the "_id" column.
     */
    private static final String[] PROJECTION = new String[] {"_id", "order_id", "order_code", "created_at", "pickup_at", "origin",
                                                              "address_from", "address_to", "allowed_payment_types", "time_seconds"};
    /**
     * Stays detached from the list until the first load finishes.
     */
    private CursorAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        int padding = getResources().getDimensionPixelSize(R.dimen.larger_padding);
        assert view != null;
        // Adds only bottom padding, sized from larger_padding.
        view.setPadding(0, 0, 0, padding);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new OrdersAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setEmptyText(getText(R.string.orders_empty));
        getLoaderManager().initLoader(4, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reuses loader id 4, so the earlier loader's data is dropped and the table is queried
        // again.
        getLoaderManager().restartLoader(4, null, this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Object item = listView.getItemAtPosition(position);
        if (item != null) {
            Cursor cursor = (Cursor)item;
            Long orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
            // A zero or negative order_id marks a hidden order, which cannot be opened and only
            // shows a toast.
            if (orderId > 0) {
                String origin = cursor.getString(cursor.getColumnIndex("origin"));
                // A case-insensitive match on "driver-application" opens the street-order screen
                // with the allowed payment types. Any other origin, including null, opens the
                // regular details screen with the order code.
                if (origin != null && origin.equalsIgnoreCase("driver-application")) {
                    Intent streetOrderDetails = new Intent(getActivity(), StreetOrderDetailsActivity.class);
                    // id is the row's "_id", passed as the local record id beside the server order
                    // id.
                    streetOrderDetails.putExtra("orderRecordId", id);
                    streetOrderDetails.putExtra("orderId", orderId);
                    streetOrderDetails.putExtra("allowedPaymentTypes", cursor.getLong(cursor.getColumnIndex("allowed_payment_types")));
                    startActivity(streetOrderDetails);
                } else {
                    Intent orderDetails = new Intent(getActivity(), OrderDetailsActivity.class);
                    orderDetails.putExtra("orderRecordId", id);
                    orderDetails.putExtra("orderId", cursor.getLong(cursor.getColumnIndex("order_id")));
                    orderDetails.putExtra("orderCode", cursor.getString(cursor.getColumnIndex("order_code")));
                    startActivity(orderDetails);
                }
            } else {
                Toast.makeText(getActivity(), R.string.order_can_not_open_hidden, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (view.getId()== android.R.id.list) {
            menu.setHeaderTitle(R.string.orders_context_menu_title);
            menu.setHeaderIcon(R.drawable.ic_action_paste);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

            CursorAdapter adapter = (CursorAdapter)getListAdapter();
            Cursor cursor = adapter.getCursor();
            // The list position is shifted down by one before moving the cursor, so menu position
            // 3 reads cursor row 2.
            cursor.moveToPosition(getCursorPositionFromListPosition(info.position));

            // A positive order_id offers hide as item 1; otherwise show is offered as item 2.
            if (cursor.getLong(cursor.getColumnIndex("order_id")) > 0) {
                menu.add(Menu.NONE, 1, Menu.NONE, R.string.orders_context_menu_hide_order);
            } else {
                menu.add(Menu.NONE, 2, Menu.NONE, R.string.orders_context_menu_show_order);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private int getCursorPositionFromListPosition(int position) {
        return position - 1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selection "order_id > 0" with no arguments, sorted by created_at descending. Rows with
        // negated ids are left out.
        return new LocalCursorLoader(
            getActivity(),
            "orders",
            PROJECTION,
            String.format("%s > 0", "order_id"),
            null,
            "created_at DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setListAdapter(adapter);
        // swapCursor does not close the previous cursor, which the loader still owns.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        setListAdapter(null);
        // Drops the adapter's reference to the cursor before the loader releases it.
        adapter.swapCursor(null);
    }

    private class OrdersAdapter extends CursorAdapter {

        OrdersAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(getActivity())
	                             .inflate(R.layout.orders_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView pickupTime 	= (TextView)view.findViewById(R.id.pickup_time);
            TextView timeToPickup 	= (TextView)view.findViewById(R.id.time_to_pickup);
            TextView addressFrom 	= (TextView)view.findViewById(R.id.address_from);
            TextView addressTo   	= (TextView)view.findViewById(R.id.address_to);

            setPickupTimeText(pickupTime, cursor);
            setTimeToPickupText(timeToPickup, cursor);

            addressFrom.setText(cursor.getString(cursor.getColumnIndex("address_from")));

            String addressToText = cursor.getString(cursor.getColumnIndex("address_to"));
            // A null or empty destination shows the unknown-target text instead.
            if (addressToText != null && !addressToText.isEmpty()) {
                addressTo.setText(addressToText);
            } else {
                addressTo.setText(getString(R.string.orders_order_title_unknown_target));
            }
        }

        private void setTimeToPickupText(TextView timeToPickup, Cursor cursor) {
            Long			timeSeconds 	 = cursor.getLong(cursor.getColumnIndex("time_seconds"));
            // The stored duration in seconds is formatted without its seconds part.
            String			timeToPickupText = DateHelper.timeDurationAsStringWithoutSeconds(getResources(), timeSeconds);
            timeToPickup.setText(timeToPickupText);
        }

        private void setPickupTimeText(TextView pickupTime, Cursor cursor) {
            CharSequence pickupAtText;
            // Without a pickup time, the row shows the order's creation time instead.
            if (cursor.isNull(cursor.getColumnIndex("pickup_at"))) {
                pickupAtText = DateHelper.fullDate(getActivity(), DateHelper.dateFromProperTimestamp(cursor.getLong(cursor.getColumnIndex("created_at"))));
            } else {
                Long pickupAt = cursor.getLong(cursor.getColumnIndex("pickup_at"));
                pickupAtText = DateHelper.fullDate(getActivity(), DateHelper.dateFromProperTimestamp(pickupAt));
            }
            pickupTime.setText(pickupAtText);
        }
    }
}
