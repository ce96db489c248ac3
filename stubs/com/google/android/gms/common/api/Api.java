/*
 * Stand-in for the Google Play services class Api: on a phone it names a Play services API a
 * client asks the Play services app for. That app is not here; the stand-in is only the token
 * that the client's builder takes.
 */
package com.google.android.gms.common.api;

public final class Api {
}
