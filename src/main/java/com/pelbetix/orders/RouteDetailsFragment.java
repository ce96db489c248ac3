/*
 * Shows the legs of an order's route as a list. Each row shows the from and to addresses, optional
 * extension and note lines, and the passengers; tapping a passenger with a phone number opens a
 * tel: link. Callers hand over projections through setRoutesProjections. If the fragment is not
 * yet added, the list is kept in a field and onResume turns it into an adapter. The adapter skips
 * the first projection, and each recycled row's passenger child views are grown or shrunk to fit
 * that row.
 */
package com.pelbetix.orders;

import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.lib.std.function.Consumer;

import java.util.Collections;
import java.util.List;

public class RouteDetailsFragment extends ListFragment
{
    private RouteDetailsAdapter routeDetailsAdapter = null;
    /**
     * Pending projections waiting for the fragment to be added. The field is set back to null as
     * soon as an adapter has been built from it, so the same list is not applied twice.
     */
    private List<OrderDetailsActivity.RouteProjection> routesProjections = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        assert v != null;
        // Clears the padding on the view built by ListFragment so rows reach the edges.
        v.setPadding(0, 0, 0, 0);

        return v;
    }

    /**
     * A null argument clears the list adapter. A list given while the fragment is added is bound
     * at once. Otherwise the list is stored and bound later by onResume.
     */
    public void setRoutesProjections(final List<OrderDetailsActivity.RouteProjection> routesProjections)
    {
        this.routesProjections = routesProjections;
        if (routesProjections != null)
        {
            if (this.isAdded())
            {
                this.routeDetailsAdapter = new RouteDetailsFragment.RouteDetailsAdapter();
                this.routeDetailsAdapter.setRoutesProjections(routesProjections);
                this.setListAdapter(this.routeDetailsAdapter);
                // Clearing the pending field here keeps the next onResume from building a second
                // adapter for data already shown.
                this.routesProjections = null;
            }
            else
            {
                this.routesProjections = routesProjections;
            }
        }
        else
        {
            this.setListAdapter(null);
            this.routesProjections = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Picks up a list that arrived before the fragment was added. Each pickup builds a fresh
        // adapter instead of reusing routeDetailsAdapter.
        if (this.routesProjections != null)
        {
            this.routeDetailsAdapter = new RouteDetailsFragment.RouteDetailsAdapter();
            this.routeDetailsAdapter.setRoutesProjections(this.routesProjections);
            this.setListAdapter(this.routeDetailsAdapter);
            this.routesProjections = null;
        }
    }

    private class RouteDetailsAdapter extends BaseAdapter
    {
        /**
         * Starts empty, so getCount is 0 and getItem has nothing to index before data arrives.
         */
        private List<OrderDetailsActivity.RouteProjection> data = Collections.emptyList();

        @Override
        public OrderDetailsActivity.RouteProjection getItem(int position)
        {
            return data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids come from the projection's _id field rather than the row position.
            return getItem(position)._id;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            // Recycled rows are rebound in place. New rows are inflated and then bound through the
            // same convertView method, so both paths fill the row identically.
            return (convertView == null) ? buildNewView(position, parent) : convertView(position, convertView);
        }

        protected void setRoutesProjections(List<OrderDetailsActivity.RouteProjection> routesProjections)
        {
            // The first projection is never shown. For example, three projections give rows for
            // elements 1 and 2, so getCount is 2. Null, or fewer than two elements, empties the
            // list and invalidates it. The sublist is a view backed by the caller's list.
            if (routesProjections != null && routesProjections.size() >= 2)
            {
                this.data = routesProjections.subList(1, routesProjections.size());
                notifyDataSetChanged();
            }
            else
            {
                this.data = Collections.emptyList();
                notifyDataSetInvalidated();
            }
        }

        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public int getViewTypeCount()
        {
            // Only one layout is used, so any convertView handed back by the list is an
            // order_details_route row.
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        protected View buildNewView(int position, ViewGroup viewGroup)
        {
            // Inflated against the parent for layout parameters but not attached; the list view
            // attaches the row itself.
            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.order_details_route, viewGroup, false);
            return convertView(position, v);
        }

        protected View convertView(int position, View convertView)
        {
            final OrderDetailsActivity.RouteProjection data = getItem(position);

            final TextView addressFrom = (TextView) convertView.findViewById(R.id.address_from);
            final TextView addressTo = (TextView) convertView.findViewById(R.id.address_to);
            final View addressFromExt = convertView.findViewById(R.id.address_from_ext);
            final View addressToExt = convertView.findViewById(R.id.address_to_ext);
            final TextView addressFromExtText = (TextView) convertView.findViewById(R.id.address_from_ext_text);
            final TextView addressToExtText = (TextView) convertView.findViewById(R.id.address_to_ext_text);
            final TextView addressFromNote = (TextView) convertView.findViewById(R.id.address_from_note);
            final TextView addressToNote = (TextView) convertView.findViewById(R.id.address_to_note);
            final LinearLayout passengersWrapper = (LinearLayout) convertView.findViewById(R.id.passengers_wrapper);

            addressFrom.setText(data.addressFrom);
            addressTo.setText(getAddressToFromRoute(data));
            // addressFromExt and addressToExt are used without a null check, so they must be
            // non-null. Empty hides the whole extension block; otherwise the text is filled in.
            if (data.addressFromExt.isEmpty())
            {
                addressFromExt.setVisibility(View.GONE);
            }
            else
            {
                addressFromExt.setVisibility(View.VISIBLE);
                addressFromExtText.setText(data.addressFromExt);
            }
            if (data.addressToExt.isEmpty())
            {
                addressToExt.setVisibility(View.GONE);
            }
            else
            {
                addressToExt.setVisibility(View.VISIBLE);
                addressToExtText.setText(data.addressToExt);
            }
            // Notes may be null or empty, and either hides the note. A note such as Gate 3 is
            // shown in quotes as "Gate 3".
            if (data.noteFrom == null || data.noteFrom.isEmpty())
            {
                addressFromNote.setVisibility(View.GONE);
            }
            else
            {
                addressFromNote.setVisibility(View.VISIBLE);
                addressFromNote.setText(String.format("\"%s\"", data.noteFrom));
            }
            if (data.noteTo == null || data.noteTo.isEmpty())
            {
                addressToNote.setVisibility(View.GONE);
            }
            else
            {
                addressToNote.setVisibility(View.VISIBLE);
                addressToNote.setText(String.format("\"%s\"", data.noteTo));
            }


            // A recycled row may hold passenger views left over from another route. Views are
            // removed from the front or inflated at the end until the child count equals the
            // passenger count. For example, 3 children for 1 passenger removes two. Every
            // remaining child is rebound below, so which ones were removed does not matter.
            if (passengersWrapper.getChildCount() > data.passengers.size())
            {
                while (passengersWrapper.getChildCount() > data.passengers.size())
                {
                    passengersWrapper.removeViewAt(0);
                }
            }
            else if (passengersWrapper.getChildCount() < data.passengers.size())
            {
                while (passengersWrapper.getChildCount() < data.passengers.size())
                {
                    passengersWrapper.addView(LayoutInflater.from(RouteDetailsFragment.this.getActivity()).inflate(R.layout.passenger_list_item, passengersWrapper, false));
                }
            }

            final int passengerCount = data.passengers.size();

            for (int i = 0; i < passengerCount; i++)
            {
                final View v = passengersWrapper.getChildAt(i);
                final TextView personText = (TextView) v.findViewById(R.id.person_text);
                final ImageView personIcon = (ImageView) v.findViewById(R.id.person_icon);
                final ImageView callIcon = (ImageView) v.findViewById(R.id.call_icon);

                // An empty phone shows the no-phone text and hides the call icon. It also clears
                // the click listener so a recycled view does not keep another passenger's number.
                if (data.passengers.get(i).phone.isEmpty())
                {
                    personText.setText(getString(R.string.order_details_route_passenger_no_phone, data.passengers.get(i).passenger));
                    callIcon.setVisibility(View.GONE);
                    v.setOnClickListener(null);
                }
                else
                {
                    personText.setText(getString(R.string.order_details_route_passenger, data.passengers.get(i).passenger, data.passengers.get(i).phone));
                    callIcon.setVisibility(View.VISIBLE);
                    v.setOnClickListener(new RouteDetailsClickListener(data.passengers.get(i).phone));
                }

                // Important passengers get the warning icon instead of the normal passenger icon.
                if (data.passengers.get(i).important)
                {
                    personIcon.setImageResource(R.drawable.ic_action_warning);
                }
                else
                {
                    personIcon.setImageResource(R.drawable.ic_passenger_icon);
                }
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row stays enabled, so rows respond to touch.
            return true;
        }

        private CharSequence getAddressToFromRoute(final OrderDetailsActivity.RouteProjection route)
        {
            // A null destination shows the unknown-target string instead of blank text.
            return route.addressTo != null ? route.addressTo : getString(R.string.orders_order_title_unknown_target);
        }

    }

    /**
     * Holds one passenger's phone. clearTel from ShowDialerHelper yields a result only when the
     * number is usable, and only then is a call link opened.
     */
    private class RouteDetailsClickListener extends ShowDialerHelper implements View.OnClickListener
    {
        private final String phone;

        RouteDetailsClickListener(final String phone)
        {
            this.phone = phone;
        }

        @Override
        public void onClick(final View view)
        {
            clearTel(phone).ifPresent(new Consumer<String>()
            {
                @Override
                public void accept(String tel)
                {
                    // Builds a tel: URI such as tel:5551234 and hands it to an app that handles
                    // ACTION_VIEW for it, rather than placing the call directly.
                    final Uri number = Uri.parse(String.format("tel:%s", tel));
                    final Intent callIntent = new Intent(Intent.ACTION_VIEW, number);
                    try
                    {
                        // A failure to start the activity is caught here, so a tap never crashes
                        // the fragment; the user gets a short toast instead.
                        RouteDetailsFragment.this.startActivity(callIntent);
                    }
                    catch (final Exception e)
                    {
                        // no phone call app installed
                        Toast.makeText(RouteDetailsFragment.this.getActivity(), "No phone app installed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
