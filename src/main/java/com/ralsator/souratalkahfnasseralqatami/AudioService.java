/*
 * Plays playlist tracks one at a time with a single MediaPlayer, driven by start intents and by
 * calls from bound screens. A track is opened from an asset, from its downloaded file when the
 * cache service marks it pinned and the file exists, or else from its uri, and is then prepared
 * asynchronously. onPrepared seeks to the pending start and begins playback unless a pause came
 * first. Every state change goes through setState, which updates the playlist, the track's cache
 * status, the state broadcast and the foreground notification. Playlists arrive from worker
 * threads through static calls that post to the main thread and act on the one running instance.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

//*****************************************************************************
//
// Service that plays the tracks of a playlist with a MediaPlayer. The screens
// bind to it and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it
// reports what it does through local broadcasts and shows an ongoing
// notification while playing. Resume positions are kept by AudioCacheService
// as each track's cache index.
//
//*****************************************************************************

public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is the initial state. Preparing lasts from prepareAsync until onPrepared, and a
     * pause during it switches to Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_BASE = "com.ralsator.souratalkahfnasseralqatami.audio.action.";
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    private static final String EXTRA_BASE = "com.ralsator.souratalkahfnasseralqatami.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_BASE + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_BASE + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_BASE + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_BASE + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_BASE + "CURRENT_ITEM";
    private static final String EXTRA_FILE = EXTRA_BASE + "FILE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    private static final String BROADCAST_BASE = "com.ralsator.souratalkahfnasseralqatami.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Used both for startForeground and as the request code of the notification's content
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 0x5a01;

    // The running service, for the playlist managers' static calls.

    private static AudioService instance;

    // The player type of the screen that last asked for playback (0 audio
    // list, 2 podcast screens); sent back with every state change.

    public int playerType;

    // Where the next track starts, in ms; used once.

    public int startPosition;

    // Index in the playlist of the current track, -1 when none.

    public int currentTrackIndex = -1;

    /**
     * The list whose cursor previous, next and completion move; null until a list is set or
     * adopted.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until that player is released; position, duration, seek and resume
     * check it before touching the player.
     */
    private boolean prepared;
    /**
     * Set when a track opens. Asset and cached-file sources are local; a uri source is local only
     * if isLocal says so.
     */
    private boolean localPlayback;
    /**
     * The start position, in ms, that onPrepared seeks to; playTrack computes it.
     */
    private int pendingSeek;
    /**
     * When true, playTrack falls back to the cache service's stored position. playTrack sets it
     * back to true after each start, and onCompletion clears it so the next track starts at 0.
     */
    private boolean resumePending = true;
    private boolean playlistActive;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The mode kept while no playlist is set; setRepeatMode also copies it into the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // A PLAY that waits for its playlist to be loaded, and the receiver that
    // drops it when the load fails.

    private Intent pendingPlay;
    private BroadcastReceiver playlistFailedReceiver;

    // The cache service holds the downloaded files and the resume positions.

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null and resume positions, cache statuses and
            // cached files are all skipped.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    //*************************************************************************
    // Service life cycle.
    //*************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static offers from the playlist managers can reach this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, so the channel is created only there before any
        // notification is posted to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; the binding is released
        // in onDestroy.
        bindService(new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action)) {
            // Only STOP ends the service here; the other actions leave it running.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next move the playlist cursor first; nothing changes when the cursor
            // cannot move.
            if (playlist != null && playlist.previous())
                changeTrack();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
                changeTrack();
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop saves the position before the player is released, and the pending play's receiver
        // is unregistered before the cache binding is dropped.
        stop();
        forgetPendingPlay();
        unbindService(cacheConnection);
        // Clears the static reference only if it still points here.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    //*************************************************************************
    // Intents.
    //*************************************************************************

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // PLAY: the track at TRACK_INDEX (else the playlist's current one). A
    // paused or running current track goes on where it is. Without the
    // playlist the intent names, its load intent is fired and the play waits
    // for onPlaylistLoaded.

    private void play(Intent intent) {
        // Keeps the previous player type when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waits when a load intent is given and there is no playlist, or a playlist with a
        // different id. With a null PLAYLIST_ID and a playlist already set, the current list is
        // played.
        if (loadIntent != null && (playlist == null || playlistId != null && !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, loadIntent);
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        // With no track chosen, the first in playing order.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // A negative index means the playlist has no cursor yet, so it advances once. If it cannot
        // advance, the index stays negative and playTrack stops.
        if (index < 0 && playlist.next(Playlist.AdvanceMode.MANUAL))
            index = playlist.getCurrentIndex();
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The same index and same uri while not stopped only seek and resume. For example, a PLAY
        // for track 3 while track 3 is paused resumes it where it was, and while it is preparing
        // it simply returns.
        if (state != PlaybackState.Stopped && index == currentTrackIndex
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (seekTo >= 0)
                seekTo(seekTo);
            if (state == PlaybackState.Paused)
                resume();
            return;
        }
        playTrack(index, seekTo);
    }

    private void waitForPlaylist(Intent intent, PendingIntent loadIntent) {
        // Replaces any earlier waiting play and its receiver.
        forgetPendingPlay();
        pendingPlay = intent;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no failure broadcast is heard, so the play waits until a playlist is
        // offered or another PLAY replaces it.
        if (prefix != null) {
            playlistFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    forgetPendingPlay();
                    broadcastError(getString(R.string.error_playlist_not_loaded));
                }
            };
            // Either the manager's PLAYLIST_NOT_LOADED or its ERROR broadcast drops the pending
            // play and reports an error.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistFailedReceiver, filter);
        }

        try {
            // The load runs elsewhere; success comes back later through onPlaylistLoaded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            forgetPendingPlay();
            broadcastError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void forgetPendingPlay() {
        pendingPlay = null;
        if (playlistFailedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistFailedReceiver);
            playlistFailedReceiver = null;
        }
    }

    // After previous or next: a stopped service only shows the new current
    // track, otherwise the new track plays.

    private void changeTrack() {
        // When stopped, the cursor's track becomes current and is announced, but nothing plays.
        if (state == PlaybackState.Stopped)
            prepareTrack(true);
        else
            playTrack(playlist.getCurrentIndex(), -1);
    }

    //*************************************************************************
    // The playlist.
    //*************************************************************************

    // The playlist managers call these from their worker threads with a
    // freshly loaded or expanded list: a running service adopts it when it
    // holds no list, waits for it, or plays the same list.

    public static void onPlaylistLoaded(Playlist loaded) {
        offer(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        offer(expanded);
    }

    private static void offer(final Playlist list) {
        // Posted to the main looper so adoption runs on the main thread, as onStartCommand does.
        // The instance is checked when the post runs, not when the list is offered.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && list != null)
                    instance.adoptPlaylist(list);
            }
        });
    }

    private void adoptPlaylist(Playlist list) {
        // A waiting PLAY takes whatever list is offered first, even a different one.
        if (pendingPlay != null) {
            Intent intent = pendingPlay;
            forgetPendingPlay();
            // Removing the load intent keeps the replayed PLAY from firing the load again.
            intent.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            setPlaylist(list);
            play(intent);
        } else if (list != playlist && (playlist == null || playlist.isSameAs(list))) {
            // Keep the cursor on the track being played.
            int index = currentItem != null ? list.indexOfUri(currentItem.uri) : -1;
            // -1 when the track is not in the new list; the list's own cursor then stands.
            if (index != -1)
                list.setCurrentIndex(index);
            setPlaylist(list);
        }
    }

    public void setPlaylist(Playlist list) {
        // For the same object nothing changes, currentTrackIndex included.
        if (list == playlist)
            return;
        playlist = list;
        // Stays -1 unless the new list's current item is the track held now.
        currentTrackIndex = -1;
        if (list != null) {
            // The list gets the current state at once; setState keeps it up to date after that.
            list.playbackState = state;
            if (currentItem != null && currentItem.isSameAs(list.getCurrentItem()))
                currentTrackIndex = list.getCurrentIndex();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The podcast screens mark the list they show and hand to the service;
    // the flag is only recorded.

    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a list is set, its mode wins over the stored one.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaybackOrder getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    //*************************************************************************
    // Playback.
    //*************************************************************************

    // Makes the playlist's current track the service's current one when it
    // is stopped or on no track; a playing track is left alone.

    public void prepareTrack(boolean announce) {
        // Does nothing without a list, or when the list's cursor is out of range.
        if (playlist == null || !playlist.isValidIndex(playlist.getCurrentIndex()))
            return;
        // A track in progress, whether preparing, playing or paused, is kept.
        if (currentItem != null && state != PlaybackState.Stopped)
            return;
        currentItem = playlist.getCurrentItem();
        currentTrackIndex = playlist.getCurrentIndex();
        setNowPlayingText(describe(currentItem));
        if (announce)
            broadcastTrackChanged();
    }

    private void playTrack(int index, int seekTo) {
        // The old track's position is saved before its player is released, and then its cache
        // status becomes STOPPED.
        if (player != null) {
            savePosition();
            releasePlayer();
            markItem(CacheItem.CacheState.STOPPED);
        }
        // An out-of-range index, such as -1 when the playlist could not advance, ends in Stopped.
        if (!playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        currentTrackIndex = index;

        // The start: the PLAY intent's SEEK_TO, startPosition, the saved
        // resume position (unless turned off for this start), else 0.
        int start = seekTo >= 0 ? seekTo : startPosition;
        // Suppose there is no SEEK_TO, startPosition is 0, resumePending is true and the stored
        // index is 42000: playback then starts 42 s in. A SEEK_TO of 0 skips the stored position
        // and starts at 0.
        if (seekTo < 0 && start <= 0 && resumePending && cacheService != null)
            start = cacheService.getCacheIndex(currentItem.uri);
        // Negative values, such as -1 for a uri the cache does not know, are clamped to 0.
        pendingSeek = Math.max(start, 0);
        // Both overrides are used only once, so the next start resumes again unless told
        // otherwise.
        startPosition = 0;
        resumePending = true;

        setNowPlayingText(describe(currentItem));
        broadcastTrackChanged();

        // A new player is made for every track, and all four listeners report back to this
        // service.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's folder when it has a non-empty one.
                String name = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                localPlayback = true;
            } else if (cacheService != null && cacheService.isItemCached(currentItem.uri)
                    && new File(cacheService.getItemPath(currentItem.uri)).exists()) {
                // Reached only when the cache marks the uri pinned and its file still exists on
                // disk.
                player.setDataSource(cacheService.getItemPath(currentItem.uri));
                localPlayback = true;
            } else {
                player.setDataSource(currentItem.uri);
                // A uri source is local only for file: or absolute-path uris; other uris are
                // streamed.
                localPlayback = currentItem.isLocal();
            }
            // The state is set before prepareAsync, so onPrepared finds Preparing, or Paused if a
            // pause came in meanwhile.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure while opening the source stops playback and reports the track by name.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A zero start needs no seek. A positive one is issued before start, and its completion
        // broadcasts the position.
        if (pendingSeek > 0)
            mp.seekTo(pendingSeek);
        // A pause that came while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition();
    }

    // A finished track starts over at 0 next time; the playlist moves on by
    // its repeat and shuffle rules, and playback stops at its end.

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        // Live streams keep no resume position.
        if (cacheService != null && !currentItem.trackType.isLiveStream())
            cacheService.setCacheIndex(currentItem.uri, 0);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            // The next track starts from 0, not from its stored resume position.
            startPosition = 0;
            resumePending = false;
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            setState(PlaybackState.Stopped);
            // At the end of the list, the service stops itself.
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // describe reads currentItem, so the message names the track that failed.
        broadcastError(getString(R.string.error_unable_to_play_track, describe(currentItem)));
    }

    private void resume() {
        // When not yet prepared, the state returns to Preparing so onPrepared starts playback once
        // ready.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else
            setState(PlaybackState.Preparing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Saved on every pause, so a later start of this track resumes from here.
            savePosition();
            broadcastPosition();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
    }

    private void stop() {
        if (player != null) {
            savePosition();
            releasePlayer();
        }
        setState(PlaybackState.Stopped);
    }

    private void savePosition() {
        // Only a prepared player has a position to read; live streams are skipped.
        if (prepared && cacheService != null && !currentItem.trackType.isLiveStream())
            cacheService.setCacheIndex(currentItem.uri, player.getCurrentPosition());
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the getters return -1.
        prepared = false;
    }

    public void seekTo(int position) {
        // Before preparation, the position goes into startPosition, which playTrack reads the next
        // time it opens a track.
        if (prepared)
            player.seekTo(position);
        else
            startPosition = position;
    }

    public void setResumePending(boolean pending) {
        resumePending = pending;
    }

    public int getPosition() {
        // -1 while no player is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    //*************************************************************************
    // State.
    //*************************************************************************

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // Playing or about to play.

    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isReady() {
        return prepared;
    }

    // The current track comes over the network.

    public boolean isStreaming() {
        // False when there is no player, even if a track is current.
        return player != null && !localPlayback;
    }

    // The current track comes from an asset or a file on the device.

    public boolean isLocalPlayback() {
        return player != null && localPlayback;
    }

    public AudioItem getCurrentItem() {
        // Never null: an empty item is returned when no track is current.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    private String describe(AudioItem item) {
        if (item == null)
            return "";
        // Falls back to the uri when the title is null or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    // Every state change is carried by the playlist and by the track's cache
    // status (which the lists show), broadcast, and shown by the notification
    // while playing.

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // Playing from a local source marks the track PLAYING, and from the network STREAMING.
        if (newState == PlaybackState.Playing)
            markItem(localPlayback ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
        else if (newState == PlaybackState.Paused)
            markItem(CacheItem.CacheState.PAUSED);
        else if (newState == PlaybackState.Stopped)
            markItem(CacheItem.CacheState.STOPPED);

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item is parcelled into the broadcast, so receivers get the empty item when no track
        // is current.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);

        // Foreground only while playing; any other state removes the notification through
        // stopForeground(true).
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
    }

    private void markItem(CacheItem.CacheState status) {
        if (cacheService != null && currentItem != null)
            cacheService.setItemStatus(currentItem.uri, status);
    }

    private Notification buildNotification() {
        Intent open = new Intent();
        // Opens the screen that owns the playlist, or else the app's launch screen.
        if (playlist != null && playlist.ownerClassName != null)
            open.setClassName(this, playlist.ownerClassName);
        else
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("fromNotification", true);
        // This extra uses the plain key TRACK_INDEX, not the prefixed EXTRA_TRACK_INDEX.
        open.putExtra("TRACK_INDEX", currentTrackIndex);
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent with the current
        // track index.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        send(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        // Called only while a player exists: after a pause, and when a seek completes.
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries the DEFAULT category, matching the receivers' filters, which add
        // that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
