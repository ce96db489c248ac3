/*
 * Lists an order's route stops from the local routes table, ordered by position, as checkable
 * rows, and lets the second stop close the order. A loader feeds each new cursor to the adapter,
 * which copies stops into a list up to the first stop without an address. Clicking the second row
 * marks the order finished, opens CloseOrderActivity with the order's ids and finishes the host
 * activity.
 */
package com.pelbetix.orders;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelbetix.R;
import com.pelbetix.lib.android.ListItemChecked;
import com.pelbetix.lib.android.LocalCursorLoader;
import com.pelbetix.lib.android.ThemedResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreetOrderRouteFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Columns read by the adapter: the row id, the server route id and the stop address.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "route_id",
            "address_to",
    };

    private Long orderId = null;
    private Long orderRecordId = null;
    private Long allowedPaymentTypes = null;
    private RouteAdapter routeAdapter = null;
    /**
     * Set once the second row is clicked; it turns on the check marks of every row after the
     * first.
     */
    private boolean finished = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Values come from the shared tab arguments, and absent keys read as 0.
        orderId = getArguments().getLong("orderId");
        orderRecordId = getArguments().getLong("orderRecordId");
        allowedPaymentTypes = getArguments().getLong("allowedPaymentTypes");
        routeAdapter = new RouteAdapter();
        // Loader id 12 identifies this query in the fragment's loader manager, and its results
        // arrive in onLoadFinished.
        getLoaderManager().initLoader(12, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = super.onCreateView(inflater, container, savedInstanceState);
        assert (retVal != null);
        return retVal;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects this order's stops by order_id and orders them by position ascending. orderId
        // must already be set, which onActivityCreated does before initLoader.
        return new LocalCursorLoader(getActivity(),
                "routes",
                PROJECTION,
                String.format("%s = ?", "order_id"),
                new String[] { orderId.toString() },
                String.format("%s ASC", "position"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        routeAdapter.setCursor(data);
        // The adapter is attached after setCursor, so the list's first layout sees the new rows.
        setListAdapter(routeAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is detached before its cursor is dropped, so the list stops reading rows
        // that are going away.
        setListAdapter(null);
        routeAdapter.setCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only position 1 reacts, which matches isEnabled. The order is marked finished so the
        // rows redraw checked, then the closing screen starts with payment type 1 and the host
        // activity finishes.
        switch (position) {
            case 1:
                finished = true;
                routeAdapter.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), CloseOrderActivity.class);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderRecordId", orderRecordId);
                intent.putExtra("paymentTypeId", (short) 1);
                intent.putExtra("allowedPaymentTypes", allowedPaymentTypes);

                startActivity(intent);
                getActivity().finish();

                break;
        }
    }

    private class RouteAdapter extends BaseAdapter {
        private static final String KEY_ROUTE_RECORD_ID = "id";
        private static final String KEY_ROUTE_ID = "routeId";
        private static final String KEY_ADDRESS = "address";

        private List<Map<String, Object>> routes = null;
        private Cursor cursor = null;

        /**
         * Keeps the cursor and copies its rows into maps keyed by record id, route id and address.
         * For addresses "A", "B", "" and "C", the list holds only A and B.
         */
        protected void setCursor(Cursor newCursor) {
            this.cursor = newCursor;
            // routes is rebuilt when the cursor has at least one row, and dropped otherwise.
            if (newCursor != null && newCursor.moveToFirst()) {
                routes = new ArrayList<>();
                String toAddress;
                Long routeRecordId;
                Long routeId;
                boolean allowed = true;
                // stops are read up to the first one without a target address
                for (int i = 0; allowed && i < newCursor.getCount(); i++) {
                    newCursor.moveToPosition(i);

                    toAddress = newCursor.getString(
                            newCursor.getColumnIndex("address_to"));

                    if (toAddress != null && !toAddress.isEmpty()) {
                        Map<String, Object> rpd = new HashMap<>(3);
                        routeRecordId = newCursor.getLong(newCursor.getColumnIndex("_id"));
                        routeId = newCursor.getLong(newCursor.getColumnIndex("route_id"));
                        rpd.put(KEY_ROUTE_RECORD_ID, routeRecordId);
                        rpd.put(KEY_ROUTE_ID, routeId);
                        rpd.put(KEY_ADDRESS, toAddress);

                        routes.add(rpd);
                    }
                    else {
                        allowed = false;
                    }
                }
                this.notifyDataSetChanged();
            }
            else {
                routes = null;
                this.notifyDataSetInvalidated();
            }
        }

        @Override
        public int getCount() {
            // Returns zero when there is no cursor or no copied rows.
            return hasData() ? routes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions index the copied list directly, so they must be below getCount.
            return routes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the row's _id, stored in the map as a Long.
            return (Long) routes.get(position).get(KEY_ROUTE_RECORD_ID);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Only the second row can be clicked, and it is the row onListItemClick acts on.
         */
        @Override
        public boolean isEnabled(int position) {
            return position == 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are refilled in place; new ones are inflated first.
            View retVal;
            if (convertView == null) {
                retVal = buildNewView(position, parent);
            }
            else {
                retVal = convertView(position, convertView);
            }

            return retVal;
        }

        private View buildNewView(int position, ViewGroup parent) {
            View retVal = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_item_checked, parent, false);

            // The secondary address view is hidden once at inflation, so recycled views from this
            // adapter already have it hidden.
            retVal.findViewById(R.id.address_ext).setVisibility(View.GONE);

            return convertView(position, retVal);
        }

        private View convertView(int position, View convertView) {
            setText(position, convertView);
            setCheckMark(position, convertView);

            return convertView;
        }

        private void setText(int position, View convertView) {
            ListItemChecked itemText = (ListItemChecked) convertView.findViewById(android.R.id.text1);
            // Shows the stop's address.
            itemText.setText((CharSequence) routes.get(position).get(KEY_ADDRESS));
        }

        private void setCheckMark(int position, View convertView) {
            ListItemChecked itemText = (ListItemChecked) convertView.findViewById(android.R.id.text1);

            // the first stop is always checked, the others once the order is finished
            switch (position) {
                case 0:
                    itemText.setCheckMarkDrawable(ThemedResource
                            .getThemedResourceId(getActivity(), android.R.attr.textCheckMark));
                    itemText.setChecked(true);
                    break;
                case 1:
                default:
                    itemText.setCheckMarkDrawable(ThemedResource
                            .getThemedResourceId(getActivity(), android.R.attr.textCheckMark));
                    itemText.setChecked(finished);
                    break;
            }
        }

        /**
         * A null cursor, or one without rows, makes the list empty.
         */
        private boolean hasData() {
            return cursor != null && routes != null;
        }
    }
}
