package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// Told by AudioCacheMap of each change of an item's cache status.
//
//*****************************************************************************

public interface CacheStatusListener {
    /**
     * status is the new state of the item named by key.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
