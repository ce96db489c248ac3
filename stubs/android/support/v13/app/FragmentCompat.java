/*
 * Stand-in for FragmentCompat from the Android support library v13: support-v13 is not served.
 * On the platform versions the app runs on, android.app.Fragment has these methods itself.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public static void setMenuVisibility(Fragment fragment, boolean menuVisible) {
        fragment.setMenuVisibility(menuVisible);
    }

    public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
        fragment.setUserVisibleHint(isVisibleToUser);
    }
}
