/*
 * Provides address suggestions for a filterable list view, fetching them from a remote
 * place-prediction call as the user types. The filter's worker step builds a request from the
 * stored token, the typed text, the last known location and the device language, sends it and
 * turns each returned prediction into a wrapper. The UI step swaps those wrappers into the shared
 * list, and getCount, getItem and getView read that list back. A read-write lock guards the list,
 * so reads on the UI side never overlap its replacement.
 */
package com.pelbetix.orders;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.LocationTracker;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.ClientGetter;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressWarnings("ConstantConditions")
public class AddressPredictingAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final ClientGetter clientGetter;
    /**
     * Read lock in getCount, getItem and setText; write lock only while publishResults refills the
     * list.
     */
    private final ReadWriteLock rwLock;
    /**
     * Never reassigned, only cleared and refilled, so the lock and every reader always see the
     * same list object.
     */
    private final List<AddressPrediction> addressPredictions;

    public AddressPredictingAdapter(Context context, ClientGetter clientGetter) {
        this.context   = context;
        this.clientGetter = clientGetter;
        rwLock         = new ReentrantReadWriteLock();
        addressPredictions  = new ArrayList<>();
    }

    @Override
    public int getCount() {
        rwLock.readLock().lock();
        try {
            return addressPredictions.size();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Object getItem(int position) {
        rwLock.readLock().lock();
        try {
            return addressPredictions.get(position);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids change whenever a new result set replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // Only simple_list_item_1 is inflated here, so a recycled convertView is assumed to be
        // that same TextView.
        if (convertView == null) {
            view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        } else {
            view = (TextView) convertView;
        }
        setText(view, position);
        return view;
    }

    private void setText(TextView textView, int position) {
        rwLock.readLock().lock();
        try {
            textView.setText(addressPredictions.get(position).getDescription());
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // With a null constraint the results keep values null and count 0, so
                // publishResults leaves the old list in place but still marks the data
                // invalidated.
                if (constraint != null)  {
                    // Trimming means "  Main St " is sent as "Main St". This runs on the filter's
                    // worker thread, so the blocking send in autocomplete stays off the UI thread.
                    List<AddressPrediction> newPredictions = autocomplete(constraint.toString().trim());
                    filterResults.values = newPredictions;
                    filterResults.count  = newPredictions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the list changes only together with the notice to its
                // views. It is replaced in place under the write lock, so readers never see a
                // half-filled list.
                if (results != null && results.values != null) {
                    rwLock.writeLock().lock();
                    addressPredictions.clear();
                    addressPredictions.addAll((List<AddressPrediction>) results.values);
                    rwLock.writeLock().unlock();
                }
                // A server answer with no predictions gives an empty, non-null list: the list is
                // cleared and, with count 0, invalidated rather than changed.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            private List<AddressPrediction> autocomplete(String constraint) {
                API.Call predictPlaces = buildPredictPlacesCall(constraint);

                List<AddressPrediction> newPredictions = new ArrayList<>();
                // send returns the Response directly, so this call waits for the server before the
                // filter can publish.
                Request request = predictPlaces.createRequest(clientGetter.getClient());
                Response response = clientGetter.getClient().send(request);
                // A failed response or a missing data object yields an empty list, which clears
                // the shown suggestions.
                if (response.isOk()) {
                    JSONObjectReader data = new JSONObjectReader(response.getResult().optJSONObject("data"));
                    if (!data.isNull()) {
                        JSONArrayReader predictions = data.readArray("predictions");
                        for (int i = 0; i < predictions.size(); i++) {
                            // Each wrapper keeps the raw JSON object, and its description is read
                            // only when a row is drawn.
                            newPredictions.add(new AddressPredictionWrapper(predictions.readObject(i)));
                        }
                    }
                }

                return newPredictions;
            }

            private API.Call buildPredictPlacesCall(String constraint) {
                // Falls back to the string "none" when no token has been stored.
                String token = ApiHelper.apiPreferences(context).getString("token", "none");
                Optional<Location> lastLocation = LocationTracker.getSharedInstance().lastKnownLocation();
                String languageCode = Locale.getDefault().getLanguage();

                API.Call predictPlaces;
                // Arguments go longitude first, then latitude. Without a known location, 0.0 and
                // 0.0 are sent in their place.
                if (lastLocation.isPresent()) {
                    predictPlaces = API.Place.predictPlaces(token, constraint, lastLocation.get().getLongitude(), lastLocation.get().getLatitude(), languageCode);
                } else {
                    predictPlaces = API.Place.predictPlaces(token, constraint, 0.0, 0.0, languageCode);
                }
                return predictPlaces;
            }
        };
    }

    public interface AddressPrediction {
        CharSequence getDescription();
    }

    /**
     * Filter's default convertResultToString uses toString, so choosing a suggestion yields its
     * description text.
     */
    public static class AddressPredictionWrapper implements AddressPrediction {
        private final JSONObjectReader prediction;

        AddressPredictionWrapper(JSONObjectReader prediction) {
            this.prediction = prediction;
        }

        @Override
        public CharSequence getDescription() {
            return prediction.readString("description");
        }

        @Override
        public String toString() {
            return getDescription().toString();
        }
    }
}
