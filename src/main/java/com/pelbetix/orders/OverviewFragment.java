/*
 * Fills a grid of order-detail cells from two inputs: an order projection and a list of route
 * segments. The two inputs can arrive in either order and before or after the view exists. Each
 * setter stores its input in an Optional and fills the views at once if it can. onActivityCreated
 * and onResume fill them again from whatever is stored. The two fillers share hasClient and
 * firstPassengerName, so whichever runs second finishes the layout the first could not decide,
 * such as removing cells and moving the tariff cell. Taps on cells show a short label toast beside
 * the cell, or open the dialer for the client or the first passenger.
 */
package com.pelbetix.orders;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.lib.android.CurrencyHelper;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.DistanceFormatter;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.orders.OrderDetailsActivity.OrderProjection;
import com.pelbetix.orders.OrderDetailsActivity.RouteProjection;
import com.pelbetix.orders.OrderDetailsActivity.RouteProjection.PassengerProjection;

import java.util.List;

public class OverviewFragment extends Fragment {

	private final static String TAG = OverviewFragment.class.getSimpleName();

	/**
	 * Latest order data; it stays empty until setOrderProjection receives a non-null value.
	 */
	private Optional<OrderProjection> orderProjection = Optional.empty();
	/**
	 * Route segments with the first entry already dropped by setRoutesProjections.
	 */
	private Optional<List<RouteProjection>> routesProjections = Optional.empty();
	/**
	 * Phone of the first passenger of the first kept segment; it is empty when that phone string
	 * is empty, so a tap shows the no-number toast.
	 */
	private Optional<String> firstPassengerPhone = Optional.empty();
	private Optional<String> clientPhone = Optional.empty();
	/**
	 * Empty until the order filler runs, then true only when the order has a contact person. The
	 * routes filler reads it to choose between the passenger's own cell and the client cell.
	 */
	private Optional<Boolean> hasClient = Optional.empty();
	/**
	 * Empty until the routes filler runs. An empty string marks that the passenger cell was
	 * hidden, which tells the order filler to remove the client cell and move the tariff cell.
	 */
	private Optional<String> firstPassengerName = Optional.empty();

	/**
	 * Kept so a new tap cancels the toast still showing instead of queueing behind it.
	 */
	private Toast lastToast = null;

	private class ShowToastOnClickListener implements View.OnClickListener {

		private final int textResId;

		ShowToastOnClickListener(int textResId) {
			this.textResId = textResId;
		}

		@Override
		public void onClick(View view) {
			if (lastToast != null)
				lastToast.cancel();
			lastToast = Toast.makeText(getActivity(), textResId, Toast.LENGTH_SHORT);
			int[] xy = new int[2];
			view.getLocationOnScreen(xy);
			// x is the view's right edge inside its parent plus 5, and y is its top on screen
			// minus 10; a cell with right 300 and screen top 800 puts the toast at (305, 790).
			lastToast.setGravity(Gravity.TOP | Gravity.LEFT, view.getRight() + 5, xy[1] - 10);
			lastToast.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("Span", "Created overview fragment view");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.order_overview_fragment, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fills in data that arrived before the view existed, which the fillers skipped then
		// because getView() was null.
		orderProjection.ifPresent(new FillViewsFromOrderProjection());
		routesProjections.ifPresent(new FillViewsFromRoutesProjections());

		View view = getView();
		assert view != null;
		// "First passenger" grid cell dials the first passenger
		var firstPassengerCell = view.findViewById(R.id.first_passenger_cell);
		// The cell may already have been removed from the grid by a filler above, and then the
		// lookup returns null.
		if (firstPassengerCell != null)
			firstPassengerCell.setOnClickListener(new FirstPassengerClickListener());

		// Client grid cell dials the client
		var client = view.findViewById(R.id.client_cell);
		// This runs after the order filler, so it replaces the listener that filler may have set
		// on this cell when there is no contact person.
		if (client != null)
			client.setOnClickListener(new ClientClickListener());
	}


	// Refill the views from both projections when the fragment resumes
	@Override
	public void onResume() {
		super.onResume();
		// Runs both fillers again, which also repeats their cell removals; the null checks on
		// lookups keep that from failing.
		orderProjection.ifPresent(new FillViewsFromOrderProjection());
		routesProjections.ifPresent(new FillViewsFromRoutesProjections());
	}


	public void setOrderProjection(OrderProjection orderProjection) {
		// A null argument makes the field empty, so later refills skip the order data while views
		// already filled keep their text.
		this.orderProjection = Optional.ofNullable(orderProjection);
		this.orderProjection.ifPresent(new FillViewsFromOrderProjection());
	}


