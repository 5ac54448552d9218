/*
 * Handles each request on the IntentService worker thread. It reads an AudioItem, an optional
 * asset folder and a ringtone type from the intent, then opens the track from the app's assets or
 * from its URL. It writes a copy into the media store under the shared folder for that type and
 * makes the new entry the default sound of that type. The result starts as ERROR and becomes
 * RINGTONE_SET only after the copy and the default are both done, so any IOException or
 * RuntimeException inside the try leaves ERROR. Either way, exactly one local broadcast with that
 * action is sent at the end.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//*****************************************************************************
//
// Sets a track as the default ringtone, notification sound or alarm sound:
// copies it to the shared storage folder of that kind, adds it to the media
// store and makes it the default.  Tells the result with a local RINGTONE_SET
// or ERROR broadcast.
//
//*****************************************************************************

public class SetRingtoneService extends IntentService {
    /**
     * The first three are intent extras read by onHandleIntent; RINGTONE_SET and ERROR are
     * broadcast actions, and receivers tell the outcome apart by action alone.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An absent type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String result = ERROR;
        // Used only for assets: folder "audio" with uri "a.mp3" gives "audio/a.mp3", while a null
        // or empty folder leaves the uri as it is.
        String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.uri).openStream()) {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy takes the uri's last path segment as its name in both branches, e.g.
            // "x/y/track.mp3" gives "track.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one of these flags is true, and IS_MUSIC
            // is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // Add the track to the media store and copy it into the shared folder for its kind of
            // sound: through the media store from Android 10 on, as a file before.

            Uri soundUri;
            OutputStream out;
            // From Android 10 the row is inserted first and written through the content resolver;
            // before that, the file is opened in the public folder and the row, pointing at it
            // through DATA, is inserted afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(soundUri);
            } else {
                File folderFile = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored: mkdirs also returns false when the folder already exists.
                folderFile.mkdirs();
                File file = new File(folderFile, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Closing out here, before the default is set, flushes the whole copy first.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read reports end of stream with -1.
                while ((count = in.read(buffer)) != -1)
                    copy.write(buffer, 0, count);
            }

            // Make it the default sound of its kind.

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // Reached only when nothing above threw.
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; callers learn of them through the ERROR broadcast.
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        // A receiver's filter must list this category too, or the broadcast won't match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
