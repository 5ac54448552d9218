package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// The progress of a playlist manager, stored by name in its preferences and
// sent in its broadcasts.
//
//*****************************************************************************

public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant breaks values already saved in
     * preferences.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    ERROR_SAVING,
    SAVED
}