	public void setRoutesProjections(List<RouteProjection> routesProjections) {
		// Drop first element
		this.routesProjections = Optional.ofNullable(routesProjections.subList(1, routesProjections.size()));
		this.routesProjections.ifPresent(new FillViewsFromRoutesProjections());
	}


	private class FillViewsFromRoutesProjections implements Consumer<List<RouteProjection>> {

		@Override
		public void accept(List<RouteProjection> routeProjections) {
			Log.d("OverviewFragment", "Routes cursor!");
			View view = getView();
			try {
				// Only the first kept segment is read; the other entries are ignored here.
				if (view != null && routeProjections.size() >= 1) {
					RouteProjection route = routeProjections.get(0);

					// Note from first route segment
					if (route.noteFrom != null) {
						// Input note
						String inputNote = route.noteFrom;
						TextView addressNote = getView().findViewById(R.id.address_note);
						// Set note or clear it if there's none
						if (!inputNote.isEmpty())
							addressNote.setText("\"" + inputNote + "\"");
						else
							addressNote.setText("");
					}

					// p.passenger and p.phone are used without null checks, so both must be
					// non-null.
					if (route.passengers.size() >= 1) {
						// First passenger in first route segment
						PassengerProjection p = route.passengers.get(0);
						String passengerFullName = p.passenger;
						var firstPassengerWidget = (TextView) getView().findViewById(R.id.first_passenger);
						firstPassengerName = Optional.of(passengerFullName);
						// If the order filler has not run yet, the name goes into the passenger's
						// own cell. That filler later moves it into the client cell, using
						// firstPassengerName, if there is no contact person.
						if (hasClient.isPresent()) {
							if (hasClient.get()) {
								// There's a separate client - show first passenger in its own cell
								firstPassengerWidget.setText(passengerFullName);
							} else {
								// No separate client - show first passenger in the client cell instead
								var grid = (ViewManager) getView().findViewById(R.id.overview_grid);
								// The lookup returns null once the cell has been removed, for
								// example on a refill.
								var cell = getView().findViewById(R.id.first_passenger_cell);
								if (cell != null)
									grid.removeView(cell);
								var client = (TextView) getView().findViewById(R.id.client);
								client.setText(passengerFullName);
							}
						} else {
							// Client info not known yet
							firstPassengerWidget.setText(passengerFullName);
						}
						// An empty phone becomes an empty Optional rather than an empty number to
						// dial.
						firstPassengerPhone = Optional.ofNullable(!p.phone.isEmpty() ? p.phone : null);
					} else // No passengers in first route segment (!)
						hideFirstPassenger();
				}
			} catch (IllegalStateException e) {
				// Only IllegalStateException is caught and logged; any other exception leaves this
				// method.
				Log.e(TAG, e.getMessage(), e);
			}
		}

		/**
		 * Called when the first kept segment has no passengers; it records the hidden state so the
		 * order filler can finish the layout if hasClient is still unknown.
		 */
		private void hideFirstPassenger() {
			// firstPassengerName will be empty string if hidden
			firstPassengerName = Optional.of("");
			ViewGroup view = (ViewGroup) getView();
			assert view != null;
			var grid = (ViewGroup) view.findViewById(R.id.overview_grid);
			var passengerCell = view.findViewById(R.id.first_passenger_cell);
			// First remove "first passenger" cell
			grid.removeView(passengerCell);
			// If there's no client, some work to be done
			if (hasClient.isPresent() && !hasClient.get()) {
				// Remove client and tariff
				var clientCell = view.findViewById(R.id.client_cell);
				grid.removeView(clientCell);
				var tariffCell = view.findViewById(R.id.tariff_cell);
				grid.removeView(tariffCell);

				// And re-attach tariff at position 5
				grid.addView(tariffCell, 5);
			}
		}
	}


	private class FillViewsFromOrderProjection implements Consumer<OrderProjection> {

		@SuppressLint({"DefaultLocale", "SetTextI18n"})
		@SuppressWarnings("deprecation")
		@Override
		public void accept(OrderProjection orderProjection) {

			// With no view the data stays in the field, and onActivityCreated or onResume applies
			// it later.
			if (getView() == null)
				return;

			// Dispatching sector - optional formatted string depending on sector name and sector id
			String sector;

			// An absent or empty code shows the outside-of-sectors text. Code "12" with name
			// "North" formats both into sector_with_name, and code "12" with no or empty name uses
			// sector_without_name.
			if (!orderProjection.startSectorCode.isPresent() || orderProjection.startSectorCode.get().isEmpty())
				sector = getString(R.string.offer_outside_of_sectors);
			else if (orderProjection.startSectorName.isPresent() && !orderProjection.startSectorName.get().isEmpty())
				sector = getString(R.string.sector_with_name, orderProjection.startSectorCode.get(), orderProjection.startSectorName.get());
			else
				sector = getString(R.string.sector_without_name, orderProjection.startSectorCode.get());
			TextView sector_widget = getView().findViewById(R.id.sector_text);
			sector_widget.setText(sector);
			View sectorCellWidget = getView().findViewById(R.id.sector_cell);
			sectorCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_pickup_sector));

