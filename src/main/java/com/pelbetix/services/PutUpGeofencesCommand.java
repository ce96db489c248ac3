/*
 * Registers a list of geofences with the shared LocationProvider, tied to a PendingIntent, as a
 * background command with an optional callback. The constructor rejects a null list or intent.
 * execute calls addGeofences and returns a pair holding a fresh Object as the success value and no
 * failure value. handleSuccess hands that Object to the callback, and both handleFailure variants
 * report onCommandFailed with null.
 */
package com.pelbetix.services;

import android.app.PendingIntent;

import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.lib.std.function.Consumer;
import com.google.android.gms.location.Geofence;

import java.util.List;

public class PutUpGeofencesCommand extends BackgroundCommand<Object, Void, PutUpGeofencesCommand.Callback> {
    private final List<Geofence> geofences;
    private final PendingIntent pendingIntent;

    public PutUpGeofencesCommand(List<Geofence> geofences, PendingIntent pendingIntent) {
        this.geofences = Objects.requireNonNull(geofences);
        this.pendingIntent = Objects.requireNonNull(pendingIntent);
    }

    @Override
    public Pair<Object, Void> execute() {
        // Reaches the shared provider through the base class's activity; the pair's success value
        // carries no data of its own.
        final LocationProvider locationProvider = LocationProviderImpl.getSharedInstance(getActivity());
        locationProvider.addGeofences(geofences, pendingIntent);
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
        return String.format("%s[%s => %s]", super.toString(), geofences.toString(), pendingIntent.toString());
    }
}
