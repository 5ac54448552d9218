/*
 * Background worker that loads, expands and saves one shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on a worker thread. The current playlist lives in a static field, so
 * the result of a LOAD or EXPAND becomes the input of a later EXPAND or SAVE. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which lets other components
 * poll it through readStatus and the is... helpers. Each outcome is announced as a local
 * broadcast. A CANCEL intent is caught on the main thread in onStartCommand, which flags the
 * running file or expander to stop.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27421_PlaylistManager extends IntentService {

    /**
     * Playlist from the last successful load or expansion. It is static so it outlives this
     * service instance and can be read by the next EXPAND or SAVE intent.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Current file reader or writer. It is kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Podcast27421_PlaylistManager() {
        super("Podcast27421_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a stored file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.LOAD", null, context,
                Podcast27421_PlaylistManager.class);
        result.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", playlistFilename);
        result.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Reads the file and turns it into a Playlist, returning null when the read is cancelled or
     * fails, or when the file is missing or stale. A status is set for each outcome except
     * cancellation, which leaves the caller's LOADING in place for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, playlistFilename);
                if ((! playlistFile.isCancelled()) && (! playlistFile.hasFailed())) {
                    long fileAge = now - playlistFile.timestamp;
                    // With a maxAge of one day (86,400,000 ms), a file stamped 90,000,000 ms ago
                    // is stale, and so is one stamped in the future (negative age). A maxAge of 0
                    // or less skips the check entirely.
                    if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller stores it as
                    // loaded and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last committed by any instance, or UNKNOWN if none was stored. The stored
     * string must be a PlaylistStatus name, because valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Podcast27421_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED on success. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist != null) && (playlistFilename != null) &&
                (! "".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Each status change is persisted at once, so readStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String prefKey, PlaylistStatus prefValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefKey, prefValue.name());
                // commit writes synchronously, so the value is stored before the worker thread
                // moves on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field at send time, so callers set the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so any component can call them without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers, which run later on the worker thread, all
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to run on; any other read or write in progress is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAge = intent.getLongExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends in ERROR_LOADING without touching storage.
                if ((playlistFilename != null) && (! "".equals(playlistFilename))) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist.
                    if ((cancelled) || ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // see the new playlist.
                        setLoadedPlaylist(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers stale, missing and failed files; the STATUS extra tells receivers
                        // which of these loadPlaylist recorded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion builds a new playlist from the loaded playlist's metadata plus tracks
                // taken from four string-array resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist originalPlaylist = getLoadedPlaylist();
                if (originalPlaylist != null) {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                // Each resource id defaults to 0 when the extra is absent, so
                                // callers must pass valid array ids for getStringArray to succeed.
                                int filesArrayResId = intent.getIntExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILES_RES_ID",
                                        0);
                                String[] files = resources.getStringArray(filesArrayResId);
                                int titlesArrayResId = intent.getIntExtra(
                                        "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.TITLES_RES_ID", 0);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                int descriptionsArrayResId = intent.getIntExtra(
                                        "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                int trackTypesArrayResId = intent.getIntExtra(
                                        "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                // Metadata is copied from the loaded playlist, so the expanded one
                                // keeps the same artist, link, artwork, language and owner.
                                expander.artist = originalPlaylist.artist;
                                expander.link = originalPlaylist.link;
                                expander.artwork = originalPlaylist.artwork;
                                expander.language = originalPlaylist.language;
                                expander.ownerClassName = originalPlaylist.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                } else {
                    // Nothing has been loaded yet, so EXPAND needs a prior LOAD or expansion.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String filename = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME");
                // A missing filename still passes this test. If the flag is set, savePlaylist then
                // rejects the null name and reports ERROR_SAVING.
                boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(
                        "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrives during addTracks or build is detected here through the
                // expander's own flag.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before the broadcast, so a following
                            // SAVE intent writes the expanded version.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in the same worker pass, after the PLAYLIST_EXPANDED
                        // broadcast has gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                }
            } else if ("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist the last LOAD or EXPAND stored; savePlaylist handles a
                // null one.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach work
        // that is already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation checks on the file
                // and the expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
