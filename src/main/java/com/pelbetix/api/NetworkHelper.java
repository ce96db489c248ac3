package com.pelbetix.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Provides helper methods for common network ops.
 */
public class NetworkHelper {
  /**
   * Opens OS wireless settings screen.
   */
  public static void openSettingsApp(Activity context) {
    context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
  }

  /**
   * Checks if device has connectivity.
   *
   * @param ctx context used to obtain the connectivity service
   *
   * @return If a mobile, wifi, wimax or ethernet network is connected
   */
  public static boolean hasNetworkConnectivity(Context ctx) {
    ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    for (NetworkInfo info : manager.getAllNetworkInfo()) {
      switch (info.getType()) {
      case ConnectivityManager.TYPE_MOBILE:
      case ConnectivityManager.TYPE_WIFI:
      case ConnectivityManager.TYPE_WIMAX:
      case ConnectivityManager.TYPE_ETHERNET:
        if (info.isConnected()) {
          return true;
        }
      default: break;
      }
    }
    return false;
  }
}
