/*
 * Shows the courier's pre-orders as a two-line list fetched in the background over JSON-RPC.
 * PreOrdersLoader requests the pre-orders with the stored API token and turns each entry into an
 * immutable map. It returns an immutable list, or null after scheduling a retry when no data came
 * back. The fragment stores each delivered result in the preOrders Optional, which
 * PreOrdersAdapter reads for every row. It then signals the loader's observable again so another
 * fetch follows, spaced by a 20 second update throttle. Loader callbacks take effect only between
 * onCreate and onDestroy, as tracked by shown.
 */
package com.pelbetix.pre_orders;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObservable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TwoLineListItem;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Optional;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreOrdersFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Map<String, Object>>> {

    private static final String TAG = PreOrdersFragment.class.getSimpleName();

    /**
     * Loader id; both callbacks act only on this id.
     */
    private static final int COURIER_PRE_ORDERS_LOADER = 5;

    /**
     * Created lazily by getPreOrdersAdapter and then kept for the fragment's lifetime.
     */
    private PreOrdersAdapter preOrdersAdapter = null;
    /**
     * Latest delivered result, shared with PreOrdersAdapter. It is empty before the first load,
     * after a failed load and after a reset.
     */
    private Optional<List<Map<String, Object>>> preOrders = Optional.empty();
    /**
     * Created with the fragment, so the loader's retry runnable runs on the thread that built the
     * fragment.
     */
    private final Handler handler = new Handler();

    /**
     * True from onCreate until onDestroy; the loader callbacks check it before touching the list.
     */
    private boolean shown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shown = true;
    }

    @Override
    public void onDestroy() {
        shown = false;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final int padding = getResources().getDimensionPixelSize(R.dimen.larger_padding);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the pre-orders loader or reconnects to an existing one; its fetch begins when the
        // loader is started.
        getLoaderManager().initLoader(COURIER_PRE_ORDERS_LOADER, null, this);
    }

    @Override
    public Loader<List<Map<String, Object>>> onCreateLoader(int id, Bundle args) {
        PreOrdersLoader loader = null;
        switch(id){
            case COURIER_PRE_ORDERS_LOADER: {
                loader = new PreOrdersLoader(getActivity(), handler);
                // Reports a content change through the loader's own observer, which reaches the
                // loader's onContentChanged and clears any cached result.
                loader.getObservable().notifyChange(false);
                // AsyncTaskLoader waits at least 20000 ms after one load completes before running
                // the next. So even a retry signalled 2.5 s after a failure starts no sooner than
                // 20 s after that failed load finished.
                loader.setUpdateThrottle(20000L);
            }
            break;
        }
        // Returns null for any other id; only COURIER_PRE_ORDERS_LOADER is requested here.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Map<String, Object>>> loader, List<Map<String, Object>> data) {
        if(shown){
            switch (loader.getId()) {
                case COURIER_PRE_ORDERS_LOADER:
                    // A null result from a failed load becomes an empty Optional, so the adapter
                    // reports zero rows and the empty text shows.
                    preOrders = Optional.ofNullable(data);
                    // Attaching the adapter with each result also moves the ListFragment out of
                    // its progress state to the list or the empty text.
                    setListAdapter(getPreOrdersAdapter());
                    setEmptyText(getResources().getText(R.string.pre_orders_empty));
                    // Present data sends a changed notification; an absent result invalidates, so
                    // the list drops the rows it showed.
                    if (preOrders.isPresent()) {
                        getPreOrdersAdapter().notifyDataSetChanged();
                        Log.d(TAG, "Loader finished, got "+data.toString());
                    } else {
                        getPreOrdersAdapter().notifyDataSetInvalidated();
                        Log.d(TAG, "Loader finished, got nothing");
                    }
                    ((PreOrdersLoader) loader).getObservable().notifyChange(false);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Map<String, Object>>> loader) {
        if(shown){
            switch (loader.getId()) {
                case COURIER_PRE_ORDERS_LOADER:
                    // Clears the shared data so the kept adapter reports zero rows if it is
                    // attached again before the next result.
                    preOrders = Optional.empty();
                    setListAdapter(null);
                    getPreOrdersAdapter().notifyDataSetInvalidated();
                break;
            }
        }
    }

    /**
     * Lazily creates the single adapter instance that every result reuses.
     */
    private BaseAdapter getPreOrdersAdapter() {
        if (preOrdersAdapter == null) {
            preOrdersAdapter = new PreOrdersAdapter();
        }
        return preOrdersAdapter;
    }

    /**
     * Static, so it holds no implicit reference to the fragment; it reaches the UI thread only
     * through the handler it is given.
     */
    private static class PreOrdersLoader extends AsyncTaskLoader<List<Map<String, Object>>> {

        /**
         * Last successful list, which onStartLoading redelivers and onContentChanged clears.
         */
        private List<Map<String, Object>> preOrders = null;
        private final ContentObservable observable;
        private final ForceLoadContentObserver observer;
        private final Handler handler;

        PreOrdersLoader(Context context, Handler handler)
        {
            super(context);
            this.handler = handler;
            observer = new ForceLoadContentObserver();
            observable = new ContentObservable();
            // Registering the loader's ForceLoadContentObserver on its own observable turns every
            // notifyChange on it into onContentChanged for this loader.
            observable.registerObserver(observer);
        }

        public ContentObservable getObservable(){
            return this.observable;
        }

        @Override
        public List<Map<String, Object>> loadInBackground()
        {
            final SharedPreferences apiPreferences = ApiHelper.apiPreferences(getContext());

            final List<Map<String, Object>> preOrders = new ArrayList<Map<String, Object>>();
            // Falls back to the literal "none" when no token is stored, and the request is still
            // sent with it.
            final String token = apiPreferences.getString("token", "none");

            final API.Call getPreOrders = API.Order.getPreOrders(token);
            try {
                final Client client = new Client(getContext());
                final Request preOrdersRequest = getPreOrders.createRequest(client);
                // The request runs synchronously on the loader's background thread.
                final Response preOrdersResponse = client.send(preOrdersRequest);

                if (preOrdersResponse.isOk()) {
                    final JSONObjectReader data = new JSONObjectReader(preOrdersResponse.getResult().optJSONObject("data"));
                    // When the data object is null, the method falls through to the retry below
                    // instead of returning a list.
                    if (!data.isNull()) {
                        final JSONArrayReader preOrdersReader = data.readArray("preOrders");
                        // A missing preOrders array still counts as success and yields an empty
                        // list, with no retry.
                        if (preOrdersReader != null) {
                            for(int i = 0; i<preOrdersReader.size(); i++){
                                final JSONObjectReader preOrderData = preOrdersReader.readObject(i);
                                // Null or JSON-null entries are skipped. A missing orderId or
                                // rideDate defaults to 0, and string fields are stored exactly as
                                // readString returns them.
                                if(preOrderData != null && !preOrderData.isNull()){
                                    final Map<String, Object> preOrder = new HashMap<String, Object>();
                                    preOrder.put("orderId", preOrderData.readLong("orderId", 0L));
                                    preOrder.put("orderCode", preOrderData.readString("code"));
                                    preOrder.put("rideDate", preOrderData.readLong("rideDate", 0L));
                                    preOrder.put("addressFrom", preOrderData.readString("addressFrom"));
                                    preOrder.put("sectorCode", preOrderData.readString("sectorCode"));
                                    preOrder.put("sectorName", preOrderData.readString("sectorName"));
                                    preOrder.put("properties", preOrderData.readString("properties"));
                                    // Each entry is made unmodifiable, and the list is wrapped too
                                    // before it is returned, so UI code cannot change what the
                                    // loader caches.
                                    preOrders.add(Collections.unmodifiableMap(preOrder));
                                }
                            }
                        }
                        // Caches the list so onStartLoading can redeliver it without a new
                        // request.
                        this.preOrders = preOrders;
                        return Collections.unmodifiableList(this.preOrders);
                    }
                }
            } catch (MalformedURLException e) {
                Log.wtf(TAG, e);
            }

            // Retry later when the request did not produce any data
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the fragment's handler after 2.5 s. The change goes through the
                    // observer to onContentChanged, which forces a new load if the loader is
                    // started.
                    getObservable().notifyChange(true);
                }
            }, 2500L);

            // Null tells the fragment that this attempt produced no data.
            return null;
        }

        @Override
        public void onContentChanged()
        {
            // Drops the cache first, so the load this change forces, or the next onStartLoading,
            // fetches fresh data instead of redelivering the old list.
            this.preOrders = null;
            super.onContentChanged();
        }

        @Override
        protected void onStartLoading()
        {
            // Redelivers the cached list at once when one exists.
            if (preOrders != null)
                deliverResult(preOrders);

            // Fetches when a change arrived while the loader was stopped or nothing is cached yet,
            // as on the first start.
            if (takeContentChanged() || preOrders == null)
                forceLoad();
        }
    }

    /**
     * Reads rows straight from the fragment's preOrders Optional; an empty Optional means zero
     * rows.
     */
    private class PreOrdersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hasData() ? preOrders.get().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return hasData() ? preOrders.get().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the order id as the row id. The cast relies on orderId being stored as a Long.
            return hasData() ? ((Long) preOrders.get().get(position).get("orderId")).longValue() : 0L;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows cannot be clicked or selected.
            return false;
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
            // simple_list_item_2 inflates to a TwoLineListItem whose text1 and text2 views setText
            // fills.
            final TwoLineListItem view = (TwoLineListItem) LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_2, parent, false);
            setText(view, position);
            return view;
        }

        private View convertView(int position, View convertView) {
            TwoLineListItem textView = (TwoLineListItem) convertView;
            setText(textView, position);
            return convertView;
        }

        private void setText(TwoLineListItem view, int position) {
            // Called only from getView, which the list invokes only for positions below getCount,
            // so the Optional is present here.
            final Map<String, Object> preOrderData = preOrders.get().get(position);

            // With a sector code, text1 shows the ride date and the sector; without one, it shows
            // only the date.
            if(preOrderData.get("sectorCode") != null) {
                view.getText1()
                        .setText(getResources().getString(
                                        R.string.pre_orders_list_text1,
                                        DateHelper.fullDate(
                                                getActivity(),
                                                DateHelper.dateFromProperTimestamp((Long) preOrderData.get("rideDate"))
                                        ),
                                        getSectorDisplayName(preOrderData)
                                )
                        );
            } else {
                view.getText1()
                        .setText(getResources().getString(
                                        R.string.pre_orders_list_text1_no_sector,
                                        DateHelper.fullDate(
                                                getActivity(),
                                                DateHelper.dateFromProperTimestamp((Long) preOrderData.get("rideDate"))
                                        )
                                )
                        );
            }

            // A missing or empty properties value is replaced by the pre_orders_list_none text
            // before text2 is formatted.
            String properties = (String) preOrderData.get("properties");

            if (properties == null || properties.isEmpty()) {
                properties = getResources().getString(R.string.pre_orders_list_none);
            }

            view.getText2()
                    .setText(getResources().getString(
                            R.string.pre_orders_list_text2,
                            preOrderData.get("orderCode"),
                            properties
                    ));
        }

        /**
         * Includes the sector name only when it is non-empty; otherwise only the sector code is
         * shown.
         */
        private CharSequence getSectorDisplayName(Map<String, Object> preOrderData) {
            final String sectorCode = (String) preOrderData.get("sectorCode");
            final String sectorName = (String) preOrderData.get("sectorName");
            return ((sectorName != null) && !sectorName.isEmpty())
                    ? getResources().getString(R.string.sector_with_name, sectorCode, sectorName)
                    : getResources().getString(R.string.sector_without_name, sectorCode);
        }

        private boolean hasData() {
            return preOrders.isPresent();
        }
    }

}
