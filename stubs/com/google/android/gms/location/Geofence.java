/*
 * Stand-in for the Google Play services class Geofence: on a phone the Play services app watches
 * the fences, and that app is not here. A fence is a circle that GeofencingApi checks each GPS fix
 * against.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transitionTypes = builder.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    int getTransitionTypes() {
        return transitionTypes;
    }

    boolean contains(Location location) {
        final float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(),
                distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence{" + requestId + " " + latitude + "," + longitude + " r=" + radius + "}";
    }

    /**
     * build() takes a copy, so one builder can go on to build further fences.
     */
    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Fences are kept until removed (the app only uses NEVER_EXPIRE), so the value is not kept.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /**
         * Every fix is checked as it arrives, so there is no delay to set.
         */
        public Builder setNotificationResponsiveness(int responsivenessMillis) {
            return this;
        }

        public Geofence build() {
            return new Geofence(this);
        }
    }
}
