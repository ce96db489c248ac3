/*
 * Stand-in for the Google Play services geofencing API: on a phone the Play services app watches
 * the fences, and that app is not here. This one listens to the GPS provider of
 * android.location.LocationManager while it holds fences, and on each fix that is inside a fence
 * it was not inside before, sends the fence's PendingIntent with the entered fences' request ids.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    static final String EXTRA_TRIGGERING_REQUEST_IDS = "com.google.android.gms.location.TRIGGERING_REQUEST_IDS";
    private static final String TAG = "GeofencingApi";

    private final List<Watched> watched = new ArrayList<>();
    private Context context;
    private LocationManager locationManager;
    private boolean listening = false;
    private final android.location.LocationListener fixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            final List<Watched> all;
            synchronized (GeofencingApi.this) {
                all = new ArrayList<>(watched);
            }
            check(location, all);
        }
    };

    GeofencingApi() {
    }

    /**
     * A fence with the request id of one already held replaces it. With an initial trigger of
     * GEOFENCE_TRANSITION_ENTER, new fences the last GPS fix is already inside are reported at
     * once; otherwise such fences count as entered and are reported only after leaving and coming
     * back.
     */
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        final List<Watched> added = new ArrayList<>();
        final Location lastFix;
        final boolean triggerOnEnter =
                (request.getInitialTrigger() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0;
        synchronized (this) {
            if (context != client.getContext()) {
                // A client of another context (the app run again in this process) takes over.
                if (listening) {
                    locationManager.removeUpdates(fixListener);
                    listening = false;
                }
                watched.clear();
                context = client.getContext();
                locationManager = FusedLocationProviderApi.locationManager(client);
            }
            lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            for (Geofence geofence : request.getGeofences()) {
                remove(geofence.getRequestId());
                final Watched fence = new Watched(geofence, pendingIntent);
                fence.inside = !triggerOnEnter && lastFix != null && geofence.contains(lastFix);
                watched.add(fence);
                added.add(fence);
            }
            if (!listening) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                        fixListener, Looper.getMainLooper());
                listening = true;
            }
        }
        if (triggerOnEnter && lastFix != null) {
            check(lastFix, added);
        }
    }

    public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        synchronized (this) {
            for (String requestId : requestIds) {
                remove(requestId);
            }
            if (listening && watched.isEmpty()) {
                locationManager.removeUpdates(fixListener);
                listening = false;
            }
        }
    }

    private void remove(String requestId) {
        for (Iterator<Watched> i = watched.iterator(); i.hasNext(); ) {
            if (i.next().geofence.getRequestId().equals(requestId)) {
                i.remove();
            }
        }
    }

    private void check(Location location, List<Watched> fences) {
        final Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        final Context context;
        synchronized (this) {
            for (Watched fence : fences) {
                // A fence removed since the fix arrived is not reported.
                if (!watched.contains(fence)) {
                    continue;
                }
                final boolean inside = fence.geofence.contains(location);
                if (inside && !fence.inside
                        && (fence.geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    ArrayList<String> requestIds = entered.get(fence.pendingIntent);
                    if (requestIds == null) {
                        requestIds = new ArrayList<>();
                        entered.put(fence.pendingIntent, requestIds);
                    }
                    requestIds.add(fence.geofence.getRequestId());
                }
                fence.inside = inside;
            }
            context = this.context;
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : entered.entrySet()) {
            Log.d(TAG, "Entered geofences " + entry.getValue());
            final Intent fillIn = new Intent();
            fillIn.putStringArrayListExtra(EXTRA_TRIGGERING_REQUEST_IDS, entry.getValue());
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Geofence PendingIntent was cancelled", e);
            }
        }
    }

    private static final class Watched {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        boolean inside;

        Watched(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }
}
