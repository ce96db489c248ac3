/*
 * Stand-in for the Google Play services fused location API: on a phone the Play services app
 * fuses GPS, Wi-Fi and cell fixes, and that app is not here. This one hands on the GPS provider
 * of android.location.LocationManager, taken from the client's context.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * A second request for the same listener replaces the first, as with the real API. Every fix
     * is handed on (no minimum time), so none is dropped for arriving sooner than the interval.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener, Looper looper) {
        final LocationManager locationManager = locationManager(client);
        final android.location.LocationListener previous = forwarders.remove(listener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        final android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwarders.put(listener, forwarder);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L,
                request.getSmallestDisplacement(), forwarder, looper);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        final android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
