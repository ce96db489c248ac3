/*
 * Stand-in for the Google Play services class GeofencingEvent: on a phone it reads the intent the
 * Play services app sends when a fence is crossed. That app is not here; it reads the intent
 * GeofencingApi sends, which carries the request ids of the entered fences.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(List<Geofence> triggeringGeofences) {
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * An intent that did not come from GeofencingApi gives an event with an error.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        final ArrayList<String> requestIds =
                intent.getStringArrayListExtra(GeofencingApi.EXTRA_TRIGGERING_REQUEST_IDS);
        if (requestIds == null) {
            return new GeofencingEvent(null);
        }
        final List<Geofence> geofences = new ArrayList<>();
        for (String requestId : requestIds) {
            geofences.add(new Geofence.Builder()
                    .setRequestId(requestId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());
        }
        return new GeofencingEvent(geofences);
    }

    public boolean hasError() {
        return triggeringGeofences == null;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
