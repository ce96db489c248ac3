/*
 * Looks up the device's current location and reverse-geocodes it into an address. execute()
 * returns a pair whose first half is the (address, location) result and whose second half is a
 * failure reason. handleSuccess and handleFailure forward one of those halves to the optional
 * callback, wrapping any reason in FailureImpl. A missing location is the only case that execute()
 * turns into a failure; every geocoding problem still succeeds, with a null address.
 */
package com.pelbetix.services;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.lib.std.function.Consumer;

import java.io.IOException;
import java.util.List;

public class CurrentAddressGetterCommand
        extends BackgroundCommand<
                Pair<Address, Location>,
                CurrentAddressGetterCommand.Failure.Reason,
                CurrentAddressGetterCommand.Callback
        > {

    public interface Failure extends BackgroundCommand.Failure {

        enum Reason {
            NO_GEOCODER, NO_LOCATION, NOT_GEOCODED, IO_ERROR, UNKNOWN
        }

        Reason getReason();
    }

    public interface Callback
            extends BackgroundCommand.Callback<Pair<Address, Location>, Failure> {
    }

    /**
     * Exactly one half of the returned pair is non-null: with a location it is (result, null), and
     * without one it is (null, NO_LOCATION).
     */
    @Override
    public Pair<Pair<Address, Location>, Failure.Reason> execute() {
        final Optional<Location> location
                = LocationProviderImpl.getSharedInstance(getActivity()).getCurrentLocation();

        Pair<Pair<Address, Location>, Failure.Reason> associatedLocation;

        if (location.isPresent()) {
            if (Geocoder.isPresent()) {
                final Geocoder geocoder = new Geocoder(getActivity());

                final List<Address> addresses;

                try {
                    // Asks for at most one match. getFromLocation may block on a network lookup,
                    // and its IOException is caught below.
                    addresses = geocoder.getFromLocation(
                            location.get().getLatitude(),
                            location.get().getLongitude(),
                            1
                    );

                    // An empty list means no address is known for these coordinates, so the
                    // location is reported on its own with a null address.
                    if (addresses.size() > 0) {
                        associatedLocation = Pair.of(Pair.of(addresses.get(0), location.get()), null);
                    } else {
                        associatedLocation = Pair.of(Pair.of((Address) null, location.get()), null);
                    }
                } catch (IOException e) {
                    Log.e("CurrentAddressGetterCommand", "I/O Error", e);

                    // The I/O error is logged, and the result is still a success with a null
                    // address that keeps the location.
                    associatedLocation = Pair.of(Pair.of((Address) null, location.get()), null);
                }
            } else {
                // Without a platform geocoder, the location alone is reported, with a null
                // address.
                associatedLocation = Pair.of(Pair.of((Address) null, location.get()), null);
            }
        } else {
            associatedLocation = Pair.of(null, Failure.Reason.NO_LOCATION);
        }

        return associatedLocation;
    }

    @Override
    public void handleSuccess(final Pair<Address, Location> address) {

        reportSuccess(address);
    }

    @Override
    public void handleFailure(final Failure.Reason failureValue) {
        reportFailure(failureValue);
    }

    @Override
    public void handleFailure() {
        // A failure that arrives without a reason is reported as UNKNOWN.
        reportFailure(Failure.Reason.UNKNOWN);
    }

    private void reportSuccess(final Pair<Address, Location> address) {
        // Does nothing when no callback is set.
        getCallback().ifPresent(new Consumer<Callback>() {
            @Override
            public void accept(final Callback callback) {
                callback.onCommandExecuted(address);
            }
        });
    }

    private void reportFailure(final Failure.Reason reason) {
        getCallback().ifPresent(new Consumer<Callback>() {
            @Override
            public void accept(final Callback callback) {
                callback.onCommandFailed(new FailureImpl(reason));
            }
        });
    }

    /**
     * Immutable holder that carries the reason to Callback.onCommandFailed.
     */
    private static class FailureImpl implements Failure {

        FailureImpl(final Reason errorValue) {
            reason = errorValue;
        }

        public Reason getReason() {
            return reason;
        }

        private final Reason reason;
    }
}
