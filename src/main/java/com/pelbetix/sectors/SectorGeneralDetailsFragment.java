/*
 * Shows a sector's name, order properties, maximum car count and preferred-choice flag in two list
 * rows, each with its own layout. setDetails wraps the details map in a new adapter, or clears the
 * list on null. Row 0 holds the display name and row 1 the other three values. The view type
 * equals the position, so a recycled view always matches its row's layout and is refilled without
 * inflating. Missing values are replaced by placeholder resources parsed as HTML, and the fragment
 * asks the activity to hide the subtitle while it is selected.
 */
package com.pelbetix.sectors;

import android.app.ListFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetix.R;

import java.util.Map;

public class SectorGeneralDetailsFragment extends ListFragment implements SectorDetailsPresentingFragment
{
    private class GeneralDetailsAdapter extends BaseAdapter
    {
        private final Map<String, Object> details;

        public GeneralDetailsAdapter(Map<String, Object> details)
        {
            this.details = details;
        }

        @Override
        public int getCount()
        {
            // Two rows: position 0 for the name, position 1 for the remaining values.
            return 2;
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
            return convertView == null
                    ? buildNewView(position, parent)
                    : convertView(position, convertView);
        }

        private View buildNewView(int position, ViewGroup parent)
        {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(layoutForPosition(position), parent, false);
            return convertView(position, view);
        }

        private View convertView(int position, View convertView)
        {
            // Relies on the view having been inflated by layoutForPosition for the same position;
            // any other position leaves the view unchanged.
            switch (position)
            {
                case 0:
                    final TextView sectorName =
                            (TextView) convertView.findViewById(R.id.sector_name);
                    sectorName.setText(getString(R.string.sector_details_name_title, getSectorDisplayName()));
                    break;
                case 1:
                    final TextView orderProperties =
                        (TextView) convertView.findViewById(R.id.order_properties);
                    orderProperties.setText(getOrderProperties());
                    final TextView maxCars =
                            (TextView) convertView.findViewById(R.id.max_cars);
                    maxCars.setText(getMaxCarsCount());
                    final TextView preferredChoice =
                            (TextView) convertView.findViewById(R.id.preferred_choice);
                    preferredChoice.setText(getPreferredChoice());
                    break;
            }
            return convertView;
        }

        private int layoutForPosition(int position)
        {
            switch (position)
            {
                case 0:
                    return R.layout.sector_details_overview_1;
                case 1:
                    return R.layout.sector_details_overview_2;
                default:
                    // Only positions 0 and 1 exist, matching getCount.
                    throw new IllegalArgumentException(
                        String.format("No layout for position %d", position));
            }
        }

        private CharSequence getSectorDisplayName()
        {
            final String code = (String) details.get("code");
            final String name = (String) details.get("name");
            // A null or empty name falls back to the code-only string: code "N1" with name "North"
            // fills the with-name resource with both, while code "N1" with an empty name fills the
            // other with "N1" alone.
            return (name != null && !name.isEmpty())
                ? getString(R.string.sector_with_name, code, name)
                : getString(R.string.sector_without_name, code);
        }

        private CharSequence getMaxCarsCount()
        {
            // The cast expects the Long the loader stores; a missing key gives null and takes the
            // HTML placeholder branch.
            final Long maxCarsCount = (Long) details.get("maxCarsCount");
            return maxCarsCount != null
                ? getString(R.string.sector_details_max_cars_count_title, maxCarsCount.toString())
                : Html.fromHtml(getString(R.string.sector_details_max_cars_count_title, getString(R.string.sector_details_max_cars_count_empty)));
        }

        private CharSequence getOrderProperties()
        {
            final String[] properties = (String[]) details.get("orderProperties");
            // Two properties such as "A" and "B" are joined into "A, B"; a null or empty array
            // shows the placeholder instead.
            return properties != null && properties.length > 0
                ? getString(R.string.sector_details_properties_title, TextUtils.join(", ", properties))
                : Html.fromHtml(getString(R.string.sector_details_properties_title, getString(R.string.sector_details_properties_empty)));
        }

        private CharSequence getPreferredChoice()
        {
            final Boolean preferredChoice = (Boolean) details.get("preferredChoiceAllowed");
            // Only an explicit true shows the allowed text; false and a missing value both show
            // the disallowed text.
            return preferredChoice != null && preferredChoice
                    ? Html.fromHtml(getString(R.string.sector_details_preferred_choice_title, getString(R.string.sector_details_preferred_choice_allowed)))
                    : Html.fromHtml(getString(R.string.sector_details_preferred_choice_title, getString(R.string.sector_details_preferred_choice_disallowed)));
        }

        @Override
        public int getItemViewType(int position)
        {
            // Returning the position as view type, together with a type count of 2, keeps recycled
            // views from crossing between the two layouts.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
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
        if (details != null)
        {
            setListAdapter(new GeneralDetailsAdapter(details));
        }
        else
        {
            setListAdapter(null);
        }
    }

    @Override
    public boolean showSubtitle()
    {
        // False makes the activity clear the action bar subtitle while this tab is selected.
        return false;
    }
}
