/*
 * Shows a read-only, six-row summary of one order record. On activity creation it reads the record
 * id from the fragment arguments and starts a cursor loader that selects that row by _id. When the
 * load finishes, the cursor is moved to its first row and wrapped in SummaryAdapter, which renders
 * three heading and value pairs (customer, order code, pickup address) from that row. An empty
 * cursor or a loader reset detaches the adapter.
 */
package com.pelbetix.orders;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetix.R;
import com.pelbetix.lib.android.LocalCursorLoader;

public class StreetOrderSummaryFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns requested from the loader; setText looks up order_code and address_from by name, so
     * dropping either column would break those reads.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "order_id",
        "order_code",
        "address_from"
    };

    /**
     * Boxed so it stays null until onActivityCreated; onCreateLoader dereferences it, so it must
     * be set before the loader is first created.
     */
    private Long orderRecordId = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong yields 0 when the argument is absent, which would then select _id = 0.
        // This is set before initLoader because initLoader calls onCreateLoader straight away when
        // no loader with this id exists yet.
        orderRecordId = getArguments().getLong("orderRecordId");
        // Id 11 names this loader within the fragment's LoaderManager; on recreation an existing
        // loader with that id is reused and onCreateLoader is not called again.
        getLoaderManager().initLoader(11, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The same padding from the larger_padding dimension is applied on all four sides of the
        // list view returned by ListFragment.
        final int padding = getResources().getDimensionPixelSize(R.dimen.larger_padding);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the row whose _id equals the record id, passed as a bound selection argument
        // rather than written into the selection string.
        return new LocalCursorLoader(
            getActivity(),
            "orders",
            PROJECTION,
            String.format("%s = ?", "_id"),
            new String[]{orderRecordId.toString()},
            null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // moveToFirst both tests for a row and positions the cursor on it; the adapter never moves
        // the cursor, so every column read comes from this first row.
        if (data.moveToFirst()) {
            setListAdapter(new SummaryAdapter(data));
        } else {
            // No matching record, so the adapter is detached and no stale summary stays on screen.
            setListAdapter(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is being made unavailable, so the adapter that reads from it is
        // dropped.
        setListAdapter(null);
    }

    /**
     * Fixed six-row layout over the cursor's current row, where even positions are headings and
     * odd positions hold the matching values.
     */
    private class SummaryAdapter extends BaseAdapter {
        private final Cursor cursor;

        private SummaryAdapter(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int getCount() {
            // Always six rows, whatever the cursor holds: three headings (0, 2, 4), each followed
            // by its value (1, 3, 5).
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row can be clicked or selected; the list is display-only.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks headings and type 1 marks values; for example, position 3 falls to
            // default and returns 1.
            switch (position) {
                case 0:
                case 2:
                case 4:
                    return 0;
                default:
                    return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle a heading view only into a heading slot and
            // a value view only into a value slot, so a recycled convertView already has the right
            // layout.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (convertView == null) ? buildNewView(position, parent) : convertView(position, convertView);
        }

        private View convertView(int position, View convertView) {
            // The cast relies on the recycled view having been built by buildNewView, whose two
            // platform layouts both have a TextView root.
            TextView view = (TextView) convertView;
            setText(position, view);
            return convertView;
        }

        private View buildNewView(int position, ViewGroup parent) {
            TextView view = null;
            switch (getItemViewType(position)) {
                case 0:
                    // Headings use the platform preference_category layout; values use
                    // simple_list_item_1 below.
                    view = (TextView)
                        LayoutInflater.from(getActivity()).inflate(android.R.layout.preference_category, parent, false);
                    setText(position, view);
                    break;
                default:
                    view = (TextView)
                        LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false);
                    setText(position, view);
                    break;
            }
            return view;
        }

        /**
         * Maps each fixed position to its text. Positions 3 and 5 format a string resource with a
         * column from the cursor's current row; the others set plain resources.
         */
        private void setText(int position, TextView view) {
            switch (position) {
                case 0:
                    view.setText(R.string.street_order_customer_title);
                    break;

                case 1:
                    view.setText(R.string.street_order_customer_text);
                    break;

                case 2:
                    view.setText(R.string.street_order_code_title);
                    break;

                case 3:
                    view.setText(
                        getResources().getString(R.string.street_order_code_text,
                            cursor.getString(cursor.getColumnIndex("order_code"))
                        )
                    );
                    break;

                case 4:
                    view.setText(R.string.street_order_pickup_title);
                    break;

                case 5:
                    view.setText(
                        getResources().getString(R.string.street_order_pickup_text,
                            cursor.getString(cursor.getColumnIndex("address_from"))
                        )
                    );
                    break;
            }
        }
    }
}
