/*
 * Stand-in for the Google Play services interface LocationListener: on a phone the Play services
 * app calls it with fused fixes. That app is not here; FusedLocationProviderApi calls it with the
 * GPS fixes android.location.LocationManager delivers.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