			// Estimated time to pickup (from now)
			TextView timeToPickupAddress = getView().findViewById(R.id.time_to_pickup_text);
			timeToPickupAddress.setText(DateHelper.timeDurationAsStringWithoutSeconds(getResources(), orderProjection.timeSeconds));
			View timeToPickupCellWidget = getView().findViewById(R.id.time_to_pickup_cell);
			timeToPickupCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_time_to_pickup_address));

			// Pickup type and time
			TextView pickupType = getView().findViewById(R.id.pickup_type);
			String pickupTime;
			// An absent pickupAt means an immediate order, so the creation time is shown. Both
			// branches use the smaller font for the pickup type.
			if (!orderProjection.pickupAt.isPresent()) {
				pickupTime = (String) DateHelper.fullDate(getActivity(), DateHelper.dateFromProperTimestamp(orderProjection.createdAt));
				pickupType.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_grid_smaller_font));
				pickupType.setText(getString(R.string.order_details_pickup_immediately));
			} else {
				pickupTime = (String) DateHelper.fullDate(getActivity(), DateHelper.dateFromProperTimestamp(orderProjection.pickupAt.get()));
				pickupType.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_grid_smaller_font));
				pickupType.setText(getString(R.string.order_details_pickup_pre_order));
			}
			// Long pickup times get a smaller font and one part per line
			TextView pickupTimeWidget = getView().findViewById(R.id.pickup_time_text);
			// A time such as "14:30" has exactly 5 characters and keeps its font. A longer value
			// such as "Mon 14:30" gets the smaller font and becomes "Mon" and "14:30" on separate
			// lines.
			if (pickupTime.length() > 5) {
				pickupTimeWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_grid_smaller_font));
				pickupTime = pickupTime.replace(" ", "\n");
			}
			pickupTimeWidget.setText(pickupTime);

			View pickupTypeCellWidget = getView().findViewById(R.id.pickup_type_cell);
			pickupTypeCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_pickup_type));
			View pickupTimeCellWidget = getView().findViewById(R.id.pickup_time_cell);
			pickupTimeCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_pickup_time));

			// Show customer name
			TextView customer = getView().findViewById(R.id.customer);
			customer.setText(orderProjection.customerName);

			// Show client name (or when is not present, first passenger in the first route segment) and icon
			var client = (TextView) getView().findViewById(R.id.client);
			if (orderProjection.contactPersonFullname.isPresent()) {
				client.setText(orderProjection.contactPersonFullname.get());

				// The phone is copied straight from the projection, so it may be empty and the
				// client tap then shows the no-number toast.
				clientPhone = orderProjection.contactPersonPhone;
				hasClient = Optional.of(true);
			} else {
				// No contact person - swap icons
				var clientIconView = (ImageView) getView().findViewById(R.id.customer_icon);
				// With no contact person, the icons are swapped and both the client cell and the
				// customer cell dial the first passenger.
				clientIconView.setImageResource(R.drawable.orderer_icon);
				var firstPassengerIconView = (ImageView) getView().findViewById(R.id.orderer_icon);
				if (firstPassengerIconView != null)
					firstPassengerIconView.setImageResource(R.drawable.passenger_icon);
				hasClient = Optional.of(false);
				var clientCell = getView().findViewById(R.id.client_cell);
				if (clientCell != null)
					clientCell.setOnClickListener(new FirstPassengerClickListener());
				var customer_cell = getView().findViewById(R.id.customer_cell);
				customer_cell.setOnClickListener(new FirstPassengerClickListener());
				// Present only if the routes filler already ran. A non-empty name moves into the
				// client cell and the passenger cell goes away; an empty name means the passenger
				// cell was hidden, so the client cell goes too and the tariff cell moves.
				if (firstPassengerName.isPresent()) {
					ViewGroup grid = (ViewGroup) getView().findViewById(R.id.overview_grid);
					if (!firstPassengerName.get().isEmpty()) {
						var firstPassengerWidget = (TextView) getView().findViewById(R.id.client);
						firstPassengerWidget.setText(firstPassengerName.get());

						View cell = getView().findViewById(R.id.first_passenger_cell);
						if (cell != null)
							grid.removeView(cell);
					} else {
						if (clientCell != null)
							grid.removeView(clientCell);

						View tariffCell = getView().findViewById(R.id.tariff_cell);
						grid.removeView(tariffCell);
						// And re-attach tariff at position 5
						grid.addView(tariffCell, 5);
					}
				}
			}

			// Show first address of first waypoint
			TextView address = (TextView) getView().findViewById(R.id.address_text);
			address.setText(orderProjection.addressFrom);

			// Show tariff summary
			TextView tariff = (TextView) getView().findViewById(R.id.tariff);
			// The tariff price is formatted with the currency format for the order's currency
			// code, then combined with the tariff name in one summary string.
			tariff.setText(
			    getString(R.string.order_details_tariff_summary, CurrencyHelper.getCurrencyFormat(orderProjection.currencyCode).format(orderProjection.tariffPrice), orderProjection.tariffName)
			);
			// Click action for tariff info
			View tariffCellWidget = getView().findViewById(R.id.tariff_cell);
			tariffCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_tariff));

			// Payment method name by payment type id
			String paymentMethodName;
			// Ids 2 to 6 each map to their own label; any other id, including 0 or 1, shows cash.
			switch (orderProjection.paymentTypeId) {
			case 2:
				paymentMethodName = getString(R.string.payment_method_electronic_card);
				break;
			case 3:
				paymentMethodName = getString(R.string.payment_method_invoice);
				break;
			case 4:
				paymentMethodName = getString(R.string.payment_method_customer_card);
				break;
			case 5:
				paymentMethodName = getString(R.string.payment_method_disposable_card);
				break;
			case 6:
				paymentMethodName = getString(R.string.payment_method_check);
				break;
			default:
				paymentMethodName = getString(R.string.payment_method_cash);
				break;
			}
			// Payment method
			TextView paymentMethodWidget = (TextView) getView().findViewById(R.id.payment_method);
			paymentMethodWidget.setText(paymentMethodName);
			View paymentMethodCellWidget = getView().findViewById(R.id.payment_method_cell);
			paymentMethodCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_payment_method));

			// Payment
			TextView paymentWidget = getView().findViewById(R.id.payment);
			// This cell shows the precalculated route price, while the tariff cell shows
			// tariffPrice.
			paymentWidget.setText(CurrencyHelper.getCurrencyFormat(orderProjection.currencyCode).format(orderProjection.routePrecalculatedPrice));
			View paymentCellWidget = getView().findViewById(R.id.payment_cell);
			paymentCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_payment));

			// Precalculated route distance
			TextView distanceWidget = getView().findViewById(R.id.distance);
			distanceWidget.setText(DistanceFormatter.format(getActivity(), orderProjection.routePrecalculatedDistance));
			View distanceCellWidget = getView().findViewById(R.id.distance_cell);
			distanceCellWidget.setOnClickListener(new ShowToastOnClickListener(R.string.order_details_distance));

		}
	}

	private class PhoneNumberConsumer extends ShowDialerHelper implements Consumer<String> {

		public void accept(String phoneNumber) {
			// clearTel yields an Optional, and dialing happens only when it holds a value.
			clearTel(phoneNumber).ifPresent(new Consumer<String>() {
				@Override
				public void accept(String tel) {
					// ACTION_VIEW with a tel: URI opens the dialer with the number filled in
					// rather than placing the call.
					Uri telUri = Uri.parse(String.format("tel:%s", tel));
					Intent callIntent = new Intent(Intent.ACTION_VIEW, telUri);
					try {
						startActivity(callIntent);
					} catch (Exception e) {
						// Any failure to start the activity, such as no app handling tel: URIs,
						// shows this fixed toast instead of crashing.
						Toast.makeText(getActivity(), "No phone app installed", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private class NoPhoneNumberConsumer implements Consumer<Void> {

		public void accept(Void v) {
			// Shown when the phone held for the tapped cell is empty.
			Toast.makeText(getActivity(), getString(R.string.phone_number_na), Toast.LENGTH_SHORT).show();
		}
	}

	private class ClientClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Passes clientPhone both the dialing consumer and the no-number consumer.
			clientPhone.ifPresent(new PhoneNumberConsumer(), new NoPhoneNumberConsumer());
		}
	}

	private class FirstPassengerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reads firstPassengerPhone at tap time, so it uses the phone set by the most recent
			// routes fill.
			firstPassengerPhone.ifPresent(new PhoneNumberConsumer(), new NoPhoneNumberConsumer());
		}
	}


}
