/*
 * Stand-in for the Google Play services class LocationServices: on a phone its APIs are served by
 * the Play services app, which is not here. These stand-ins work on
 * android.location.LocationManager instead.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
