/*
 * Signs the user out locally by clearing the API preferences except the server, the username and
 * optionally the password, then stopping location updates. signOutWithApi first sends the sign-out
 * call with the stored token. Whether the call succeeds or fails, it runs the same local sign-out,
 * sets auto_signin to false and notifies the registered listeners on the UI thread.
 * signOutWithoutApi does only the local part, then recreates MainActivity or finishes any other
 * activity. Listeners are kept in a static list shared by every caller.
 */
package com.pelbetix.sign;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelbetix.MainActivity;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.services.APICommand;
import com.pelbetix.services.LocationProvider;
import com.pelbetix.services.LocationProviderImpl;

import java.util.Collection;
import java.util.LinkedList;

public class SignOutHelper {
  private static final String TAG = SignOutHelper.class.getSimpleName();
  /**
   * Listeners stay registered until they are unregistered; add does not reject duplicates, and
   * remove drops only one occurrence.
   */
  private static final Collection<OnSignedOutListener> listeners =
      new LinkedList<>();

  public static void registerListener(OnSignedOutListener listener) {
    listeners.add(Objects.requireNonNull(listener));
  }

  public static void unregisterListener(OnSignedOutListener listener) {
    listeners.remove(Objects.requireNonNull(listener));
  }

  public static void signOutWithApi(final Activity activity,
      final SharedPreferences apiPreferences,
      final boolean forgetPassword) {
    final String token = apiPreferences.getString("token", "none");
    final API.Call signOut = API.Sign.out(token);
    new APICommand(signOut).executeAsync(activity, new APICommand.Callback() {
        @Override public void onCommandExecuted(JSONObjectReader result) {
          SignOutHelper.signOut(activity, apiPreferences, forgetPassword);
          // signOut clears auto_signin along with everything else, and SignActivity treats a
          // missing value as true. Writing false afterward keeps SignActivity from signing
          // straight back in with a password that was kept.
          apiPreferences.edit().putBoolean("auto_signin", false).commit();
          // The callback thread is not fixed here, so listener calls are posted to the UI thread.
          activity.runOnUiThread(new Runnable() {
              @Override public void run() {
                for (OnSignedOutListener listener : listeners) {
                  listener.onSignedOut();
                }
              }
            });
        }

        @Override public void onCommandFailed(APICommand.Failure failure) {
          SignOutHelper.signOut(activity, apiPreferences, forgetPassword);
          apiPreferences.edit().putBoolean("auto_signin", false).commit();
          activity.runOnUiThread(new Runnable() {
              @Override public void run() {
                for (OnSignedOutListener listener : listeners) {
                  listener.onSignedOut();
                }
              }
            });
        }
      });
  }

  private static void signOut(Context context,
      SharedPreferences apiPreferences, boolean forgetPassword) {
    // These values are read before clear because clear drops them. Under the Editor contract,
    // clear is applied first at commit, so the puts chained after it survive.
    final String server = apiPreferences.getString("server", "");
    final String username = apiPreferences.getString("username", "");
    final String password = apiPreferences.getString("password", "");
    final SharedPreferences.Editor editor =
        apiPreferences.edit().clear()
        .putString("server", server)
        .putString("username", username);
    if (!forgetPassword) editor.putString("password", password);
    editor.commit();
    
    final LocationProvider locationProvider =
        LocationProviderImpl.getSharedInstance(context);
    locationProvider.stopListeningForLocationChanges();
    locationProvider.unregisterOnLocationChangedListener();
  }

  public static void signOutWithoutApi(final Activity activity) {
    final SharedPreferences apiPreferences = ApiHelper.apiPreferences(activity);
    // This path always keeps the password, and it neither writes auto_signin nor notifies the
    // listeners.
    signOut(activity, apiPreferences, false);
    activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          if (activity instanceof MainActivity) {
            activity.recreate();
          } else {
            activity.finish();
          }
        }
      });
  }

  public interface OnSignedOutListener {
    public void onSignedOut();
  }
}
