package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// What a list of episodes shows per row from the cache: the item's status
// and its resume position (AudioCacheService implements it).
//
//*****************************************************************************

public interface ListDataSource {
    /**
     * Both are looked up by a track's uri, once for each row shown.
     */
    CacheItem.CacheState getItemStatus(String uri);

    int getCacheIndex(String uri);
}
