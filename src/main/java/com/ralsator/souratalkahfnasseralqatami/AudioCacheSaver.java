package com.ralsator.souratalkahfnasseralqatami;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

//*****************************************************************************
//
// Service that writes the map registered under FILENAME to that file of the
// app's private files and broadcasts SAVED, or ERROR. It is started with
// startForegroundService, so each start brings it to the foreground.
//
//*****************************************************************************

public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.ralsator.souratalkahfnasseralqatami.";
    private static final String BROADCAST_BASE = PREFIX + "AudioCacheSaver.broadcast.";
    /**
     * Same key as AudioCacheLoader's.
     */
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a service that writes a cache file (channel of AudioCacheService).
    static Notification notification(Context context) {
        // On Android 8 and later the "audio_cache" channel must already exist when startForeground
        // runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start, before the intent is queued: a service started with
        // startForegroundService must call startForeground soon or the system ends the app. The
        // fixed id keeps one notification.
        startForeground(R.id.cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered in AudioCacheService is written; an unknown name gives ERROR and
        // leaves the file untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces the file; an IOException may leave it partly written.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, not the other request extras.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
