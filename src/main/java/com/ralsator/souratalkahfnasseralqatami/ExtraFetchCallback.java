package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// Receives the progress and the result of an InfoFetchTask.  The result is a
// StreamInfo for StreamMetadataTask and an AudioMetadata (or null) for
// UrlMetadataTask and AssetMetadataTask.
//
//*****************************************************************************

public interface ExtraFetchCallback {
    /**
     * Runs on the main thread before the background work starts.
     */
    default void onFetchStart() {
    }

    /**
     * Called instead of onFetchComplete once the task is cancelled, so a callback gets only one of
     * the two.
     */
    default void onFetchCancelled() {
    }

    void onFetchComplete(Object results);
}
