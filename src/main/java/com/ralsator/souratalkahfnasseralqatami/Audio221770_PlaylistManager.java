/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, storing each stage as a PlaylistStatus in private shared preferences and reporting
 * results through local broadcasts. A load reads a file through Playlist.PlaylistFile and keeps
 * the result in a static current playlist. An expand rebuilds that current playlist from four
 * resource string arrays through Playlist.PlaylistExpander and can then save it, and a save writes
 * the current playlist to a file. Cancel intents are caught in onStartCommand before they are
 * queued, so they can flag the running job through the shared volatile loader, expander and
 * cancelled fields. Expand works from the current playlist, so it only succeeds after a load or
 * setCurrentPlaylist has supplied one.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio221770_PlaylistManager extends IntentService {
    /**
     * Prefix for the extra keys below; the action and broadcast names, and getPrefix, use a longer
     * prefix that includes the Audio221770 segment.
     */
    public static final String KEY = "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.";

    public static final String ACTION_LOAD   = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_NOT_LOADED = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED     = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED   = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED      = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR               = "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME                = KEY + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID             = KEY + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID            = KEY + "extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = KEY + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = KEY + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = KEY + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS       = KEY + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = KEY + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                  = KEY + "extra.STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist    currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; each load or save replaces it with a new instance.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private        LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent and never reset by this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean    cancelled = false;
    /**
     * Mirrors the last value passed to setStatus; its name is sent with ERROR and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets a max age of 0, which makes loadPlaylist skip the staleness check, so a saved file is
     * accepted however old it is; without this extra the default would be one day.
     */
    static Intent createLoadIntent(
            final Context context,
            final String  filename)
    {
        final Intent intent = new Intent(
                Audio221770_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio221770_PlaylistManager.class);
        intent.putExtra(Audio221770_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio221770_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Reads the status that saveStatus persists under the "STATUS" key in the same preferences
     * file, returning UNKNOWN when nothing has been written yet; a stored string that matches no
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences
                        .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }

    /**
     * EXPANDING counts for this check and for isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  PlaylistStatus.LOADING.equals  (status) ||
                PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  PlaylistStatus.SAVING.equals   (status) ||
                PlaylistStatus.EXPANDING.equals(status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio221770_PlaylistManager() {
        super
            (Audio221770_PlaylistManager.class
             .getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here rather than at field initialisation because getInstance needs a live
        // Context; the broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before the filename is validated, so even an invalid
                // request briefly shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        Audio221770_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the max age is TimeUnit.DAYS.toMillis(1), which is
                // 86,400,000 ms.
                final long maxAge = intent.getLongExtra(
                        Audio221770_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.DAYS.toMillis(1));
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the read returns, so a playlist that was read
                    // successfully is still discarded and an ERROR broadcast with
                    // CANCELLED_LOADING is sent.
                    if (cancelled || null != loader && loader.isCancelled() ||
                        null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // The inline assignment makes the playlist current before receivers of
                        // PLAYLIST_LOADED call getCurrentPlaylist.
                        broadcastLoaded(filename, currentPlaylist = playlist);
                    } else {
                        // No cancel and no playlist: status holds whatever loadPlaylist set, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, and receivers read it from
                        // EXTRA_STATUS.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audio221770_PlaylistManager.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                Audio221770_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        notLoadedIntent.putExtra(
                                Audio221770_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is copied to a local so a concurrent setCurrentPlaylist
                // cannot change which playlist is expanded or which id is reported.
                final Playlist orig = currentPlaylist;
                if (null != orig) {
                    final String playlistId = orig.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for id 0.
                    final int filesResId  = intent.getIntExtra(
                            Audio221770_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Audio221770_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            Audio221770_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(
                            Audio221770_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            Audio221770_PlaylistManager.EXTRA_FILENAME);
                    // Only an empty filename forces saving off; a null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING because the name is null.
                    final boolean saveAfter = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra(
                                    Audio221770_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,  false);
                    final Playlist playlist;
                    // A cancel that arrives before expansion starts returns at once without
                    // touching the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandPlaylist(orig,
                                getResources(),
                                filesResId, trackTypesResId, titlesResId, descsResId);
                    }
                    // After expansion only the expander's own cancel state is checked, not the
                    // cancelled flag.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed orig, the playlist before expansion, and the
                        // expanded one becomes current only on the next line.
                        AudioService.onPlaylistExpanded(orig);
                        broadcastExpanded(currentPlaylist = playlist);
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when there is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        Audio221770_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(
            final Intent intent,
                    final int    flags,
                    final  int    startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would see CANCEL only after the running job ended; the
            // intent is still passed to super and so reaches the empty branch later.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state =  Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which also cancels any pending or running
                // expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writing both the field and preferences lets this instance use status in broadcasts while
     * other components see it through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left running, so a write is not cut short;
        // otherwise a loader that is reading or writing is marked cancelled.
        if (!PlaylistStatus.SAVING.equals(status)) {
            if (null != loader && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(
            final String      filename,
            final long        maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // The time is taken before reading, so the time spent reading the file does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;

                    // Example: maxAge is 86,400,000 ms and the file was stamped 90,000,000 ms
                    // before now, so age exceeds maxAge, status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also stale,
                    // and a maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private Playlist expandPlaylist(final Playlist orig,
                                    final Resources res,
                                    final int filesResId,
                                    final int trackTypesResId,
                                    final int titlesResId,
                                    final int descsResId)
    {
        Playlist playlist = null;
        if (null != orig) {
            if (null != res) {
                // The expander keeps orig's id, title, artist, artwork, album and genre, so only
                // the track list changes.
                expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                if (null != expander) {
                    final String[] files       = res.getStringArray(filesResId);
                    final String[] trackTypes  = res.getStringArray(trackTypesResId);
                    final String[] titles      = res.getStringArray(titlesResId);
                    final String[] descs       = res.getStringArray(descsResId);
                    expander.artist   = orig.artist;
                    expander.artwork  = orig.artwork;
                    expander.album    = orig.album;
                    expander.genre    = orig.genre;
                    // addTracks takes the arrays as files, titles, descriptions, track types,
                    // which differs from this method's parameter order.
                    playlist = expander.addTracks
                                (files, titles, descs, trackTypes).build();
                }
            }
        }

        return playlist;
    }

    private void savePlaylist(
            final Playlist playlist,
            final String   filename)
    {
        // success stays false for a null playlist or a null or empty filename, which leads to
        // ERROR_SAVING and an ERROR broadcast below.
        boolean success = false;
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a writer lets onDestroy see the write, and the SAVING status
            // set just above keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistFile(playlist);
            if (null != loader) {
                try {
                    loader.write(this, filename);
                    // SAVED and its broadcast happen only when write returns without throwing
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers pass a non-null playlist, since playlist.id is read without a check.
     */
    private void broadcastLoaded(
            final String   filename,
            final Playlist playlist)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio221770_PlaylistManager.PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio221770_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(Audio221770_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio221770_PlaylistManager.PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio221770_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio221770_PlaylistManager.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio221770_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always attached; filename and playlist id are added only when non-null,
     * so receivers must allow for either extra to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio221770_PlaylistManager.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio221770_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(Audio221770_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(Audio221770_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences =
                getSharedPreferences(
                        "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

}
