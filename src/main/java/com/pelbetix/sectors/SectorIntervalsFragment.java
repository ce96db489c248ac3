/*
 * Shows a sector's car-limit intervals as a list. setDetails pulls the "carMaxCountIntervals" list
 * out of a details map and wraps it in an adapter. Each row formats one interval's start day and
 * hour, end day and hour, and maximum car count into localized strings. A null details map or a
 * missing list clears the adapter, so the list's empty text shows instead.
 */
package com.pelbetix.sectors;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetix.R;

import java.util.List;
import java.util.Map;

public class SectorIntervalsFragment extends ListFragment implements SectorDetailsPresentingFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Set here rather than in onCreateView because ListFragment's setEmptyText needs the list view
    // the base class has already built.
    setEmptyText(getString(R.string.sector_details_intervals_empty));
  }

  @Override
  public void setDetails(Map<String, Object> details) {
    if (details != null) {
      // The cast is unchecked. A missing key yields null, which clears the list just as a null
      // details map does.
      setIntervals((List<Map<String, Integer>>) details.get("carMaxCountIntervals"));
    } else {
      setIntervals(null);
    }
  }

  @Override
  public boolean showSubtitle() {
    return true;
  }

  private void setIntervals(List<Map<String, Integer>> intervals) {
    if (intervals != null) {
      setListAdapter(new SectorIntervalsAdapter(intervals));
    } else {
      setListAdapter(null);
    }
  }

  /**
   * Each interval map is read for the integer keys sinceDay, sinceHour, toDay, toHour and maxCars.
   * The list is kept by reference, not copied.
   */
  private class SectorIntervalsAdapter extends BaseAdapter {
    private final List<Map<String, Integer>> intervals;

    SectorIntervalsAdapter(List<Map<String, Integer>> intervals) {
      this.intervals = intervals;
    }

    @Override
    public int getCount() {
      return intervals.size();
    }

    @Override
    public Map<String, Integer> getItem(int position) {
      return intervals.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are list positions, so they carry no meaning across a replaced adapter.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final View view;

      // Recycled rows skip inflation and only have their three texts rewritten by convertView.
      if (convertView == null) {
        view = buildNewView(position, parent);
      } else {
        view = convertView(position, convertView);
      }

      return view;
    }

    private View buildNewView(int position, ViewGroup parent) {
      View view = LayoutInflater.from(getActivity()).inflate(R.layout.sector_interval_row, parent, false);
      return convertView(position, view);
    }

    private View convertView(int position, View convertView) {
      TextView from, to, maxCars;
      from = (TextView) convertView.findViewById(R.id.from);
      to = (TextView) convertView.findViewById(R.id.to);
      maxCars = (TextView) convertView.findViewById(R.id.max_cars);
      from.setText(getFrom(intervals.get(position)));
      to.setText(getTo(intervals.get(position)));
      maxCars.setText(getMaxCars(intervals.get(position)));
      return convertView;
    }

    /**
     * Nests the formatted hour text inside the day text. For example, sinceDay 1 passes Monday's
     * name and the from-hour string as the two format arguments.
     */
    private CharSequence getFrom(Map<String, Integer> intervalData) {
      return getString(R.string.sector_details_intervals_from,
          getDayName(intervalData.get("sinceDay")), getFromHour(intervalData));
    }

    private CharSequence getFromHour(Map<String, Integer> intervalData) {
      return getString(R.string.sector_details_interval_from_hour,
          intervalData.get("sinceHour"));
    }

    private CharSequence getTo(Map<String, Integer> intervalData) {
      return getString(R.string.sector_details_intervals_to,
          getDayName(intervalData.get("toDay")), getToHour(intervalData));
    }

    private CharSequence getToHour(Map<String, Integer> intervalData) {
      return getString(R.string.sector_details_interval_to_hour,
          intervalData.get("toHour"));
    }

    private CharSequence getMaxCars(Map<String, Integer> intervalData) {
      return getString(R.string.sector_details_intervals_allowed_cars,
          intervalData.get("maxCars"));
    }

    /**
     * Maps 1 = Monday through 7 = Sunday to localized names. Any other number falls to the empty
     * default branch and returns null.
     */
    private String getDayName(Integer dayNumber) {
      String day = null;

      switch (dayNumber) {
        case 1:
          day = getString(R.string.monday);
          break;
        case 2:
          day = getString(R.string.tuesday);
          break;
        case 3:
          day = getString(R.string.wednesday);
          break;
        case 4:
          day = getString(R.string.thursday);
          break;
        case 5:
          day = getString(R.string.friday);
          break;
        case 6:
          day = getString(R.string.saturday);
          break;
        case 7:
          day = getString(R.string.sunday);
          break;
        default:
      }

      return day;
    }
  }
}
