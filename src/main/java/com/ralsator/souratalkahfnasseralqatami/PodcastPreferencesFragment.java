package com.ralsator.souratalkahfnasseralqatami;

import android.content.SharedPreferences;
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
    public final void a() {
        // The preference manager exists only after super.onCreate, so calling this earlier fails
        // fast.
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newScreen = a.a(d_3, b());
        // Swap in the new screen and schedule binding when it changed
        PreferenceManager preferenceManager = a;
        boolean screenChanged;
        // The old screen is only released and rebinding scheduled when the screen changed; message
        // 1 is queued at most once.
        if (newScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = newScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged) {
            if (newScreen != null) {
                b = true;
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // Cached so onResume can show the current value as the summary; this assumes the screen
        // contains DEFAULT_PLAY_MODE.
        playModePref = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Registered in onResume and unregistered here, so changes are only heard while the
            // screen is visible.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePref.a((CharSequence) playModePref.f().toString());
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Keeps a list preference's summary equal to its chosen entry after each change.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            preference.a(list.f());
        }
    }
}
