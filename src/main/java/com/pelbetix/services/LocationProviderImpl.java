/*
 * Tracks the device location and manages geofences through a Google Play Services client, as one
 * lazily created shared instance. Calls that need a connection run at once when connected;
 * otherwise they are queued as Runnables and the client is asked to connect. The connection
 * callback marks the instance connected, starts high-accuracy updates and drains that queue in
 * order. Each location update is cached in lastLocation, passed to any registered listener and
 * sent as an Intent extra to LocationService.
 */
package com.pelbetix.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.pelbetix.lib.std.Collections;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.lib.std.function.Function;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Singleton for the Google Play Services API for obtaining the latest location.
 */
public class LocationProviderImpl implements LocationProvider, LocationListener {
    private final static String TAG = LocationProviderImpl.class.getSimpleName();

    private final Context context;
    /**
     * Written by onLocationChanged and by getCurrentLocation's API fallback. It stays null until
     * one of them stores a value.
     */
    private volatile Location lastLocation = null;
    private final GoogleApiClient googleApiClient;
    /**
     * Set only by the connection callbacks. Direct API calls require both this flag and
     * googleApiClient.isConnected() to be true.
     */
    private volatile boolean connected = false;
    /**
     * Holds geofence add and remove calls made while disconnected. It is emptied only in
     * ServiceConnectionCallbacks.onConnected.
     */
    private final Queue<Runnable> deferredRequests;
    /**
     * The default listener only logs, so code that notifies it never needs a null check, even
     * before setOnStatusChangedListener is called.
     */
    private OnStatusChangedListener onStatusChangedListener = new OnStatusChangedListener() {

        @Override
        public void onConnected() {
            Log.d(TAG, "Google play services connected");
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Google play services disconnected");
        }
    };
    private Optional<OnLocationChangedListener> onLocationChangedListener = Optional.empty();

    private LocationProviderImpl(Context context) {
        this.context = Objects.requireNonNull(context);
        // Building the client does not connect it. Connection starts from getCurrentLocation,
        // startListeningForLocationChanges or the geofence methods, and results arrive through the
        // two callback objects registered here.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new ServiceConnectionCallbacks())
                .addOnConnectionFailedListener(new ServiceConnectionFailedCallback())
                .build();
        deferredRequests = new LinkedList<>();
    }

    /**
     * Singleton getter.
     */
    public static LocationProvider getSharedInstance(Context context) {
        // Only the context from the first call is used to build the instance; later calls return
        // that instance and ignore their argument.
        return Holder.getSharedInstance(Objects.requireNonNull(context));
    }

    /**
     * Returns the device's last location. If this service is not connected, a connection is
     * started.
     *
     * @return abstraction around the last location, which is either the previously-known location
     * or, while connected, falls back to the result of a synchronous call to
     * {@link com.google.android.gms.location.FusedLocationProviderApi#getLastLocation
     * (GoogleApiClient)}.
     */
    @Override
    public Optional<Location> getCurrentLocation() {
        // This becomes true only when the fused API returned a non-null location, which tells the
        // finally block to cache it.
        boolean usedApi = false;
        Optional<Location> lastLocation = Optional.empty();
        try {
            // The cached location wins, so the API is only asked when no update or earlier lookup
            // has been stored yet, and only while connected, as the API requires.
            lastLocation = Optional.ofNullable(this.lastLocation);
            if (!lastLocation.isPresent() && connected && googleApiClient.isConnected()) {
                lastLocation = Optional.ofNullable(
                        LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
                usedApi = lastLocation.isPresent();
            }
        } finally {
            // Example: with no cached location, a connected client and an API result L, L is
            // returned and also stored, so the next call returns L without asking the API.
            if (usedApi) {
                this.lastLocation = lastLocation.get();
            }
            // A reconnect is attempted even when a cached location is returned, so that a later
            // call can reach the API.
            if (!(connected && googleApiClient.isConnected())) {
                googleApiClient.connect();
            }
        }
        return lastLocation;
    }

    /**
     * Starts listening for location changes at the designated interval.
     */
    @Override
    public void startListeningForLocationChanges() {
        // connect() is asynchronous, so the client is usually not connected yet on the first call.
        // In that case updates start later from ServiceConnectionCallbacks.onConnected.
        googleApiClient.connect();
        Log.i(TAG, "LocationProviderImpl.startListeningForLocationChanges()");
        if (googleApiClient.isConnected()) {
            onStatusChangedListener.onConnected();
            requestLocationUpdates();
        } else {
            onStatusChangedListener.onDisconnected();
        }
    }

    /**
     * Requests location updates delivered on the application's main looper.
     */
    private void requestLocationUpdates() {
        Log.i(TAG, "LocationProviderImpl.requestLocationUpdates()");
        // Asks for updates every 5000 ms, and accepts them as often as every 1000 ms. A smallest
        // displacement of 0 means no update is dropped for moving too little. Callbacks run on the
        // main looper, and this instance is the listener that removeLocationUpdates later matches.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(5 * 1000)      // 5 seconds
                        .setFastestInterval(1000)   // 1 second
                        .setSmallestDisplacement(0f), this, context.getMainLooper());
    }

