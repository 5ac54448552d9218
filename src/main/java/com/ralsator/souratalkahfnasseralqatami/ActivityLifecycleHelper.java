package com.ralsator.souratalkahfnasseralqatami;

import android.app.Activity;
import android.widget.LinearLayout;

//*****************************************************************************
//
// Stand-in for the ad network: no banner is loaded, the container stays
// empty, and the reset and stop calls keep no ad state.
//
//*****************************************************************************

public final class ActivityLifecycleHelper {

    /**
     * Only static calls; no instance is made.
     */
    private ActivityLifecycleHelper() {
    }

    /**
     * Adds nothing to the container and keeps no reference to it or to the activity.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void resetAdState() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
