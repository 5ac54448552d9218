package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// The network conditions the cache sync goes by, from NetworkState.
//
//*****************************************************************************

public final class NetworkPrefs {

    /**
     * Static calls only; NetworkState.init must have run first.
     */
    private NetworkPrefs() {
    }

    // Cached files count only while the network is up.

    public static boolean isCacheAllowed() {
        return NetworkState.isConnected();
    }

    /**
     * True only on a connected network that is not metered.
     */
    public static boolean isAutoDownloadEnabled() {
        return NetworkState.canDownload();
    }
}
