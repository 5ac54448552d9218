package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// Part of the ad stand-in: what runs after an interstitial (AdManager shows
// none and proceeds at once).
//
//*****************************************************************************

public interface AdThenCallback {
    /**
     * Runs synchronously inside AdManager.showThen, on the caller's thread.
     */
    void proceed();
}
