/*
 * Removes a list of geofences through the shared LocationProvider as a background command with an
 * optional callback. execute calls removeGeofences and returns a pair with a fresh Object as the
 * success value and no failure value. handleSuccess forwards that Object, and both handleFailure
 * variants call onCommandFailed with null.
 */
package com.pelbetix.services;

import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.lib.std.function.Consumer;
import com.google.android.gms.location.Geofence;

import java.util.LinkedList;
import java.util.List;

public class TakeDownGeofencesCommand extends BackgroundCommand<Object, Void, TakeDownGeofencesCommand.Callback> {
    private final List<Geofence> geofences;

    public TakeDownGeofencesCommand(List<Geofence> geofences) {
        // Copied into a new LinkedList after the null check, so later changes to the caller's list
        // do not alter which geofences are removed.
        this.geofences = new LinkedList<>(Objects.requireNonNull(geofences));
    }

    @Override
    public Pair<Object, Void> execute() {
        final LocationProvider locationProvider = LocationProviderImpl.getSharedInstance(getActivity());
        locationProvider.removeGeofences(geofences);
        return Pair.of(new Object(), null);
    }

    @Override
    public void handleSuccess(final Object successValue) {
        getCallback().ifPresent(new Consumer<Callback>() {
            @Override
            public void accept(Callback callback) {
                callback.onCommandExecuted(successValue);
            }
        });
    }

    @Override
    public void handleFailure(final Void failureValue) {
        getCallback().ifPresent(new Consumer<Callback>() {
            @Override
            public void accept(Callback callback) {
                callback.onCommandFailed(null);
            }
        });
    }

    @Override
    public void handleFailure() {
        getCallback().ifPresent(new Consumer<Callback>() {
            @Override
            public void accept(Callback callback) {
                callback.onCommandFailed(null);
            }
        });
    }

    public interface Callback extends BackgroundCommand.Callback<Object, Failure> {

    }

    public interface Failure extends BackgroundCommand.Failure {

    }

    @Override
    public String toString() {
        return String.format("%s[%s]", super.toString(), geofences.toString());
    }
}
