package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;

//*****************************************************************************
//
// One entry of the download cache: whether the file is kept (pinned), where
// it lies, its status, and the position to resume playback from.
//
//*****************************************************************************

public class CacheItem {
    /**
     * Each state carries the string resource of its status text; 0 marks a state with no text.
     */
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        // The status text shown to the user; empty for NONE.
        public String describe(Context context) {
            // 0 is never a valid resource id, so it serves as the no-text marker.
            return textId == 0 ? "" : context.getString(textId);
        }
    }

    public boolean pinned;
    /**
     * Starts as "" rather than null.
     */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /**
     * Read by the episode list as the resume position; only values above 0 are shown there.
     */
    public int index;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or a String, so changing the copy never changes this
     * item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.path = path;
        item.state = state;
        item.index = index;
        return item;
    }
}
