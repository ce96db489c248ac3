/*
 * Lists the sectors that neighbor one sector, fetched from the server by a loader managed through
 * the LoaderManager. onActivityCreated reads sectorId from the arguments and starts loader 8. The
 * loader calls getNeighborSectorInfo in the background, turns each JSON sector into a map, caches
 * the list and hands it to onLoadFinished, which wraps it in an adapter. A null result clears the
 * list so the empty text shows. Tapping a row opens SectorDetailsActivity for that neighbor, using
 * the sector id the adapter reports as the row id.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectorNeighborsFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<List<Map<String, Object>>> {

  private static final String TAG = SectorDetailsActivity.TAG;

  /**
   * The id is set before initLoader so that onCreateLoader can pass it to the loader.
   */
  private Long sectorId = null;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A missing sectorId argument yields 0. getArguments must not be null here.
    sectorId = getArguments().getLong("sectorId", 0L);
    setEmptyText(getString(R.string.sector_details_neighbors_empty));
    // initLoader reuses an existing loader with id 8 if one exists, so onCreateLoader only runs
    // when there is none.
    getLoaderManager().initLoader(8, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view != null) {
      // Drops any padding the default ListFragment view carries.
      view.setPadding(0, 0, 0, 0);
    }
    return view;
  }

  @Override
  public Loader<List<Map<String, Object>>> onCreateLoader(int id,
      Bundle args) {
    Loader<List<Map<String, Object>>> loader = null;

    switch (id) {
      case 8:
        loader = new SectorNeighborsLoader(getActivity(), sectorId);
        ((SectorNeighborsLoader) loader).setUpdateThrottle(20 * 1000L);
        ((SectorNeighborsLoader) loader).getObservable().notifyChange(false);
        break;
      default:
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<List<Map<String, Object>>> loader,
      List<Map<String, Object>> data) {
    setNeighbors(data);
  }

  @Override
  public void onLoaderReset(Loader<List<Map<String, Object>>> loader) {
    setNeighbors(null);
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position,
      long id) {
    Intent sectorDetailsIntent = new Intent(getActivity(),
        SectorDetailsActivity.class);
    // id is the neighbor's server sector id, because getItemId returns the "id" value from the row
    // map.
    sectorDetailsIntent.putExtra("sectorId", id);
    startActivity(sectorDetailsIntent);
  }

  private void setNeighbors(List<Map<String, Object>> neighbors) {
    if (neighbors != null) {
      setListAdapter(new SectorNeighborsAdapter(neighbors));
    } else {
      setListAdapter(null);
    }
  }

  private class SectorNeighborsAdapter extends BaseAdapter {

    private final List<Map<String, Object>> neighbors;

    public SectorNeighborsAdapter(List<Map<String, Object>> neighbors) {
      this.neighbors = neighbors;
    }

    @Override
    public int getCount() {
      return neighbors.size();
    }

    @Override
    public Object getItem(int position) {
      return neighbors.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Unboxes the Long the loader stored under "id". hasStableIds returning true lets the
      // ListView treat it as the row's identity.
      return (Long) neighbors.get(position).get("id");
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

    private View convertView(int position, View convertView) {
      setText(position, convertView);
      return convertView;
    }

    private View buildNewView(int position, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      View textView = inflater.inflate(R.layout.sector_details_neighbor,
          parent, false);
      return convertView(position, textView);
    }

    private void setText(int position, View view) {
      Map<String, Object> item = neighbors.get(position);
      TextView sectorName, preorders, freeVehicles, occupiedVehicles;
      sectorName = (TextView) view.findViewById(R.id.sector_name);
      preorders = (TextView) view.findViewById(R.id.preorders_count);
      freeVehicles = (TextView) view.findViewById(R.id.free_vehicles_count);
      occupiedVehicles = (TextView) view.findViewById(R.id.occupied_vehicles_count);

      // name is null when the JSON held a null name. In that case only the code is shown.
      if (item.get("name") != null) {
        sectorName.setText(getString(R.string.sector_with_name, item
            .get("code"), item.get("name")));
      } else {
        sectorName.setText(getString(R.string.sector_without_name, item
            .get("code")));
      }

      // Each of the three counts is a Long from optLong, so a count missing from the JSON shows as
      // 0.
      preorders.setText(getString(R.string.sector_details_neighbor_subtitle1,
          item.get("preOrderCountToOneHour")));

      freeVehicles.setText(getString(R.string.sector_details_neighbor_subtitle2,
              item.get("freeCarsCount")));

      occupiedVehicles.setText(getString(R.string.sector_details_neighbor_subtitle3,
          item.get("occupiedCarsCount")));
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }
  }

  /**
   * Caches its last result in neighbors so that a restart can redeliver it without a request. The
   * observable and observer pair lets the fragment signal a content change.
   */
  private static class SectorNeighborsLoader extends
      AsyncTaskLoader<List<Map<String, Object>>> {

    private List<Map<String, Object>> neighbors = null;
    private final Loader<List<Map<String, Object>>>.ForceLoadContentObserver observer;
    private final ContentObservable observable;
    private final Long sectorId;

    SectorNeighborsLoader(Context context, Long sectorId) {
      super(context);
      this.sectorId = sectorId;
      observer = new ForceLoadContentObserver();
      observable = new ContentObservable();
      observable.registerObserver(observer);
    }

    public ContentObservable getObservable() {
      return observable;
    }

    @Override
    public List<Map<String, Object>> loadInBackground() {
      SharedPreferences apiPreferences = ApiHelper
          .apiPreferences(getContext());
      List<Map<String, Object>> neighbors = new ArrayList<Map<String, Object>>();

      try {
        Client client = new Client(getContext());
        // With no stored token, the literal "none" is sent.
        String token = apiPreferences.getString("token", "none");
        API.Call apiCall;
        Request sectorDetailsRequest;
        Response sectorDetailsResponse;

        apiCall = API.Sector.getNeighborSectorInfo(token, sectorId);
        sectorDetailsRequest = apiCall.createRequest(client);
        sectorDetailsResponse = client.send(sectorDetailsRequest);

        if (sectorDetailsResponse.isOk()) {
          JSONObject data = sectorDetailsResponse.getResult().optJSONObject(
              "data");
          if (data != null) {
            JSONArray neighborsData = data.optJSONArray("sectors");
            if (neighborsData != null) {
              for (int i = 0; i < neighborsData.length(); i++) {
                JSONObject neighborData = neighborsData.optJSONObject(i);
                // targetingCarsToSectorCount and signedCars are stored alongside the fields the
                // adapter displays.
                Map<String, Object> details = new HashMap<String, Object>(8);
                details.put("id", neighborData.optLong("id"));
                details.put("code", neighborData.optString("code"));
                // The isNull check keeps a JSON null as Java null. optString would return the text
                // "null" instead.
                details.put("name", neighborData.isNull("name") ? null : neighborData.optString("name"));
                details.put("preOrderCountToOneHour", neighborData.optLong("preOrderCountToOneHour"));
                details.put("targetingCarsToSectorCount", neighborData.optLong("targetingCarsToSectorCount"));
                details.put("signedCars", neighborData.optLong("signedCars"));
                details.put("occupiedCarsCount", neighborData.optLong("occupiedCarsCount"));
                details.put("freeCarsCount", neighborData.optLong("freeCarsCount"));
                neighbors.add(details);
              }

              this.neighbors = neighbors;
              // The unmodifiable view keeps receivers from altering the cached list.
              return Collections.unmodifiableList(this.neighbors);
            }
          }
        }
      } catch (MalformedURLException e) {
        Log.wtf(TAG, e);
      }

      // Reached on a non-OK response, a missing data object or sectors array, or a malformed URL.
      // The null result clears the adapter in onLoadFinished.
      return null;
    }

    @Override
    protected void onStartLoading() {
      // Hands back the cached list at once when there is one.
      if (neighbors != null) {
        deliverResult(neighbors);
      }

      // Reloads when a change was flagged while stopped or when nothing is cached yet.
      if (takeContentChanged() || neighbors == null) {
        forceLoad();
      }
    }

    @Override
    public void onContentChanged() {
      // Dropping the cache first makes the next start fetch fresh data instead of redelivering the
      // old list.
      neighbors = null;
      super.onContentChanged();
    }
  }
}
