/*
 * Stand-in for the Google Play services class Api: on a phone it names a Play services API a
 * client asks the Play services app for. That app is not here; the stand-in only names the API.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
