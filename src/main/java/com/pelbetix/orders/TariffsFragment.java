/*
 * Lists the fixed tariffs of an order, each row showing a from address, a to address and a
 * formatted price. The caller drives it through three methods. setData parses the tariffs from a
 * JSON result into FixedTariffsAdapter. setNoTariffs attaches that adapter emptied, so the list's
 * empty text appears. unsetData detaches the adapter. The single adapter instance lives as long as
 * the fragment and is cleared and refilled on each load.
 */
package com.pelbetix.orders;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetix.R;
import com.pelbetix.lib.android.CurrencyHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TariffsFragment extends ListFragment {

    /**
     * Created once with the fragment and reused by setData and setNoTariffs; only its list
     * contents change.
     */
    private FixedTariffsAdapter tariffsAdapter = new FixedTariffsAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        assert view != null;
        // Clears all padding on the view returned by ListFragment.
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ListFragment shows this text whenever the attached adapter reports zero rows, such as
        // after setNoTariffs or after a result without fixed tariffs.
        setEmptyText(getText(R.string.order_details_no_fixed_tariffs));
    }

    public void setData(JSONObjectReader tariffs, OrderDetailsActivity.OrderProjection order) {
        // The adapter is attached before it is filled, so the change notification in loadTariffs
        // reaches the list.
        setListAdapter(tariffsAdapter);
        tariffsAdapter.loadTariffs(tariffs, order);
    }

    public void setNoTariffs() {
        setListAdapter(tariffsAdapter);
        // Empties the same adapter, so the list shows the no-tariffs text instead of old rows.
        tariffsAdapter.reset();
    }

    public void unsetData() {
        // Detaches the adapter without clearing it; the next setData or setNoTariffs clears it
        // before use.
        setListAdapter(null);
    }

    private class FixedTariffsAdapter extends BaseAdapter {

        /**
         * One map per tariff with the keys from, to and price; the price is already formatted as
         * display text.
         */
        private List<Map<String, String>> tariffs = new ArrayList<Map<String, String>>();

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        private void loadTariffs(JSONObjectReader result, OrderDetailsActivity.OrderProjection order) {
            // Clears first, so every call replaces the previous tariffs even when this result
            // yields none.
            tariffs.clear();
            JSONObjectReader data = result.readObject("data");
            // Tariffs are read only when data is present, contains fixTariffs and an order is
            // given, because the order supplies the currency. Otherwise the list stays empty and
            // the empty text shows.
            if (!data.isNull() && data.has("fixTariffs") && order != null) {
                JSONArrayReader fixedTariffs = data.readArray("fixTariffs");
                for (int i = 0; i < fixedTariffs.size(); i++) {
                    JSONObjectReader tariffReader = fixedTariffs.readObject(i);
                    Map<String, String> tariff = new HashMap<String, String>();
                    tariff.put("from", tariffReader.readString("addressFrom"));
                    tariff.put("to", tariffReader.readString("addressTo"));
                    Double price = tariffReader.readDouble("price");
                    // The price is formatted with the formatter CurrencyHelper returns for the
                    // order's currency code.
                    tariff.put("price", CurrencyHelper.getCurrencyFormat(order.currencyCode).format(price));
                    tariffs.add(tariff);
                }
            }
            // Signals changed rather than invalidated: the adapter stays usable and only its rows
            // differ.
            notifyDataSetChanged();
        }

        private void reset() {
            tariffs.clear();
            // Invalidated tells the list the previous rows are no longer valid, unlike the changed
            // signal sent by loadTariffs.
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return tariffs.size();
        }

        @Override
        public Object getItem(int position) {
            return tariffs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = buildNewView(position, parent);
            } else {
                view = convertView(position, convertView);
            }
            return view;
        }

        private View buildNewView(int position, ViewGroup parent) {
            // Each row inflates order_details_fixed_tariff, which must contain the address_from,
            // address_to and price TextViews that setText looks up.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.order_details_fixed_tariff, parent, false);
            setText(view, position);
            return view;
        }

        View convertView(int position, View convertView) {
            setText(convertView, position);
            return convertView;
        }

        protected void setText(View textView, int position) {
            // Reads the parsed map for this position; all three values are strings prepared in
            // loadTariffs.
            Map<String, String> tariff = tariffs.get(position);
            TextView addressFrom = (TextView) textView.findViewById(R.id.address_from);
            TextView addressTo = (TextView) textView.findViewById(R.id.address_to);
            TextView price = (TextView) textView.findViewById(R.id.price);

            addressFrom.setText(tariff.get("from"));
            addressTo.setText(tariff.get("to"));
            price.setText(tariff.get("price"));
        }
    }
}
