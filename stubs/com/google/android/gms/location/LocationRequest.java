/*
 * Stand-in for the Google Play services class LocationRequest: on a phone it tells the Play
 * services app how often and how precisely to fix the location. That app is not here;
 * FusedLocationProviderApi hands every GPS fix on, and keeps only the smallest displacement.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private float smallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
