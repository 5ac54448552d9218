package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//*****************************************************************************
//
// Connectivity from the ConnectivityManager. The calls take no context: the
// first screen or service that starts hands in the application context
// through init().
//
//*****************************************************************************

public final class NetworkState {

    /**
     * Null until init(); every call before that throws.
     */
    private static Context context;

    private NetworkState() {
    }

    static void init(Context anyContext) {
        // Only the application context is kept, so the static field keeps no screen or service
        // alive.
        context = anyContext.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return info != null && info.isConnected();
    }

    // Downloads start on their own only over a network that is not metered.

    public static boolean canDownload() {
        return isConnected() && !getManager().isActiveNetworkMetered();
    }
}
