/*
 * Shows one list row with three counts taken from a sector's details map: preorders within one
 * hour, free vehicles and vehicles heading towards the sector. The activity hands the map in
 * through setDetails, which builds a new adapter each time. getView either inflates the row layout
 * or refills a recycled view, and both paths end in the same filling step. The fragment asks for
 * the action bar subtitle to stay visible while its tab is selected.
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

import java.util.Map;

public class SectorActivityFragment extends ListFragment implements SectorDetailsPresentingFragment
{

    private class SectorActivityAdapter extends BaseAdapter
    {
        /**
         * Read on every bind, so a rebind shows whatever this map held when setDetails created the
         * adapter.
         */
        private final Map<String, Object> details;

        public SectorActivityAdapter(Map<String, Object> details)
        {
            this.details = details;
        }

        @Override
        public int getCount()
        {
            // Exactly one row, because all three counts live in a single layout.
            return 1;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // There is only one view type, so a recycled view already has the right layout and is
            // just refilled.
            return convertView == null
                    ? buildNewView(position, parent)
                    : convertView(position, convertView);
        }

        private View buildNewView(int position, ViewGroup parent)
        {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.sector_details_activity_1, parent, false);
            return convertView(position, view);
        }

        private View convertView(int position, View convertView)
        {
            // Each count is formatted into its own string resource, using whatever object the map
            // holds under that key.
            final TextView preordersCount =
                (TextView) convertView.findViewById(R.id.preorders_count);
            final TextView freeVehiclesCount =
                (TextView) convertView.findViewById(R.id.free_vehicles_count);
            final TextView headingTowardsSectorCount =
                (TextView) convertView.findViewById(R.id.heading_towards_sector_count);
            preordersCount.setText(
                getString(R.string.sector_details_preorders_in_one_hour,
                          details.get("preOrderCountToOneHour")));
            freeVehiclesCount.setText(
                getString(R.string.sector_details_free_cars,
                          details.get("freeCarsCount")));
            headingTowardsSectorCount.setText(
                getString(R.string.sector_details_heading_towards_sector_cars,
                          details.get("targetingCarsToSectorCount")));
            return convertView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void setDetails(Map<String, Object> details)
    {
        // A null map removes the adapter, which is what the activity does when its loader is
        // reset.
        if (details != null)
        {
            setListAdapter(new SectorActivityAdapter(details));
        }
        else
        {
            setListAdapter(null);
        }
    }

    @Override
    public boolean showSubtitle()
    {
        return true;
    }
}
