/*
 * Stand-in for the Google Analytics class HitBuilders (Play services analytics): on a phone its
 * hits go to the analytics service, which is not here. It builds the hit parameters that Tracker
 * logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            final Map<String, String> hit = new HashMap<>();
            hit.put("hitType", "appview");
            return hit;
        }
    }
}
