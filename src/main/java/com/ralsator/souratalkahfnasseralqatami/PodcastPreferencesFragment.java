/*
 * Preference fragment that inflates the podcast settings and shows the chosen entry of each list
 * preference as its summary. It keeps those summaries current by listening to shared-preference
 * changes only while it is resumed.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePref;

    public PodcastPreferencesFragment() {
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Guards against running before the fragment's preference manager exists, since inflation
        // needs it.
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newScreen = getPreferenceManager().inflateFromResource(getContext(),
                R.xml.podcast_preferences, getPreferenceScreen());
        // Swap in the new screen and schedule binding when it changed
        setPreferenceScreen(newScreen);
        // Kept so onResume can refresh its summary; the key matches the one
        // PodcastPreferences.getDefaultPlayMode reads.
        playModePref = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Paired with the registration in onResume, so no callbacks arrive while the fragment
            // is paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is set again on each resume, because changes made while paused were not
        // heard.
        playModePref.setSummary(playModePref.getEntry().toString());
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Any ListPreference, not only the play mode, gets its summary set to the newly chosen
        // entry; other preference types are left alone.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            preference.setSummary(list.getEntry());
        }
    }
}
