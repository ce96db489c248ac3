/*
 * Contract for a location source. Callers start and stop location updates, read the current
 * location if one is known, register one change listener, follow connection status, and add or
 * remove geofences whose transitions fire the given PendingIntent.
 */
package com.pelbetix.services;

import android.app.PendingIntent;
import android.location.Location;

import com.pelbetix.lib.std.Optional;
import com.google.android.gms.location.Geofence;

import java.util.List;

public interface LocationProvider {

    void setOnStatusChangedListener(OnStatusChangedListener listener);

    void startListeningForLocationChanges();

    void stopListeningForLocationChanges();

    Optional<Location> getCurrentLocation();

    void registerOnLocationChangedListener(OnLocationChangedListener listener);

    void unregisterOnLocationChangedListener();

    void addGeofences(List<Geofence> geofences, PendingIntent geofenceTransitionPendingIntent);

    void removeGeofences(List<Geofence> geofences);

    /**
     * Reports when the underlying source connects or disconnects.
     */
    interface OnStatusChangedListener {
        void onConnected();

        void onDisconnected();
    }

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

}
