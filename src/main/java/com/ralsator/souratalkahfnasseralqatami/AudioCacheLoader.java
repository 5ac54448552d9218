package com.ralsator.souratalkahfnasseralqatami;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

//*****************************************************************************
//
// Service that reads a cache file of the app's private files into a new map,
// registers the map under the file's name and then broadcasts LOADED;
// FILE_NOT_FOUND when there is no such file yet, ERROR when it cannot be
// read. Each result echoes FILENAME and MERGE_AND_DELETE.
//
//*****************************************************************************

public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.ralsator.souratalkahfnasseralqatami.";
    private static final String BROADCAST_BASE = PREFIX + "AudioCacheLoader.broadcast.";
    /**
     * Same key as AudioCacheSaver's, so one request shape serves both services.
     */
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (!getFileStreamPath(filename).exists()) {
            broadcast(intent, "FILE_NOT_FOUND");
            return;
        }
        // Built with no removal callback: entries evicted while reading past the size limit have
        // their files deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
        } catch (IOException | IllegalArgumentException e) {
            broadcast(intent, "ERROR");
            return;
        }
        // Registered only after a complete read; a partly read map is dropped.
        AudioCacheService.registerCacheMap(filename, map);
        broadcast(intent, "LOADED");
    }

    private void broadcast(Intent request, String what) {
        Intent result = new Intent(BROADCAST_BASE + what);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match the reply to FILENAME and
        // MERGE_AND_DELETE.
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
