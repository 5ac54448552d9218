/*
 * Handles one intent at a time on the IntentService worker thread. It takes the map registered for
 * the named cache file, or reads one from that file, starting empty when the file is absent. It
 * then sets the key's path, pins it and marks it DOWNLOADED, and rewrites the whole file. Finally
 * it broadcasts SAVED or ERROR with all of the request's extras copied.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//*****************************************************************************
//
// Service that marks a finished download in a cache file other than the one
// AudioCacheService has open (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY,
// PATH), writes that file, and broadcasts SAVED or ERROR echoing the
// request's extras. It is started with startForegroundService.
//
//*****************************************************************************

public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.ralsator.souratalkahfnasseralqatami.";
    private static final String BROADCAST_BASE = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the intent is queued, using the same notification id and
        // content as AudioCacheSaver.
        startForeground(R.id.cache_save_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // The map in memory if that file is registered, else the file's content.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map built here has no removed callback, so evictions while reading the file are
            // not reported.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        map.readFrom(in);
                    }
                }
            }
            // A key that is not yet in the map is created here.
            map.setItemPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A read or write failure, or an unknown state name in the file, ends in ERROR; a
            // registered map may already hold the new values.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes every request extra, so receivers can match the result to its filename and key.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
