/*
 * Shows a filterable list of sectors fetched from an API and opens a details screen for a tapped
 * sector or for the stored current sector. SectorsLoader sends a JSON-RPC request in the
 * background and builds a sorted list of id and display-name pairs. onLoadFinished stores that
 * list in the shared sectors field and refreshes SectorsAdapter. The adapter shows that list, or,
 * when the filter text is non-empty, the sublist that FilteredSectorsCache builds for that text.
 * The filter watcher is attached in onResume and removed in onPause, and the cache is emptied
 * whenever new data arrives or the loader resets.
 */
package com.pelbetix.sectors;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObservable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.AlphanumComparator;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Pair;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class SectorsFragment
        extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<Pair<Long,String>>> {
 
    private static final String TAG = SectorsFragment.class.getSimpleName();
 
    private final Handler handler = new Handler();
 
    /**
     * Latest loader result, or null before the first success, after a failed load, or after a
     * reset; the adapter and the cache both read it and check it for null first.
     */
    List<Pair<Long,String>> sectors = null;
    SectorsAdapter sectorsAdapter = null;
 
    private SharedPreferences apiPreferences = null;
 
    /**
     * Trimmed text of the filter field; an empty string means no filtering, and any other value is
     * the key into filteredSectors.
     */
    private String filter = "";
 
    /**
     * True between onCreate and onDestroy; the loader callbacks ignore results outside that span.
     */
    private boolean shown = false;
 
    /**
     * Added to the filter field on resume and taken off on pause, so the field has one watcher.
     */
    private TextWatcher filterWatcher = null;
 
    /**
     * Holds up to 32 filtered lists keyed by search term (each entry counts as one); a lookup for
     * a missing term builds the list through FilteredSectorsCache.create.
     */
    final LruCache<String,List<Pair<Long,String>>> filteredSectors = new FilteredSectorsCache(32);
 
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
        View view;
 
        if (container != null) {
            view = inflater.inflate(R.layout.sectors, container, false);
 
            final ImageButton currentSectorButton = (ImageButton) view.findViewById(R.id.current_sector_button);
            if (currentSectorButton != null) {
                currentSectorButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View button) {
                        SectorsFragment.this.onCurrentSectorButtonClick();
                    }
                });
            }
        } else {
            view = super.onCreateView(inflater, null, savedInstanceState);
        }
 
        return view;
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
 
        apiPreferences = ApiHelper.apiPreferences(getActivity());
 
        // Loader id 9 must match the cases in onCreateLoader, onLoadFinished and onLoaderReset;
        // for any other id onCreateLoader returns null.
        getLoaderManager().initLoader(9, null, this);
 
        setListAdapter(getSectorsAdapter());
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SectorsFragment.this.onSectorItemClick(id);
            }
        });
    }
 
    @Override
    public void onResume() {
        super.onResume();
 
        // A stored id of 0 (the default) means no current sector, so the button is enabled only
        // for positive ids.
        Long sectorId = apiPreferences.getLong("sectorId", 0);
 
        final ImageButton currentSectorButton = (ImageButton) getActivity().findViewById(R.id.current_sector_button);
        if (currentSectorButton != null) {
            if (sectorId > 0) {
                currentSectorButton.setEnabled(true);
            } else {
                currentSectorButton.setEnabled(false);
            }
        }
 
        final EditText sectorsFilterField = (EditText) getView().findViewById(R.id.filter_sectors);
        // The watcher is kept in the field so onPause can remove this same instance; otherwise
        // every resume would stack another watcher on the field.
        sectorsFilterField.addTextChangedListener(filterWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
 
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
 
            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only text count as no filter. Invalidating makes the
                // list query getCount again, which builds and caches the list for a new term.
                filter = s.toString().trim();
                getSectorsAdapter().notifyDataSetInvalidated();
                Log.d(TAG, String.format("afterTextChanged: '%s'", s));
            }
        });
    }
 
    @Override
    public void onPause() {
        ((EditText) getView().findViewById(R.id.filter_sectors)).removeTextChangedListener(filterWatcher);
        super.onPause();
    }
 
    public void onCurrentSectorButtonClick() {
        final Intent sectorDetailsIntent = new Intent(getActivity(), SectorDetailsActivity.class);
        // Falls back to 0 and an empty code when nothing is stored, although onResume disables the
        // button in that case.
        sectorDetailsIntent.putExtra("sectorId", apiPreferences.getLong("sectorId", 0L));
        sectorDetailsIntent.putExtra("sectorCode",  apiPreferences.getString("sectorCode", ""));
        startActivity(sectorDetailsIntent);
    }
 
    public void onSectorItemClick(long id) {
        final Intent sectorDetailsIntent = new Intent(getActivity(), SectorDetailsActivity.class);
        // The id is the sector id taken from getItemId, not the row position.
        sectorDetailsIntent.putExtra("sectorId", Long.valueOf(id));
        startActivity(sectorDetailsIntent);
    }
 
    @Override
    public Loader<List<Pair<Long,String>>> onCreateLoader(int id, Bundle args) {
        SectorsLoader loader = null;
        switch (id) {
            case 9:
                loader = new SectorsLoader(getActivity(), handler);
                // Marking the content as changed before the loader starts makes its first
                // onStartLoading force a fetch. The throttle keeps later reloads at least 20
                // seconds after the previous load finished.
                loader.getObservable().notifyChange(false);
                loader.setUpdateThrottle(20000L);
                break;
            default:
        }
        return loader;
    }
 
    @Override
    public void onLoadFinished(Loader<List<Pair<Long,String>>> loader, List<Pair<Long,String>> data) {
        if (shown) {
            switch (loader.getId()) {
                case 9:
                    // A null result means the request failed; a retry is already scheduled by the
                    // loader.
                    sectors = data;
                    if (data != null) {
                        // With data, the sectors_empty view is shown only if the list has no rows,
                        // and the generic empty view is hidden. The cache is evicted because its
                        // lists were built from the old list.
                        getListView().setEmptyView(getView().findViewById(R.id.sectors_empty));
                        getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
                        filteredSectors.evictAll();
                        getSectorsAdapter().notifyDataSetChanged();
                        Log.d(TAG, "Loader finished, got " + data.toString());
                    } else {
                        // With no data, the generic empty view is shown instead and the
                        // sectors-specific one is hidden.
                        getListView().setEmptyView(getView().findViewById(android.R.id.empty));
                        getView().findViewById(R.id.sectors_empty).setVisibility(View.GONE);
                        getSectorsAdapter().notifyDataSetInvalidated();
                        Log.d(TAG, "Loader finished, got nothing");
                    }
                    ((SectorsLoader) loader).getObservable().notifyChange(false);
                    break;
                default:
            }
        }
    }
 
    @Override
    public void onLoaderReset(Loader<List<Pair<Long,String>>> loader) {
        if (shown) {
            switch (loader.getId()) {
                case 9:
                    sectors = null;
                    filteredSectors.evictAll();
                    // The empty view is only set while the fragment's view is still attached to a
                    // window.
                    if (getView() != null && getView().getWindowToken() != null) {
                        getListView().setEmptyView(getView().findViewById(android.R.id.empty));
                    }
                    getSectorsAdapter().notifyDataSetInvalidated();
                    break;
                default:
            }
        }
    }
 
    private SectorsAdapter getSectorsAdapter() {
        if (sectorsAdapter == null) {
            sectorsAdapter = new SectorsAdapter();
        }
        return sectorsAdapter;
    }
 
    private class SectorsAdapter extends BaseAdapter {
 
        @Override
        public int getCount() {
            // When filtering, the cache lookup builds the list for a new term on its first call;
            // later calls with the same term reuse that list, so count, item and row stay
            // consistent.
            return hasData() ? (isFiltering() ? filteredSectors.get(getFilter()).size() : sectors.size()) : 0;
        }
 
        @Override
        public Object getItem(int position) {
            return hasData() ? (isFiltering() ? filteredSectors.get(getFilter()).get(position) : sectors.get(position)) : null;
        }
 
        @Override
        public long getItemId(int position) {
            // Returns the sector id, which the list passes on to onItemClick.
            return hasData() ? (isFiltering() ? filteredSectors.get(getFilter()).get(position).getLeft() : sectors.get(position).getLeft()) : 0;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
 
            // Recycled rows keep their layout and only have their text replaced; new rows are
            // inflated first and then filled the same way.
            if (convertView == null) {
                view = buildNewView(position, parent);
            }
            else {
                view = convertView(position, convertView);
            }
 
            return view;
        }
 
        private View buildNewView(int position, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.sectors_list_item, parent, false);
            view = convertView(position, view);
            return view;
        }
 
        private View convertView(int position, View convertView) {
            TextView textView;
 
            textView = (TextView) convertView.findViewById(android.R.id.text1);
            // Formats the pair's display name into the sector code string resource; position
            // indexes the same list that getCount measured.
            textView.setText(getString(R.string.sector_details_sector_code, isFiltering() ? filteredSectors.get(getFilter()).get(position).getRight() : sectors.get(position).getRight()));
 
            return convertView;
        }
 
        private boolean hasData() {
            return sectors != null;
        }
 
        private String getFilter() {
            return filter;
        }
 
        private boolean isFiltering() {
            return !getFilter().isEmpty();
        }
 
    }
 
    private static class SectorsLoader
            extends AsyncTaskLoader<List<Pair<Long,String>>> {
 
        private final Handler handler;
 
        private final ForceLoadContentObserver observer;
 
        private final ContentObservable observable;
 
        /**
         * The last successful result, which onStartLoading delivers at once on a restart;
         * onContentChanged clears it so the next start fetches again.
         */
        private List<Pair<Long,String>> sectors = null;
 
        SectorsLoader(Context context,Handler handler) {
            super(context);
            this.handler = handler;
 
            observer = new ForceLoadContentObserver();
            observable = new ContentObservable();
            observable.registerObserver(observer);
        }
 
        public ContentObservable getObservable() {
            return observable;
        }
 
        @Override
        public List<Pair<Long,String>> loadInBackground() {
 
            // Preferences are read in the background thread; a missing token is sent as "none".
            final SharedPreferences apiPreferences = ApiHelper.apiPreferences(getContext());
 
            final List<Pair<Long,String>> sectors = new ArrayList<Pair<Long,String>>();
 
            String token = apiPreferences.getString("token", "none");
            API.Call getAllSectors = API.Sector.getAllSectors(token);
 
            try {
                Client client = new Client(getContext());
                Request request = getAllSectors.createRequest(client);
                Response response = client.send(request);
                // Expects the result's "data" object to hold a "sectors" array of objects with
                // "id", "code" and "name". Null entries are skipped, and a missing array yields an
                // empty but successful list.
                if (response.isOk()) {
                    // FIXME What if not $data->isNull() but $sectors is null?
                    JSONObjectReader data = new JSONObjectReader(response.getResult().optJSONObject("data"));
                    if (!data.isNull()) {
                        JSONArrayReader sectorsReader = data.readArray("sectors");
                        if (sectorsReader != null) {
                            for (int i = 0; i < sectorsReader.size(); i++) {
                                JSONObjectReader sectorData = sectorsReader.readObject(i);
                                if (sectorData != null && !sectorData.isNull()) {
                                    sectors.add(Pair.of(sectorData.readLong("id"), getSectorDisplayName(sectorData)));
                                }
                            }
                        }
 
                        // Sorting compares display names with AlphanumComparator, so list order
                        // follows the shown text rather than the ids.
                        Collections.sort(sectors, new Comparator<Pair<Long,String>>() {
                            private final Comparator<String> comparator = new AlphanumComparator();
                            @Override
                            public int compare(Pair<Long,String> lhs, Pair<Long,String> rhs) {
                                return comparator.compare(lhs.getValue(), rhs.getValue());
                            }
                        });
 
                        this.sectors = sectors;
                        // The adapter gets a read-only view of the list the loader keeps for
                        // redelivery.
                        return Collections.unmodifiableList(this.sectors);
                    }
                }
            } catch (MalformedURLException e) {
                Log.wtf(TAG, e);
            }
 
            // Retry the load shortly after a failed request
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getObservable().notifyChange(true);
                }
            }, 2500);
 
            return null;
        }
 
        private String getSectorDisplayName(JSONObjectReader sectorData) {
            // A null or empty name picks the code-only string resource.
            String code = sectorData.readString("code");
            String name = sectorData.readString("name");
            return          name != null && !name.isEmpty()
                            ? getContext().getResources().getString(R.string.sector_with_name, code, name)
                            : getContext().getResources().getString(R.string.sector_without_name, code)
                            ;
        }
 
        @Override
        public void onContentChanged() {
            // Dropping the cached list ensures the next start fetches fresh data instead of
            // redelivering the old list.
            sectors = null;
            super.onContentChanged();
        }
 
        @Override protected void onStartLoading() {
            // A cached list is delivered immediately, and a fetch still follows if the content was
            // marked changed or nothing is cached.
            if (sectors != null) {
                deliverResult(sectors);
            }
            if (takeContentChanged() || sectors == null) {
                forceLoad();
            }
        }
    }
 
    /**
     * Not static, so create and hasData read the fragment's current sectors field.
     */
    private class FilteredSectorsCache extends LruCache<String,List<Pair<Long,String>>> {
 
        FilteredSectorsCache(int maxSize) {
            super(maxSize);
        }
 
        @Override
        protected List<Pair<Long,String>> create(String searchTerm) {
            List<Pair<Long,String>> filteredSectors;
 
            if (hasData()) {
                if (searchTerm != null && !searchTerm.isEmpty()) {
                    filteredSectors  = new LinkedList<Pair<Long,String>>();
                    final Pattern sectorCodePattern
                            = Pattern.compile(String.format(
                                    "^.*(?:%s).*$",
                                    Pattern.quote(searchTerm)),
                                    Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE
                                    );
                    Log.d(TAG, sectorCodePattern.toString());
                    for (Pair<Long,String> sector : sectors){
                        if (sectorCodePattern.matcher(sector.getRight()).matches()) {
                            filteredSectors.add(sector);
                        }
                    }
                    Log.d(TAG, String.format("Found for %s: %s", searchTerm, filteredSectors));
                    filteredSectors = Collections.unmodifiableList(filteredSectors);
                } else {
                    Log.d(TAG, "Search term empty");
                    // The default create returns null, so nothing is cached for an empty term. The
                    // adapter never asks for one, because isFiltering excludes it.
                    filteredSectors = super.create(searchTerm);
                }
            } else {
                Log.d(TAG, "No data to search");
                filteredSectors = super.create(searchTerm);
            }
 
            return filteredSectors;
        }
 
        /**
         * Reads the fragment's sectors field, so filtering sees whatever the loader delivered most
         * recently.
         */
        private boolean hasData() {
            return (sectors != null);
        }
 
    }
 
}
