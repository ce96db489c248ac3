/*
 * Builds the settings screen in code with one list preference, the distance unit, stored under
 * "preferences_distance" in the "api" shared preferences with "km" as the default.
 */
package com.pelbetix.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.pelbetix.R;

/**
 * The driver's preferences, kept in the "api" preferences: the distance unit, km or mile.
 */
public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any preference is created, so the screen reads and writes the "api" file
        // and not the default preferences file.
        getPreferenceManager().setSharedPreferencesName("api");

        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        final ListPreference distance = new ListPreference(getActivity());
        distance.setKey("preferences_distance");
        distance.setTitle(R.string.preferences_distance);
        distance.setDialogTitle(R.string.preferences_distance);
        distance.setEntries(R.array.preferences_distance_entries);
        distance.setEntryValues(R.array.preferences_distance_values);
        // Written to the file when no value is stored yet.
        distance.setDefaultValue("km");
        // ListPreference replaces %s with the entry text of the current value.
        distance.setSummary("%s");
        screen.addPreference(distance);
        setPreferenceScreen(screen);
    }
}