    @Override
    public void stopListeningForLocationChanges() {
        Log.i(TAG, "LocationProviderImpl.stopListeningForLocationChanges()");
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void setOnStatusChangedListener(
            OnStatusChangedListener onStatusChangedListener) {
        this.onStatusChangedListener = Objects.requireNonNull(onStatusChangedListener);
    }

    @Override
    public void registerOnLocationChangedListener(
            OnLocationChangedListener onLocationChangedListener) {
        // Passing null clears the listener, the same as unregisterOnLocationChangedListener.
        this.onLocationChangedListener = Optional.ofNullable(onLocationChangedListener);
        // Replays the cached location at once, so a new listener need not wait for the next
        // update.
        if (onLocationChangedListener != null && lastLocation != null) {
            onLocationChangedListener.onLocationChanged(lastLocation);
        }
    }

    @Override
    public void unregisterOnLocationChangedListener() {
        onLocationChangedListener = Optional.empty();
    }

    /**
     * Adds the provided geofences to be monitored by the service. If the client is not connected,
     * the request is deferred until it is.
     *
     * @param geofences the {@link Geofence}s to add; an empty list only logs a warning.
     */
    @Override
    public void addGeofences(final List<Geofence> geofences, final PendingIntent pendingIntent) {
        if (!(connected && googleApiClient.isConnected())) {
            // The Runnable calls this method again with the same arguments. Because onConnected
            // sets connected before draining the queue, the replayed call takes the connected
            // branch.
            deferredRequests.add(new Runnable() {
                @Override
                public void run() {
                    addGeofences(geofences, pendingIntent);
                }
            });
            googleApiClient.connect();
        } else {
            // The list is null-checked only on the connected path. A null list passed while
            // disconnected is queued and fails only when it is replayed.
            Objects.requireNonNull(geofences);
            if (geofences.size() >= 1) {
                try {
                    // Combining DWELL and ENTER as the initial trigger reports devices that are
                    // already inside a fence when it is added. pendingIntent is null-checked here
                    // and receives the geofence events.
                    LocationServices.GeofencingApi.addGeofences(
                            googleApiClient,
                            new GeofencingRequest.Builder()
                                    .addGeofences(geofences)
                                    .setInitialTrigger(Geofence.GEOFENCE_TRANSITION_DWELL |
                                            Geofence.GEOFENCE_TRANSITION_ENTER)
                                    .build(),
                            Objects.requireNonNull(pendingIntent));
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from the builder or the API is logged instead of
                    // being passed to the caller.
                    Log.wtf(TAG, "No geofences provided to add", e);
                }
            } else {
                Log.w(TAG, "No geofences provided to add");
            }
        }
    }

    /**
     * Removes the provided {@link Geofence}s from the client. If the client is not connected, the
     * request is deferred until it is.
     *
     * @param geofences the {@link Geofence}s to remove.
     */
    @Override
    public void removeGeofences(final List<Geofence> geofences) {
        if (!(connected && googleApiClient.isConnected())) {
            deferredRequests.add(new Runnable() {
                @Override
                public void run() {
                    removeGeofences(geofences);
                }
            });
            googleApiClient.connect();
        } else {
            if (geofences.size() >= 1) {
                // Geofences are removed by request id. For example, fences with ids "home" and
                // "work" become the list ["home", "work"].
                LocationServices.GeofencingApi.removeGeofences(googleApiClient,
                        (List<String>) Collections.map(Objects.requireNonNull(geofences),
                                new Function<Geofence, String>() {
                                    @Override
                                    public String apply(Geofence geofence) {
                                        return geofence.getRequestId();
                                    }
                                }));
            } else {
                Log.w(TAG, "No geofences provided to remove");
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, String.format("New location from %s: %s, accuracy: %f, time: %d",
                location.getProvider(), location.toString(), location.getAccuracy(),
                location.getTime()));
        // The location is cached before it is reported, so getCurrentLocation and listeners
        // registered later see it.
        lastLocation = location;
        reportLocation(location);
    }

    private void reportLocation(final Location location) {
        // The in-process listener, if any, is called first. LocationService is started afterwards
        // on every update.
        onLocationChangedListener.ifPresent(new Consumer<OnLocationChangedListener>() {
            @Override
            public void accept(OnLocationChangedListener onLocationChangedListener) {
                onLocationChangedListener.onLocationChanged(location);
            }
        });
        Intent locationChangedIntent = new Intent(context, LocationService.class);
        // LocationService reads the Location from the "location" extra.
        locationChangedIntent.putExtra("location", location);
        context.startService(locationChangedIntent);
    }

    /**
     * Holds the shared instance, which is created lazily on the first call to
     * {@link #getSharedInstance(Context)}.
     */
    private static class Holder {
        private static LocationProvider locationProvider;

        static LocationProvider getSharedInstance(Context context) {
            // The instance is created on the first call only; every later call returns it.
            if (locationProvider == null) {
                locationProvider = new LocationProviderImpl(context);
            }
            return locationProvider;
        }
    }

    private class ServiceConnectionFailedCallback
            implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.e(TAG, String.format("Connection to Google Play failed: %d (%s)",
                    connectionResult.getErrorCode(), connectionResult.toString()));
            // Queued requests are kept, so they run after a later successful connection.
            connected = false;
            try {
                if (connectionResult.hasResolution()) {
                    // Sends the resolution PendingIntent that Play services supplies for this
                    // failure. If that intent was cancelled, the exception is ignored and only the
                    // log line above remains.
                    connectionResult.getResolution().send();
                }
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    private class ServiceConnectionCallbacks
            implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle bundle) {
            // Order matters here: notify the listener, set the flag, start updates, then drain the
            // queue. The flag must be set before draining, or the replayed geofence calls would be
            // queued again.
            onStatusChangedListener.onConnected();
            connected = true;
            requestLocationUpdates();
            // Requests run in the order they were queued. For example, an add followed by a remove
            // of the same fence replays as add, then remove.
            while (deferredRequests.size() > 0) {
                deferredRequests.poll().run();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            onStatusChangedListener.onDisconnected();
            // With the flag cleared, getCurrentLocation skips the API and reconnects, and geofence
            // calls go back into the queue.
            connected = false;
        }
    }

}
