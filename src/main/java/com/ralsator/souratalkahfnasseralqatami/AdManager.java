package com.ralsator.souratalkahfnasseralqatami;

import android.app.Activity;

//*****************************************************************************
//
// Stand-in for the ad network's interstitials: no ad is shown and the
// callback proceeds at once.
//
//*****************************************************************************

public final class AdManager {

    private AdManager() {
    }

    /**
     * The callback runs at once, on the caller's thread, before this returns; a null callback
     * throws NullPointerException.
     */
    public static void showThen(Activity activity, AdThenCallback callback) {
        callback.proceed();
    }
}
