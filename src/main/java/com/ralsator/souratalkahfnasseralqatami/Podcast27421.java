/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: an audio service that plays a Playlist, and a cache service that tracks
 * downloaded files and resume positions. onCreate either builds the playlist directly from
 * string-array resources or asks the playlist manager service to load or expand it. In the second
 * case the manager's broadcasts later install the list, sync it with the audio service and refresh
 * the adapter. onStart binds both services and registers four local receivers, and onStop undoes
 * all of it, so the service and receiver fields hold live values only between those two calls.
 * Taps, context-menu items and player buttons become intents sent to the audio or cache service.
 * CacheSyncTask reconciles each item's cache state with the files on disk and with the player in
 * the background.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity implements the click, item, context-menu and episode listener interfaces itself, so
 * refreshAdapter can pass this one object to EpisodeAdapter as all of its callbacks.
 */
public class Podcast27421 extends AndromoActivity
        implements View.OnClickListener,
        ItemCallbacks.OnItemClickListener,
        ItemCallbacks.OnContextMenuListener,
        EpisodeAdapter.OnEpisodeEventListener,
        EpisodeAdapter.OnEpisodeMenuListener {


    // Toolbar
    private int toolbarColor;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the key "material".
     */
    private static ReachabilityChecker reachability = new ReachabilityChecker();

    /*----- Receivers -----------------------------------------------------------------------------*/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_SET".equals( action) ) {
            } else if ( "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.ERROR".equals( action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the list from the
     * manager's static slot, apply repeat OFF and the current shuffle order, copy the player state
     * into it and redraw the rows. NOT_LOADED falls back to a fresh expand from resources. An
     * ERROR whose status is ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action)) {
                // Play the new playlist only if the service has none or already plays this one.
                boolean shouldPlay = true;
                // This check runs before playlist is replaced below, so it compares against the
                // list shown until now. With no service, shouldPlay is false. When the service
                // holds no list, it stays true. When the service plays a list that isSameAs
                // rejects, it is false, and the new list is not pushed into the service here.
                if ( null == audioService
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) ) {
                    shouldPlay = false;
                }

                // Assign new playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaybackOrder supplies the shuffle setting that the incoming list takes over,
                // in place of the one it was stored with.
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                // getLoadedPlaylist is the static handoff slot shared with the manager service;
                // savePlaylist, expandPlaylist and the episode screen also place lists there.
                Playlist loadedPlaylist = Podcast27421_PlaylistManager.getLoadedPlaylist();

                // A null result leaves the current list, the adapter and the menu untouched.
                if ( null != loadedPlaylist ) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF on every load, whatever mode the stored file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // Copy player state to loaded playlist.
                    syncWithServicePlaylist(playlist);

                    // Refresh the list with the redisplayed items.
                    refreshAdapter();

                    // Save new playlist.
                    savePlaylist();

                    // A loaded list is saved right away through savePlaylist, which places the
                    // same object in the manager's slot again and sends a SAVE request for
                    // Podcast27421_playlist.json.
                    if ( shouldPlay ) {
                        // Player type 2 is the streaming player, the same value that
                        // buildPlayIntent and onStart send.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so the goto_current_track visibility is checked
                    // again against the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
                // Loaded file is invalid or doesn't exist. Expand instead.
                expandPlaylist();
            } else if ( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {
                // Play the new playlist only if the service has none or already plays this one.
                boolean shouldPlay = true;
                if ( null == audioService
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) ) {
                    shouldPlay = false;
                }

                // Assign new playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                // The expanded list arrives through the same static slot. Unlike the LOADED branch
                // it is not saved here, because expandPlaylist already asked the manager to save
                // after expanding.
                Playlist expandedPlaylist = Podcast27421_PlaylistManager.getLoadedPlaylist();

                // When the manager produced no list, only the spinner is stopped below.
                if ( null != expandedPlaylist ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // Copy player state to expanded playlist.
                    syncWithServicePlaylist(playlist);

                    // Refresh the list with the redisplayed items.
                    refreshAdapter();

                    if ( shouldPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Ends the spinner that expandPlaylist started, whether or not a list came back.
                stopRefreshProgress();
            } else if ("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get error status
                String status = intent.getStringExtra( "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.STATUS" );
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant of the enum. A missing extra gives null, and the broadcast is then
                // ignored.
                PlaylistStatus playlistStatus = status == null ? null : PlaylistStatus.valueOf(status);
                if ( playlistStatus != null ) {
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reacts to the cache service. A status change or a freshly loaded cache file redraws every
     * row. Deleting an item that is on this list shows a toast. An error shows the service's own
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.STATUS_CHANGE".equals( action)) {
                // recyclerView is used without a null check; this receiver is registered only
                // between onStart and onStop, and onCreate has set the view by then.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    // Fully redraw.
                    adapter.notifyDataSetChanged();
                }
            }  else if ( "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DOWNLOADED".equals( action) ||
                    "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action)) {
                // The FROM_URI extra names the remote file the broadcast is about; an empty or
                // missing value is ignored.
                String fromUri = intent.getStringExtra( "com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ( "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DELETED".equals( action) ) {
                String fromUri = intent.getStringExtra( "com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI" );
                // indexOfUri returns -1 for a URI that is not on this list, so deletions of other
                // screens' files stay silent.
                if ( fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1 ) {
                    // This item is on the current list.
                    Toast.makeText(Podcast27421.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ( "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.LOADED".equals( action) ) {
                // Get which file (either temporary or permanent)
                String filename = intent.getStringExtra( "com.ralsator.souratalkahfnasseralqatami.extra.FILENAME" );
                // Only the two cache files that cacheConnection opens and merges start a sync
                // pass; a LOADED broadcast for any other file name is ignored.
                if ( filename != null &&
                        ( filename.equals( "audio_cache.dat" ) ||
                                filename.equals( "Podcast27421_cache.dat" )) ) {
                    // Start updating views with cache status.
                    startCacheSyncTask();

                    // The rows are redrawn at once with the newly loaded states, without waiting
                    // for the sync task to finish.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ( "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.CANCELLED".equals( action) ) {
            } else if ( "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ERROR".equals( action) ) {
                // A null or empty message shows no toast.
                String message = intent.getStringExtra( "com.ralsator.souratalkahfnasseralqatami.extra.ERROR_MESSAGE" );
                if ( message != null && message.length() > 0 ) {
                    Toast.makeText(Podcast27421.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the player controls from audio-service broadcasts, but only for the list this screen
     * shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist is false when the service is unbound or holds a list that
            // isSameAs rejects, so another screen's playback never moves this seek bar or redraws
            // these rows.
            if ( ! isPlayingThisPlaylist() ) {
                // Not playing anything, playing something else, or playing a different playlist.
                return;
            }

            // A state change can affect the icon of any row, so every row is rebound rather than
            // one position.
            if ( "com.ralsator.souratalkahfnasseralqatami.broadcast.STATE_CHANGED".equals( action) ) {
                intent.getStringExtra( "com.ralsator.souratalkahfnasseralqatami.extra.STATE");
                intent.getIntExtra( "com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 0 );
                // Update all item views to show proper status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    // Fully redraw.
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.ralsator.souratalkahfnasseralqatami.broadcast.POSITION_CHANGED".equals( action) ) {
                // seekBar is null after onStop, which makes position updates no-ops until the view
                // is set again.
                if ( seekBar != null ) {
                    // The SEEK_POSITION extra defaults to 0 when absent; the same value drives
                    // both the bar and the formatted time label.
                    int position = intent.getIntExtra( "com.ralsator.souratalkahfnasseralqatami.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.formatTime( position ) );
                }
            } else if ( "com.ralsator.souratalkahfnasseralqatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action) ) {
            } else if ( "com.ralsator.souratalkahfnasseralqatami.broadcast.TRACK_CHANGED".equals( action) ) {
            } else if ( "com.ralsator.souratalkahfnasseralqatami.broadcast.ERROR".equals( action) ) {
                // setTrackTitle also stores the message in statusText, which onSaveInstanceState
                // keeps and onCreate shows again after recreation.
                String errorMessage = intent.getStringExtra( "com.ralsator.souratalkahfnasseralqatami.extra.ERROR_MESSAGE" );
                if ( null != errorMessage ) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /*----- Static --------------------------------------------------------------------------------*/

    private static boolean downloadEnabled = true;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0, the platform hands back an
     * existing PendingIntent whose intent and request code match, and that one keeps its old
     * extras. Callers therefore pass a fresh request code, or a second track would start with the
     * first track's index.
     */
    static PendingIntent createServicePendingIntent( Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService( context, requestCode, buildPlayIntent( context, playlist, trackIndex, title ), 0 );
    }

    /**
     * Builds the PLAY intent for AudioService with everything the service needs to start without
     * this activity: the track index, player type 2, the playlist id, the manager's action prefix,
     * an optional title, and a PendingIntent that reloads the saved playlist file through the
     * manager.
     */
    private static Intent buildPlayIntent( Context context, Playlist playlist, int trackIndex, String title ) {
        Intent playIntent = new Intent( "com.ralsator.souratalkahfnasseralqatami.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra( "com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", trackIndex);
        // Streaming player.
        playIntent.putExtra( "com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 2 );

        // A null playlist is allowed; the PLAYLIST_ID extra is then simply left out.
        if ( playlist != null ) {
            playIntent.putExtra( "com.ralsator.souratalkahfnasseralqatami.extra.PLAYLIST_ID", playlist.id );
        }
        // Set playlist parser.
        playIntent.putExtra( "com.ralsator.souratalkahfnasseralqatami.extra.PLAYLIST_MANAGER_PREFIX", Podcast27421_PlaylistManager.getActionPrefix() );
        // A null or empty title sends no title extra rather than an empty one.
        if ( null != title && ! title.isEmpty() ) {
            // The title is put only when it is neither null nor empty.
            playIntent.putExtra( "com.ralsator.souratalkahfnasseralqatami.extra.TITLE", title );
        }

        Intent playlistIntent = Podcast27421_PlaylistManager.createLoadIntent( context, "Podcast27421_playlist.json" );
        // RequestCodeGenerator.next() gives this load PendingIntent its own code, so it does not
        // collapse into an earlier one built from an equal intent.
        PendingIntent playlistPi = PendingIntent.getService( context, RequestCodeGenerator.next(), playlistIntent, 0 );
        playIntent.putExtra( "com.ralsator.souratalkahfnasseralqatami.extra.PLAYLIST_LOAD_INTENT", playlistPi );

        return playIntent;
    }

    /*----- Members -------------------------------------------------------------------------------*/

    int accentColor = -1;
    /**
     * Set in onCreate. The receivers, service connections, context actions and playTrackAt call
     * getAdapter on it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Description

    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the live view,
     * onPrepareDialog reapplies it, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the track-info dialog (id 2). They are written either by showTrackInfo or
     * by the metadata callback in onPrepareDialog, and are saved and restored with the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Data fetcher
    AudioItem pendingInfoTrack;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    InfoFetchTask infoTask;
    /**
     * isNewBadHtml compares stream URLs against this value: a live stream whose URL equals it
     * skips the network fetch and shows only its title. It is persisted under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Playlist

    private Playlist playlist;
    /**
     * True when the track resources contain tracks that the manager must expand. It decides
     * between loading or expanding through the manager and building the list in place, and whether
     * onStop saves and onRestart refreshes.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played by whichever of onServiceConnected or refreshAdapter first finds
     * both a list and a service; either one resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which the support library calls when the
     * activity is being recreated for a configuration change, and set false again in the next
     * onPause.
     */
    private boolean configChanging;

    // Menu actions
    private MenuItem refreshMenuItem;

    // Handler
    private final Handler handler = new Handler();

    // Display
    private int displayRotation = -1;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so the null checks prevent double registration.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Other
    private int autoPlayTrack = -1;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * then starts it. The flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    // Cache
    private AudioCacheService cacheService;
    /**
     * bindService returns before onServiceConnected runs, so cacheBindRequested marks a bind in
     * flight and prevents a second bind in the next onStart. onStop clears both flags together.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private CacheSyncTask cacheSyncTask;

    // Player
    private PlayMode playerMode = PlayMode.STREAM;

    // UI
    private Toast toast = null;
    private int seekTargetA = -536870913;
    private int seekTargetB = -536870913;

    // Audio Service
    private AudioService audioService;
    /**
     * These flags guard the audio binding the same way: audioBindRequested covers the gap between
     * bindService and onServiceConnected.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * These flags gate the matching context-menu actions, and shareVisible also decides whether
     * onCreateOptionsMenu keeps the share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    // Pending permission request
    private int pendingPermissionRequest = -1;
    /**
     * These two fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * track are waiting, across the write-settings screen and the storage permission prompt. Every
     * outcome, granted or not, resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Both views are looked up lazily by setTrackTitle and setCurrentTimeText and dropped in
     * onStop or playTrackAt, so the next use finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private String statusText;

    private boolean currentTimeVisible = false;
    private ListDataSource listDataSource;

    /**
     * On connect, the activity either adopts the service's own copy when the service holds the
     * same non-empty list, or hands its list to the service when the service holds none. It then
     * starts a cache sync and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder from this process. Any other binder fails
            // the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The binder wraps a reference to the service in this process, so the activity calls
            // AudioService methods directly instead of sending intents.
            audioBound = true;
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list is treated like no list, so the service receives this
                // activity's list.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // When the service plays a list that isSameAs rejects, nothing is handed over
                    // and the activity keeps its own list.
                    if ( playlist.isSameAs(servicePlaylist) ) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // After the swap, the activity and the service share one Playlist object,
                        // so index and state changes made by either side are visible to the other.
                        audioService.playerType = 2;
                        audioService.setPlaylistActive( true );
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            // The adapter must show the adopted object too, or its rows would read
                            // the old list's index and state.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The list is installed in the service, but no playback starts unless an
                    // auto-play request is pending below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive( true );
                }
                // The sync pass now runs with a known player, so playing and paused states can be
                // assigned to the rows.
                startCacheSyncTask();
                // The AutoPlayTrack index from the launching intent wins over autoPlayPending.
                // Both are cleared so that a later reconnect does not play again.
                if ( autoPlayTrack >= 0 ) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The goto_current_track visibility depends on the service, so the menu is rebuilt
            // once it is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    /**
     * On connect, the activity opens audio_cache.dat, merges Podcast27421_cache.dat into it,
     * activates the playlist if the service plays it, makes the service the adapter's data source
     * and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Like the audio binder, the cache binder hands over a direct reference to the service
            // object.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            // The same two calls are repeated in onStart when the binding is still connected, so
            // both entry points open the same cache.
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast27421_cache.dat");
            // isSameAs is given the service's list, which can be null when nothing has been handed
            // over yet.
            if ( audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) ) {
                audioService.setPlaylistActive( true );
            }
            // The adapter reads cache states from the service to draw download and resume
            // indicators.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setDataSource(cacheService);
            }
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The data source is detached so the rows stop reading from a service that is gone.
            cacheConnected = false;
            listDataSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setDataSource(null);
            }
        }
    };

    // Toggles the current time label on each tick so it blinks.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time label is shown when currentTimeVisible is true and then the flag flips, so
            // consecutive ticks alternate between visible and invisible.
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( currentTimeVisible ? View.VISIBLE : View.INVISIBLE );
                currentTimeVisible = ! currentTimeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater reposts itself only while isPlaying is true, so the loop ends on its own
            // when playback pauses or stops and must be posted again to resume.
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when the player has no position. The bar is then
                    // given -1, which a ProgressBar clamps to its minimum, and the label shows
                    // 0:00.
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The 1000 ms delay gives one update per second.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(Podcast27421.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*----- Subclasses ----------------------------------------------------------------------------*/

    // Syncs the cache item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {}

        /**
         * Runs off the main thread and returns whether any item's cache entry was changed;
         * onPostExecute turns that into a single full redraw. With a player, each item goes
         * through three steps: confirm that pinned or downloaded files still exist, start queued
         * downloads or reset stale playing states, then take the current item's state from the
         * player.
         */
        @Override
        protected Boolean doInBackground(Void... ignored) {
            // Taken once, as onStop and onDestroy null the fields on the main thread meanwhile.
            final AudioCacheService cacheService = Podcast27421.this.cacheService;
            // Local copies keep one service reference for the whole pass, even if onStop clears
            // the fields on the main thread meanwhile.
            final AudioService audioService = Podcast27421.this.audioService;
            // Whether we changed anything, in order to update the adapter if true.
            boolean playlistChanged = false;
            boolean cacheItemChanged;

            // Without a cache service there is nothing to check, and false is returned.
            if ( playlist != null && cacheService != null ) {
                // When caching is not allowed, every pinned entry loses its pin and every
                // DOWNLOADED entry falls back to NONE, because the first operand of needToDownload
                // is then true.
                boolean cacheAllowed = NetworkPrefs.isCacheAllowed();
                boolean autoDownload = NetworkPrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the player holds another list, currentTrack is the empty item, so no
                    // row of this list is treated as current.
                    boolean playlistConnected = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = playlistConnected ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null ) {
                            continue;
                        }
                        String uri = item.uri;
                        // isCurrentItem selects the row whose state must follow the player in the
                        // last step.
                        boolean isCurrentItem = item.isSameAs(currentTrack);

                        cacheItemChanged = false;

                        // Items with no cache entry skip the file checks; they can still receive a
                        // player state below.
                        if (cacheService.containsItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // A pinned entry is unpinned when its file is gone or has no path. It
                            // is also unpinned whenever cacheAllowed is false, because the first
                            // operand alone makes needToDownload true.
                            if (cacheItem.pinned) {
                                // Make sure the pinned item is actually in the cache.
                                boolean needToDownload = !cacheAllowed || cacheService == null || cacheItem.path == null || cacheItem.path.length() == 0 || ! new File(cacheService.getItemPath(uri)).exists();
                                // Unpinning does not delete anything; it only reports the entry as
                                // changed.
                                if (needToDownload) {
                                    cacheService.setItemFlag(uri, false );
                                    cacheItemChanged = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean needToDownload = !cacheAllowed || cacheService == null || cacheItem.path == null || cacheItem.path.length() == 0 || ! new File(cacheService.getItemPath(uri)).exists();
                                if (needToDownload) {
                                    cacheItemChanged = true;
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    // Already downloaded. Pin it.
                                    cacheService.setItemFlag(uri, true );
                                    cacheItemChanged = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start here only when auto-download is on, and only
                            // for streamable items that are not live streams.
                            if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                // Start the queued download.
                                if (item.isStreamable() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadItem(item.uri, false);
                                }
                            } else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)  &&
                                    (! playlistConnected || ! isCurrentItem )) {
                                // A PLAYING or STREAMING mark on any row other than the player's
                                // current item is left over from earlier playback and becomes
                                // STOPPED.
                                cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheItemChanged = true;
                            }
                        }

                        // This step runs last, so its result overrides the states set above for
                        // the current item: STREAMING or PLAYING while playing, PAUSED while
                        // paused. Otherwise the state is left as it was.
                        if ( playlistConnected && isCurrentItem ) {
                            // Check what is the actual playing state.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheItemChanged = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheItemChanged = true;
                            }
                        }

                        // One changed item is enough to make the whole pass report a change.
                        if ( cacheItemChanged ) {
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without an audio service only the cached files are checked.

                    int count = playlist.size();
                    // Without an audio service only the file checks run, so QUEUED entries are not
                    // started and PLAYING states are not reset until the service connects.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        String uri = item.uri;

                        boolean cachedItemChanged = false;

                        // The checks match the first branch, with the same rules for pinning and
                        // falling back to NONE.
                        if (cacheService.containsItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if ( cacheItem.pinned ) {
                                // Make sure the pinned item is actually in the cache.
                                boolean needToDownload = !cacheAllowed || cacheService == null || cacheItem.path == null || cacheItem.path.length() == 0 || ! new File(cacheService.getItemPath(uri)).exists();
                                if ( needToDownload ) {
                                    cacheService.setItemFlag(uri, false );
                                    cachedItemChanged = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean needToDownload = !cacheAllowed || cacheService == null || cacheItem.path == null || cacheItem.path.length() == 0 || ! new File(cacheService.getItemPath(uri)).exists();
                                if ( needToDownload ) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    cachedItemChanged = true;
                                } else {
                                    cacheService.setItemFlag(uri, true );
                                    cachedItemChanged = true;
                                }
                            }

                        }

                        if ( cachedItemChanged ) {
                            playlistChanged = true;
                        }
                    }
                }
            } else if ( playlist != null ) {
                AudioCacheService service = cacheService;
            }

            // The result reaches onPostExecute, which runs on the main thread.
            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean playlistChanged) {
            // A cancelled task's result is dropped, so nothing redraws after onStop.
            if (!isCancelled()) {
                if ( playlistChanged && recyclerView != null ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*----- Methods -------------------------------------------------------------------------------*/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
        // -1 means no swatch was found; the last valid colour is then kept.
        if ( swatchRgb != -1 ) {
            toolbarColor = swatchRgb;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable according to the shared checker.
        return reachability.isReachable( this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*----- Activity ------------------------------------------------------------------------------*/

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Request code 50 marks the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not used; the permission is checked
        // again instead. If it is granted and a request is waiting, the flow goes on to the
        // storage-permission step. Otherwise both pending values are cleared.
        if ( requestCode == 50 ) {
            // Determine if user selected write settings permission.
            if ( canWriteSettings()) {
                // We can write settings.
                if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 ) {
                    saveToStorageWithPermission( pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Sets up the list view, restores saved state and reads the AutoPlayTrack extra, then
        // obtains the playlist. When the resources have expandable tracks it goes through the
        // manager; otherwise it is built synchronously here. If the manager is already busy, for
        // example after recreation during a load, nothing new is requested and the receiver
        // installs the result later.
        super.onCreate(savedInstanceState);

        // Register with the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle(R.string.Podcast27421_activity_title);

        // Get RecyclerView.

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // The list's size does not depend on its contents, which lets RecyclerView skip some
        // layout work.
        recyclerView.setHasFixedSize(true);

        // Set LayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an accent colour that has not been read yet.
        if ( accentColor == -1 ) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restore state if necessary.
        boolean trackInfoActive = false;

        // Without saved state, all these fields keep their defaults: no dialog, no spinner and no
        // refresh action.
        if ( savedInstanceState != null ) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running at save time also counts as active track info, which
            // selects maxAge 0 below.
            if ( pendingInfoTrack != null ) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // The scroll defaults to 0 when onSaveInstanceState did not store one, which happens
            // when the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A stored error or status message is shown again in the track title.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            // These three flags steer the refresh action and its spinner once the menu is created.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // Check for any parameters.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false );
        }

        // Auto-play of track 0 starts switched off; only the explicit index above can trigger
        // playback from the intent.
        autoPlayPending = false;

        // Read playlist or create new one from resources ids.
        if ( ! Podcast27421_PlaylistManager.isLoadingOrExpanding(this)) {
            // Manager is not loading or expanding so we can load the playlist or expand it.
            playlistExpandable = Playlist.hasExpandableTracks( this, R.array.Podcast27421_track_types, R.array.Podcast27421_track_files );
            // Expandable lists are never built here; they arrive by broadcast, so the rows stay
            // empty until the manager answers.
            if (playlistExpandable) {
                // Get saved playlist or expand it.
                needRefresh = true;
                // The saved list may be at most one day old (DAY_IN_MILLIS = 86,400,000 ms)
                // before it is rebuilt. With 0, used while track info is active, no age limit is
                // applied, so the dialog keeps the list it belongs to.
                long maxAge = ! showingTrackInfo && ! trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously on the main thread from the four
                // string arrays. The id, source and owner class are the same values that
                // expandPlaylist sets, so both paths describe the list the same way.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this);
                builder.id = "Podcast27421/podcast_playlist_2";

                // loadTracks returns the builder to use from here on, which is why the result is
                // assigned back.
                builder = builder.loadTracks(this, R.array.Podcast27421_track_files, R.array.Podcast27421_track_titles,
                        R.array.Podcast27421_track_descriptions, R.array.Podcast27421_track_types );

                // Repeat always starts OFF, and shuffle comes from getPlaybackOrder.
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.ralsator.souratalkahfnasseralqatami.Podcast27421_Episode";
                // Create playlist.
                playlist = builder.build();

                // The services are not bound yet at this point, so any auto-play waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // With no saved state the flags are recomputed from the resources; after recreation
            // the restored values stay in force.
            if ( savedInstanceState == null ) {
                needRefresh = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast27421_track_types, R.array.Podcast27421_track_files );
            }

            // Playlist is being loaded or refreshed.
            // Let the receiver set the loaded playlist when ready.
            if ( Podcast27421_PlaylistManager.isExpanding(this)) {
                // The menu is not inflated yet, so startRefreshProgress only sets progressPending,
                // and onCreateOptionsMenu starts the spinner.
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC);

        // The ad is loaded into the contentAdLayout container; onDelayedAdLoad repeats the call.
        ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current display rotation.
        Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 2 is the track-info dialog and 3 the progress dialog shown while metadata is
        // fetched. The platform creates each managed dialog once, reuses it, and calls
        // onPrepareDialog before every showDialog, so its content is filled there.
        Dialog dialog = null;

        switch ( id ) {
            case 2: // Track info
            {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, which decides whether
                                // onPrepareDialog fills the view and whether onSaveInstanceState
                                // stores the scroll.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            case 3: // Getting track info
            {
                // The progress dialog is indeterminate, because the metadata tasks report no
                // progress.
                ProgressDialog progressDialog = new ProgressDialog(this );

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                        // Cancelling when no task is running leaves the dialog registered.
                        if ( infoTask != null ) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // The menu is rebuilt on each supportInvalidateOptionsMenu, so both optional actions are
        // kept or removed again every time.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show or remove the share action.
        if ( shareVisible ) {
            // With shareVisible set, the share action is forced onto the toolbar with a share
            // icon.
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. Its reference lets
        // startRefreshProgress and stopRefreshProgress expand or collapse its action view, and a
        // spinner requested before inflation starts here.
        if ( needRefresh ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressPending ) {
                startRefreshProgress();
            }
        } else {
            // No refresh needed, remove the refresh action.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the already-filled menu.
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // May not receive task results.
        if ( infoTask != null ) {
            // Cancelling with true interrupts the fetch, and clearing pendingInfoTrack keeps no
            // item waiting for a dialog.
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingInfoTrack = null;

        // Only the reference is dropped; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item left unconsumed goes to the base class. An intent set here is started only when
        // the item was consumed.
        boolean consumed = false;
        Intent intent = null;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                // Go to current track.
                boolean wasSameList = playlist != null && audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
                // The episode screen opens only when the service plays this same list and the list
                // has a current index; otherwise a toast reports that there is no current track.
                int index = playlist != null ? playlist.getCurrentIndex() : -1;
                if ( playlist != null && audioService != null && wasSameList && index != -1 ) {
                    intent = new Intent(this, Podcast27421_Episode.class);
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    intent.putExtra( "TRACK_INDEX", index);
                    // The list object travels through the manager's static slot, because the
                    // intent carries only the index.
                    Podcast27421_PlaylistManager.setLoadedPlaylist(playlist);
                    consumed = true;
                } else {
                    Toast.makeText(Podcast27421.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    consumed = true;
                }
                break;
            case R.id.refresh:
                // Reload playlist from resources.
                saveListScroll();
                // The scroll is saved first, because refreshAdapter restores it once the expanded
                // list arrives.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.preferences:
                // Show preferences activity.
                intent = new Intent(this, PodcastPreferences.class);
                consumed = true;
                break;
            case R.id.share:
                // Share the current playlist status.
                String message = "";
                // The message is built from the first available source: the service's now-playing
                // text plus the current item's URI, else this list's current item through
                // buildNowPlayingText, else a generic text with the base URL path. Example:
                // now-playing "Ep 3" and URI "e3.mp3" give the listening_to text for "Ep 3", a
                // space, then "e3.mp3".
                if ( audioService != null && audioService.hasCurrentTrack() ) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if ( title != null && title.length() > 0 && ! title.equals( getString( R.string.no_track))) {
                        message = getString( R.string.listening_to, title );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null) {
                        if ( message.length() > 0 ) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    // buildNowPlayingText already wraps its result in listening_to, so it is not
                    // wrapped a second time here.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Only a message that is still empty falls back to the generic text.
                if ( message.length() == 0 ) {
                    message = getString( R.string.listening_to, AppUtils.getFullBaseUrlPath(this, accentColor));
                }
                // ACTION_SEND with text/plain lets the platform offer any app that accepts shared
                // text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message );
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                order = Playlist.PlaybackOrder.SHUFFLE;
                consumed = false;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service, using the action name the service
                // itself reports; without a bound service nothing is sent, but the item still
                // counts as consumed.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        // Items that are not consumed go to the base class; an intent is started only for consumed
        // items.
        if ( ! consumed ) {
            consumed = super.onOptionsItemSelected(item);
        } else if ( intent != null ) {
            startActivity( intent );
        }

        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list scroll is stored on every pause, so refreshAdapter can restore it later.
        saveListScroll();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
            case 2: // Track info
            {
                // The dialog is filled only while showingTrackInfo is set. Each optional field
                // hides its heading, divider and text when it is empty, so a track with only a
                // title shows just the title section.
                if ( ! showingTrackInfo || trackInfoView == null ) {
                    break;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( tv != null ) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    tv.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream info and description follow the same pattern: show
                // all three views with the value, or hide all three.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText( trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText( trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText( trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText( trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText( trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Set the scrolling position for this dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll position is restored only when a description is shown, since
                        // the scroll view is found inside that branch.
                        if ( scrollView != null ) {
                            // Scrolling is posted because the text has just been set and the
                            // ScrollView has not been laid out again yet; scrolling now would be
                            // clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3: // Getting track info
            {
                // See if we need to start getting track information.
                final AudioItem pendingItem = pendingInfoTrack;

                // Each time the progress dialog is prepared, a fetch starts for pendingInfoTrack.
                // Live streams query stream metadata unless their URL equals lastBadHtml. Assets
                // are read through an AssetFileDescriptor, and any other URI through
                // UrlMetadataTask.
                if ( pendingItem != null ) {

                    if ( pendingItem.trackType.isLiveStream() ) {
                        // A live stream whose URL equals lastBadHtml skips the fetch and goes
                        // straight to the title-only view.
                        if ( isNewBadHtml( pendingItem.uri) ) {
                            pendingInfoTrack = pendingItem;

                            ExtraFetchCallback callback = new ExtraFetchCallback() {
                                @Override
                                public void onFetchStart() {
                                }

                                @Override
                                public void onFetchCancelled() {
                                }

                                @Override
                                public void onFetchComplete( Object results ) {
                                    // A null result is replaced by StreamInfo.none(), which
                                    // showTrackInfo recognises by identity.
                                    StreamInfo streamInfo = results != null ? (StreamInfo)results : StreamInfo.none();
                                    showTrackInfo(pendingItem, streamInfo);
                                }
                            };

                            // The task is kept in infoTask so that cancelling the dialog, or
                            // onDestroy, can stop it.
                            StreamMetadataTask streamTask = new StreamMetadataTask( callback );
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ pendingItem.uri });
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.none());
                        }
                    } else {
                        pendingInfoTrack = pendingItem;

                        ExtraFetchCallback callback = new ExtraFetchCallback() {
                            @Override
                            public void onFetchStart() {
                            }

                            @Override
                            public void onFetchCancelled() {
                            }

                            @Override
                            public void onFetchComplete( Object results ) {
                                // The metadata callback fills the dialog fields directly instead
                                // of going through showTrackInfo, because file tags supply artist,
                                // album and year.
                                AudioMetadata metadata = (AudioMetadata) results;
                                infoTask = null;
                                pendingInfoTrack = null;
                                // The progress dialog is removed before the info dialog is shown.
                                removeDialog(3);

                                // Without metadata, only the item's own title and description are
                                // shown.
                                if ( metadata == null ) {
                                    trackInfoTitle = pendingItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                } else {
                                    // An empty tag title falls back to the item's title.
                                    trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : pendingItem.title;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;
                                }

                                // The stream section is emptied so that onPrepareDialog hides it
                                // for file tracks.
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                // New info always starts scrolled to the top.
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                // showDialog(2) calls onPrepareDialog for id 2, which reads the
                                // fields set just above.
                                showDialog(2);
                            }
                        };

                        // Assets are read from inside the APK through a file descriptor; any other
                        // URI is handed to UrlMetadataTask.
                        if ( pendingItem.isAsset() ) {
                            AssetMetadataTask assetTask = new AssetMetadataTask( callback );
                            infoTask = assetTask;
                            try {
                                String url = pendingItem.uri;
                                String folder = playlist.folder;
                                // The path is built relative to the list's folder. Example: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                                // folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                // openFd throws an IOException for a missing asset, and also for
                                // one stored compressed in the APK.
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoTrack = null;
                                // On failure, the dialog falls back to the item's title and
                                // description.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Cannot get track details. Just show info we have.
                                            showTrackInfo(pendingItem, StreamInfo.none());
                                        }
                                    });
                                }
                            }
                            // The break leaves the switch, so the URL task below does not start
                            // for assets.
                            break;
                        }

                        // Network and file URIs are read by UrlMetadataTask with the same
                        // callback.
                        UrlMetadataTask urlTask = new UrlMetadataTask( callback );
                        infoTask = urlTask;
                        urlTask.execute(new String[]{ pendingItem.uri });
                    }
                } else if (handler != null) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    } );
                }
            }
            break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Goto Current Track
        MenuItem item = menu.findItem( R.id.goto_current_track );
        // The item is visible only when the service plays this same list and the list has a
        // current index, which is the same test that onOptionsItemSelected applies.
        if (item != null) {
            boolean visible = false;
            // Without a list or a service the item stays hidden.
            if ( playlist != null && audioService != null ) {
                boolean connected = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if ( connected && index != -1 ) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes 1 to 3 match the sound types passed to saveToStorageWithPermission. An
        // empty result array, which the platform delivers when the request is interrupted, counts
        // as a denial.
        switch ( requestCode ) {
            case 1: // Ringtone
                // Only a granted permission starts the sound change for the stored track; a denial
                // does nothing else.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Both pending values are cleared in every case, including request codes handed to the
        // base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand the playlist if it should be expanded.
        if ( playlistExpandable ) {
            // This code runs only for expandable lists, when the activity returns from the
            // background.
            ActivityLifecycleHelper.resetAdState();

            // The manager's last recorded status decides what happens. EXPANDED expands again from
            // resources, SAVED reloads the file while it is less than one day old, and any other
            // status leaves the list as it is.
            PlaylistStatus status = Podcast27421_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );    // One day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that recreation for a configuration change is under way; the flag is cleared in
        // onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // pendingInfoTrack is stored as a Parcelable so that onCreate can restart the fetch after
        // recreation.
        if ( pendingInfoTrack != null ) {
            outState.putParcelable("GettingTrackInfo", pendingInfoTrack );
        }

        // Stored even when null, so a restore reads back exactly what was saved.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows. Otherwise no scroll
        // is stored, and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null ) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog fields are stored as they are, including nulls and empty strings.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate rebuild the refresh action and resume its spinner.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status message is stored so that setTrackTitle can show it again after recreation.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a change made in
        // PodcastPreferences takes effect on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Audio Service.
        if ( ! audioBound && ! audioBindRequested ) {
            // The bind flag is set before bindService, so a second start before the connection
            // arrives does not bind twice.
            audioBindRequested = true;

            // The START action and player type reach the service's onBind, not onStartCommand,
            // because the service is only bound here.
            Intent intent = new Intent( "com.ralsator.souratalkahfnasseralqatami.audio.action.START", null, this, AudioService.class );
            // Streaming player.
            intent.putExtra( "com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 2 );
            // BIND_AUTO_CREATE creates the service if needed. A service that is only bound lives
            // until its last client unbinds, unless it starts itself.
            bindService(intent, audioConnection, BIND_AUTO_CREATE );
        }

        // Connect to the cache service.
        if ( ! cacheConnected && ! cacheBindRequested ) {
            // The request flag is set first for the same reason as with the audio binding.
            cacheBindRequested = true;

            // Start the cache service and bind to it.
            Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT asks the platform to raise its priority to the level of
            // this client.
            startService(intent);
            // Binding the same intent ties the service's connection callback to cacheConnection.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        } else if ( cacheConnected && cacheService != null ) {
            // When the cache is still connected, the same files are opened and merged as in
            // cacheConnection.
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile( "Podcast27421_cache.dat" );
        }

        // Register receivers.

        // Register the cache service receiver.
        if ( cacheReceiver == null ) {
            // The filter lists the seven cache actions that AudioCacheServiceReceiver handles.
            IntentFilter filter = new IntentFilter( "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // All receivers go through LocalBroadcastManager, so they receive only broadcasts sent
            // inside this app's process.
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null ) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register the Audio Service receiver.
        if ( audioServiceReceiver == null ) {

            // The filter lists the five audio-service actions; the receiver itself then drops any
            // broadcast not about this list.
            IntentFilter filter = new IntentFilter( "com.ralsator.souratalkahfnasseralqatami.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the SetRingtoneService receiver.
        if ( ringtoneReceiver == null ) {

            // The filter lists the two results of the ringtone service.
            IntentFilter filter = new IntentFilter( "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver.
        if ( playlistReceiver == null ) {
            // The filter lists the five playlist-manager results that PlaylistManagerReceiver
            // handles.
            IntentFilter filter = new IntentFilter( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding; an expand request
        // already asks the manager to save afterwards.
        if ( playlistExpandable && ! Podcast27421_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist when leaving the activity.
            savePlaylist();
        }

        // Stop the cache sync task.
        if ( cacheSyncTask != null ) {
            // The sync task is cancelled before the services are released, so it stops between
            // items and its result is dropped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if ( audioBound || audioBindRequested ) {
            // unbindService also cancels a bind that is still in flight, so onServiceConnected
            // does not arrive for it afterwards.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter's data source is detached before the cache service goes away.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setDataSource(null );
        }

        // The cache is saved while cacheService still holds the service, before it is nulled
        // below.
        AudioCacheService.saveCache(this, cacheService );

        // Unbind from the cache service.
        if ( cacheConnected || cacheBindRequested ) {
            // Unbinding does not stop the cache service, because onStart also started it.
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            // Nulling the field makes context actions fall back to sending intents to the service.
            cacheService = null;
        }

        // Unregister the cache service receiver.
        if ( cacheReceiver != null ) {
            // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Unregister the Audio Service receiver.
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the SetRingtone receiver.
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager receiver.
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Prevent updating dead references.
        trackTitleView = null;
        // Dropping the seek bar makes position broadcasts and the updater skip their UI work.
        seekBar = null;

        // Stops the spinner and clears progressPending, so a restart does not resume a stale
        // spinner.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*----- EpisodeAdapter.OnEpisodeEventListener ------------------------------------------------------*/

    @Override
    public void onEpisodeSelected(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( itemPosition < 0 ) {
            return;
        }

        // Display the episode activity.
        final Intent intent = new Intent(this, Podcast27421_Episode.class );
        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking a
        // second one.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra("TRACK_INDEX", itemPosition);
        // The list object is handed over through the manager's static slot, because the intent
        // carries only the index.
        Podcast27421_PlaylistManager.setLoadedPlaylist(playlist);
        // The episode screen opens only after showThen calls proceed, so an ad may appear first.
        AdManager.showThen( this, new AdThenCallback() {
            @Override
            public void proceed() {
                startActivity( intent );
            }
        } );
    }

    /*----- EpisodeAdapter.OnEpisodeMenuListener ----------------------------------------------------*/

    @Override
    public void populateContextMenu( ContextMenu menu, int itemPosition ) {
        // An invalid position or a missing list adds nothing, so no menu items appear.
        if ( playlist == null || ! playlist.isValidIndex(itemPosition) ) {
            return;
        }

        // The group id of each menu item encodes the action, and the item id carries the list
        // position. onContextItemSelected switches on the group and reads the position from
        // getItemId.
        final int shareItemId = 4;
        final int downloadAndStreamItemId = 11;
        final int downloadOnlyItemId = 12;
        final int cancelDownloadItemId = 13;
        final int streamItemId = 14;
        final int playItemId = 15;
        final int pauseItemId = 16;
        final int stopItemId = 17;
        final int rewindItemId = 18;
        final int deleteItemId = 19;

        // The header falls back to a generic title when the position yields no item.
        AudioItem item = playlist.getItem( itemPosition );

        // Set the menu title.
        if ( null != item ) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a cache service only the share action can be added.
        if ( cacheService != null ) {
            // Remote streamable items not yet cached get download, stream and cancel choices based
            // on their cache state. Local, cached or non-streamable items get play, pause, stop
            // and delete based on playback state. Both kinds can offer pause, stop and rewind.
            if ( item != null && item.isStreamable() && ! item.isLocal() && ! cacheService.isItemCached(item.uri) ) {
                // downloadEnabled controls whether the two download choices can appear.
                if ( downloadEnabled ) {
                    boolean canDownload = false;
                    if ( cacheService != null ) {
                        CacheItem.CacheState state = cacheService.getItemStatus(item.uri);
                        // Example: the states NONE or STOPPED allow downloading, while QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING do not. STREAMING still allows
                        // Download but not Download and Play, because of the check that follows.
                        canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if ( canDownload ) {
                        if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(downloadAndStreamItemId, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(downloadOnlyItemId, itemPosition, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while the item is DOWNLOADING.
                if ( cacheService != null && cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING ) {
                    menu.add(cancelDownloadItemId, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if ( cacheService != null ) {
                    CacheItem.CacheState state = cacheService.getItemStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                }
                if ( canStream ) {
                    menu.add(streamItemId, itemPosition, 0, R.string.audio_context_menu_stream);
                }
                // connected means the service plays this list and the row is the list's current
                // index.
                boolean connected = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                if ( connected && audioService.isPlaying() ) {
                    menu.add(pauseItemId, itemPosition, 0, R.string.audio_context_menu_pause);
                }
                if ( connected && (audioService.isPlaying() || audioService.isPaused()) ) {
                    menu.add(stopItemId, itemPosition, 0, R.string.audio_context_menu_stop);
                    // Rewind needs a position past 0, so a track just started or not yet started
                    // does not offer it.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(rewindItemId, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getCacheIndex(item.uri) > 0) {
                    // getCacheIndex holds a resume position per URI, which playTrackAt sends as
                    // SEEK_TO, so Rewind also appears for a track that would resume partway
                    // through.
                    menu.add(rewindItemId, itemPosition, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // This branch covers local, cached and non-streamable items.
                boolean connected = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);

                // The state comes from the list, into which syncWithServicePlaylist copies the
                // player's state.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is hidden only for the current row while it is Playing.
                if ( ! connected || playbackState != AudioService.PlaybackState.Playing ) {
                    menu.add(playItemId, itemPosition, 0, R.string.audio_context_menu_play);
                }

                // Pause, Stop and Rewind need the current row of the list the service is playing.
                if ( connected ) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(pauseItemId, itemPosition, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered in any state except Stopped.
                    if ( playbackState != AudioService.PlaybackState.Stopped ) {
                        menu.add(stopItemId, itemPosition, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(rewindItemId, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getCacheIndex(item.uri) > 0) {
                    menu.add(rewindItemId, itemPosition, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items held in the cache.
                if ( item != null && cacheService.isItemCached(item.uri)) {
                    menu.add( deleteItemId, itemPosition, 0, R.string.audio_context_menu_delete );
                }
            }
        }

        // Share is added after all other choices, so it comes last.
        if ( shareEnabled ) {
            menu.add(shareItemId, itemPosition, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        // The item id holds the list position that populateContextMenu stored.
        int itemPosition = menuItem.getItemId();
        // An id of -1 is handed to the base class.
        if ( itemPosition == -1 ) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id selects the action: 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 14
        // download or stream, and 15 to 19 control playback or delete.
        switch ( menuItem.getGroupId() ) {
            case 1: // Set as Ringtone
                if ( ringtoneEnabled ) {
                    // With write-settings allowed, the request goes straight to the
                    // storage-permission step. Otherwise the system settings screen is requested
                    // first, and onActivityResult resumes from there.
                    if ( canWriteSettings()) {
                        saveToStorageWithPermission(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                break;
            case 2: // Set as Notification Sound
                if ( notificationEnabled ) {
                    if ( canWriteSettings()) {
                        saveToStorageWithPermission(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                break;
            case 3: // Set as Alarm Sound
                if ( alarmEnabled ) {
                    if ( canWriteSettings()) {
                        saveToStorageWithPermission(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                break;
            case 4: // Share
                if ( shareEnabled ) {
                    Intent shareIntent = null;
                    // A missing list or item shows an error toast, and nothing is shared.
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if ( item != null ) {
                            String message = buildNowPlayingText(item);
                            // buildNowPlayingText wraps its result in listening_to, so the length
                            // check does not see an empty string.
                            if ( message.length() == 0 ) {
                                message = getString( R.string.listening_to, AppUtils.getFullBaseUrlPath(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message );
                        } else {
                            Toast.makeText(Podcast27421.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast27421.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Show Info.
                if ( playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);

                    if ( item != null ) {
                        // The progress dialog is shown for this item, and onPrepareDialog for id 3
                        // starts the fetch.
                        pendingInfoTrack = item;
                        showDialog( 3 );
                    }
                }
                break;
            case 11: // Download and Stream
                if ( playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if ( item != null && item.isStreamable() ) {
                        // Live streams cannot be downloaded, so the choice does nothing for them.
                        if ( ! item.trackType.isLiveStream() ) {
                            // Create the pending intent to start playback.
                            int nextRequestCode = RequestCodeGenerator.next();
                            // The title becomes the TITLE extra. The new request code keeps this
                            // PendingIntent distinct.
                            PendingIntent pi = createServicePendingIntent(Podcast27421.this, playlist, itemPosition, item.title, nextRequestCode );
                            // When no PendingIntent is returned, an error toast reports that the
                            // audio service cannot be started.
                            if ( pi != null ) {
                                // Download and Stream
                                if ( cacheService != null ) {
                                    // A connected cache service enqueues directly, holding the
                                    // play PendingIntent until the file is ready.
                                    cacheService.enqueueDownload( item.uri, false, true, pi);
                                } else {
                                    // Without a connection, the same request goes out as a
                                    // DOWNLOAD intent carrying the URI, the autoplay flag and the
                                    // PendingIntent; starting the service also creates it when
                                    // needed.
                                    Intent downloadIntent = new Intent( "com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", item.uri );
                                    downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY", true );
                                    downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY_INTENT", pi );
                                    startService(downloadIntent);
                                }

                                analyticsEventName();

                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast27421.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // Download Only
                if ( playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if ( item != null && item.isStreamable() ) {
                        if ( ! item.trackType.isLiveStream() ) {
                            // Download but play later.
                            if ( cacheService != null ) {
                                // Downloads without autoplay take the same two routes as above.
                                cacheService.downloadItem(item.uri, false);
                            } else {
                                Intent downloadIntent = new Intent( "com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", item.uri );
                                downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY", false );
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                break;
            case 13: // Cancel Download
                if ( playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if ( item != null ) {
                        // Cancel needs the bound service; without it the choice does nothing.
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14: // Stream
            case 15: // Play
                // Play the file via the audio service.
                playTrackAt(itemPosition);

                analyticsEventName();

                getActivityTitleForAnalytics();

                break;
            case 16: // Pause
                // Pause applies only to the current row of the list the service is playing.
                if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive( true );
                    startService(new Intent( audioService.getPauseAction(), null, Podcast27421.this, audioService.getClass() ));
                }
                break;
            case 17: // Stop
                if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive( true );
                    startService(new Intent( audioService.getStopAction(), null, Podcast27421.this, audioService.getClass() ));
                }
                break;
            case 18: // Rewind
                if ( audioService != null && playlist != null ) {
                    boolean rewound = false;
                    // For the current track the player seeks to 0 and the stored resume position
                    // is reset. For any other track only the resume position is reset, so its next
                    // playTrackAt sends SEEK_TO 0.
                    if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition) ) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive( true );
                        // seekTo is a direct call on the bound service, not an intent.
                        audioService.seekTo(0);
                        if ( cacheService != null ) {
                            cacheService.setCacheIndex(playlist.getTrackUri(itemPosition), 0);
                        }
                        rewound = true;
                    } else if ( cacheService != null ) {
                        // The reset needs the cache service; with neither route available, nothing
                        // is redrawn.
                        cacheService.setCacheIndex(playlist.getTrackUri(itemPosition), 0);
                        rewound = true;
                    }
                    // Only a successful rewind redraws the rows, so their resume indicators
                    // update.
                    if ( rewound ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if ( playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if ( item != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteItem(item.uri );
                        } else {
                            Intent intent = new Intent( "com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", item.uri );
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( menuItem );
        }

        return true;
    }

    /*----- View.OnClickListener ------------------------------------------------------------------*/

    @Override
    public void onClick( View view ) {
        // Handles the player buttons. Play, pause and stop always go to the service. Previous and
        // next move the service only while it plays this list, and otherwise only move this list's
        // index.
        if ( view != null ) {
            int viewId = view.getId();

                    // The view id selects the button.
                    if (R.id.play == viewId) {
                        if (audioService != null) {
                            // Before PLAY, the whole list is handed to the service, and the list's
                            // current index, or 0 without a list, becomes the track index.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast27421.this, audioService.getClass());
                            // Player type 2 travels both as a field set on the service and as an
                            // extra.
                            playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                            playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            analyticsEventName();

                            getActivityTitleForAnalytics();

                        }
                    } else if (R.id.pause == viewId) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getPauseAction(), null, Podcast27421.this, audioService.getClass()));
                        }
                    } else if (R.id.stop == viewId) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, Podcast27421.this, audioService.getClass()));
                        }
                    } else if (R.id.prev == viewId) {
                        // While the service plays this list, the service changes track. Otherwise
                        // only the list's current index moves and the rows are redrawn; playback
                        // does not start.
                        if (isPlayingThisPlaylist()) {
                            // Go to the previous track.
                            startService(new Intent(audioService.getPreviousAction(), null, Podcast27421.this, audioService.getClass()));
                        } else if ( playlist != null ) {
                            // A list that is not playing moves its index without any service call.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Refresh display.
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                        Toast.makeText(Podcast27421.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (R.id.next == viewId) {
                        // Next follows the same rule as previous.
                        if (isPlayingThisPlaylist()) {
                            // Go to the next track.
                            startService(new Intent(audioService.getNextAction(), null, Podcast27421.this, audioService.getClass()));
                        } else if (playlist != null) {
                            // MANUAL tells the list that the user caused the advance.
                            playlist.next( Playlist.AdvanceMode.MANUAL );
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Refresh display.
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                        Toast.makeText(Podcast27421.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (R.id.indicator_shuffle == viewId) {
                        Playlist.PlaybackOrder order;
                        if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                            order = Playlist.PlaybackOrder.SHUFFLE;
                            getString(R.string.audio_shuffle_is_on);
                        } else {
                            order = Playlist.PlaybackOrder.SEQUENTIAL;
                            getString(R.string.audio_shuffle_is_off);
                        }
                    } else if (R.id.indicator_repeat == viewId) {
                        // The current mode is taken from this list first, then from the service,
                        // and is OFF when neither exists.
                        Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode
                                : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;

                        // The modes cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and a
                        // toast names the new mode.
                        switch (currentRepeatMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
        }
    }

    /*----- Playlist ------------------------------------------------------------------------------*/

    private void loadPlaylist( long maxAgeMilliSecs ) {
        // Asks the manager service to read the saved playlist file. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED makes the receiver
        // expand instead.
        Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.LOAD", null, this, Podcast27421_PlaylistManager.class );

        // The file name must match the ones used by savePlaylist, expandPlaylist and
        // buildPlayIntent, so all of them share one file.
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", "Podcast27421_playlist.json" );
        // onCreate passes one day or 0, and onRestart passes one day.
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        // Call the load service.
        startService(intent);
    }

    /**
     * Copies the player state of the service's playlist to the given playlist and sets it in the service.
     */
    private void syncWithServicePlaylist( Playlist newPlaylist ) {
        // Aligns the service with a newly installed list. A service playing a list that neither
        // matchesExactly nor isSameAs accepts is left alone. When the service has no list, the new
        // list is installed without copying any state. Otherwise the current index may be moved
        // first, and the playback state is copied.
        if ( audioService != null && newPlaylist != null ) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if ( audioPlaylist != null ) {
                Playlist.syncState();

                // An exact match keeps the index the list already has, and only the state is
                // copied.
                if ( ! audioPlaylist.matchesExactly(playlist) ) {
                    // An unrelated list returns early, so the service keeps playing it untouched.
                    if ( ! audioPlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // Keep the currently playing item selected.
                    int index = audioPlaylist.getCurrentIndex();
                    // The service list's own index is used only when the item at that index is the
                    // one the service reports as current; otherwise the current item is searched
                    // for in the new list. Example: service index 4, but the current item sits at
                    // index 2 of the new list, gives index 2.
                    if ( index == -1 || ! AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            // The item is searched first by indexOf, then by URI, so a rebuilt
                            // item object with the same file is still found.
                            index = newPlaylist.indexOf(item);
                            if ( index == -1 ) {
                                // See if there is a file with same name.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1, so an item that cannot be found leaves the new
                    // list's index unchanged.
                    if ( newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy current player state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Fills the dialog fields for a live stream, or for an item without metadata.
     */
    private void showTrackInfo( final AudioItem item, final StreamInfo info ) {
        // The fetch state is cleared at once, and the dialog work is posted to the main-thread
        // handler so it runs after the current callback returns.
        infoTask = null;
        pendingInfoTrack = null;

        // The handler is final and created with the activity, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty result is compared by identity, as returned by StreamInfo.none().
                    // Only the item title is shown then.
                    if ( info == null || info == StreamInfo.none() ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform's line separator splits the title and the stream lines.
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Radio" with song "Track B" gives "Radio", two line
                        // breaks, then "Track B"; an empty song title leaves just "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                item.title;

                        // A non-zero status means the stream reports itself online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines are built: status, current and unique listeners, peak,
                        // maximum, and bitrate.
                        trackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // checks it.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri );
                }
            });
        }
    }

    /**
     * Decides whether a live stream's metadata is fetched again.
     */
    private boolean isNewBadHtml( String url ) {
        // Returns true for any non-null URL that differs from lastBadHtml, and false for null.
        return url != null && ! url.equals( lastBadHtml );
    }

    /**
     * Stores the text before looking up the view, so it survives even when the view cannot be
     * found.
     */
    private void setTrackTitle( String title ) {
        // statusText is what onSaveInstanceState stores.
        statusText = title;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title);
        }
    }

    /**
     * The view is looked up on first use and reused after that.
     */
    private void setCurrentTimeText( String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Starts one cache sync pass.
     */
    private void startCacheSyncTask() {
        // Each call creates and executes a new task and overwrites the field, so onStop cancels
        // the most recent task. execute runs AsyncTasks one after another on a single background
        // thread from API 11 on.
        cacheSyncTask = new CacheSyncTask();
        // Start updating views with cache status.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Applies the mode to the service and to this list, saves it, and shows message in one reused
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(newMode);
        }
        if ( playlist != null ){
            playlist.repeatMode = newMode;
        }

        // The mode's enum name is stored under REPEAT_MODE in the SoundBoardActivity preferences
        // file.
        SharedPreferences prefs = getSharedPreferences( "com.ralsator.souratalkahfnasseralqatami.SoundBoardActivity", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", newMode.name() );
                // commit writes synchronously on the main thread and reports success, which is not
                // checked here.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            if ( message != null && message.length() > 0 ) {
                // One toast is reused, so rapid taps replace its text instead of queueing several
                // toasts.
                if ( toast == null ) {
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                }
                if ( toast != null ) {
                    toast.setText( message );
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener handles both buttons, and callers switch on which button was pressed.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First permission step: records the request, explains why, and on OK opens the system
     * write-settings screen for this package.
     */
    private void requestWriteSettingsPermission( int requestCode, int itemPosition ) {
        // Request permission to write settings.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemPosition;

        showPermissionDialog( getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle, and the
                                // package URI selects this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralsator.souratalkahfnasseralqatami"));
                                // Request code 50 is the one onActivityResult looks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second permission step: needs WRITE_EXTERNAL_STORAGE. With the permission granted, the sound
     * is set at once. Without it, a rationale dialog or the system prompt asks, and requestCode
     * doubles as the permission request code so onRequestPermissionsResult can map 1, 2 and 3 back
     * to the sound type.
     */
    private void saveToStorageWithPermission( int requestCode, int trackIndex ) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Get write external storage permission.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) {

            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // The rationale dialog appears when the platform reports that the user already
                // declined once.
                showPermissionDialog( getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which holds the
                                        // same value as requestCode.
                                        ActivityCompat.requestPermissions(Podcast27421.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // onRequestPermissionsResult performs the operation if permission is granted.
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // After a synchronous success, nothing is left pending.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * @param type RingtoneManager.TYPE_RINGTONE RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setAsRingtoneOrSound(int itemPosition, int type) {
        // Make sure external storage is available.
        if ( ! isExternalStorageMounted() ) {
            // Checks happen in order: external storage mounted, list present, valid index, not a
            // live stream, and a phone radio for ringtones. Each failure shows a toast naming the
            // sound type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( playlist != null ) {
            // An invalid index gives null, which leads to the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex( itemPosition ) ? playlist.getItem(itemPosition) : null;
            if ( item != null ) {
                // Live streams have no file to copy, so they cannot become a sound.
                if ( item.trackType.isLiveStream() ) {
                    Toast.makeText(Podcast27421.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName( type )), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need telephony; notification and alarm sounds do not.
                if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(Podcast27421.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the folder and the type, and reports back through
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);

                // The item is sent as an extra, so AudioItem must be Parcelable or Serializable.
                intent.putExtra("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra( "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.AUDIO_FOLDER", playlist.folder );

                intent.putExtra("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws. The callers in this class pass only the three constants.
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Start playing the audio track on the specified index in the current
     * playlist.
     *
     * @param trackIndex The index within the playlist of the track to play.
     */
    private void playTrackAt(int trackIndex) {
        // The list's current index is set before the item is read from the adapter, so the list is
        // updated even when nothing can play.
        if ( playlist != null ){
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the list, so only a row the adapter holds
        // can start playback.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        // Without a service, only the index change above takes effect.
        if (item != null && audioService != null ) {
            // Track selected.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive( true );

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast27421.this, audioService.getClass());
            intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", trackIndex);

            if ( cacheService != null ) {
                // A resume position from the cache is sent as SEEK_TO when it is 0 or more.
                // Example: after a rewind the index is 0, so SEEK_TO 0 is sent and playback starts
                // from the beginning.
                int seekTo = cacheService.getCacheIndex(item.uri);
                if ( seekTo >= 0 ) {
                    intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.SEEK_TO", seekTo);
                }
            }

            // startService keeps playback running after this activity unbinds in onStop.
            startService(intent);

            // Dropping the view reference makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // Bind service.
            if (!audioBound && !audioBindRequested) {
                // When no binding is active or pending, the play intent itself is used to bind.
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True only when the service is bound and holds a list that isSameAs this one; every audio
     * broadcast and the previous and next buttons depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
        if ( order == null ) {
            if ( playlist != null ) {
                order = playlist.shuffleMode;
            } else if ( audioService != null ) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /*----- Other implementation methods ----------------------------------------------------------*/

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, hence the version check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                // If SDK version is M or higher, check for permissions.
                Settings.System.canWrite(this) :
                // Below M the manifest permission is enough.
                true;
    }

    /**
     * Decides whether a ringtone can be set.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * @return Whether External Storage is currently mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted, writable state counts; read-only media does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, date) uri" wrapped in listening_to, leaving out empty parts.
     * Examples: title "Ep 1", artist "A" and a date give "Ep 1 (A, date) uri"; album "B" alone
     * gives "Ep 1 (B) uri". With no title the uri is used alone, and with neither the wrapper
     * receives an empty string.
     */
    private String buildNowPlayingText( AudioItem item ) {
        String message = "";

        // A null item gives listening_to with an empty string.
        if ( item != null ) {
            String title = item.title;
            // Details are added only when there is a title to attach them to.
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String dateText = item.date;

                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean dateValid = dateText != null && dateText.length() > 0;
                // The parentheses are added only when at least one detail is present.
                if ( artistValid || albumValid || dateValid ) {
                    String details = title + " (";
                    // With an artist, album and date follow after commas; without one, album or
                    // date starts the list.
                    if ( artistValid ) {
                        details += artist;
                        if ( albumValid ) {
                            details += ", " + album;
                        }
                        if ( dateValid ) {
                            // The date text is parsed and then formatted as an abbreviated,
                            // locale-dependent date.
                            Date date = DateParser.parse( dateText );
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if ( ! albumValid ) {
                        // A date without artist or album stands alone inside the parentheses.
                        if ( dateValid ) {
                            Date date = DateParser.parse( dateText );
                            details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details += album;
                        if ( dateValid ) {
                            Date date = DateParser.parse( dateText );
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    // The closing parenthesis completes the details started above.
                    title = details + ")";
                }

                // Append the item URL.
                message = ( title.length() > 0 ? title + " " : title ) + item.uri;
            } else if ( item.uri != null && item.uri.length() > 0 ) {
                message = item.uri;
            }
        }

        // Every path ends in listening_to, so callers receive the wrapped text.
        return getString( R.string.listening_to, message );
    }

    /**
     * Saves the current list through the manager service.
     */
    private void savePlaylist() {
        // SAVE uses the same file name as load and expand.
        Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.SAVE", null, this, Podcast27421_PlaylistManager.class );
        intent.putExtra( "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", "Podcast27421_playlist.json" );

        // Setting the current playlist is enough for the manager to save it.
        Podcast27421_PlaylistManager.setLoadedPlaylist(playlist);
        // The manager answers with PLAYLIST_SAVED, and the receiver takes no action on it.
        startService(intent);
    }

    /**
     * Rebuilds the list from the four resource arrays inside the manager service. A builder
     * without tracks, carrying this screen's id, order and owner, is placed in the static slot as
     * the template. The resource ids travel as extras, and SAVE_AFTER_EXPANDING makes the manager
     * write the file when it is done.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so it does not refer to this activity.
        Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.Podcast27421.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27421_PlaylistManager.class );

        // The builder values match those that onCreate uses for non-expandable lists.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this);
        builder.id = "Podcast27421/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.ralsator.souratalkahfnasseralqatami.Podcast27421_Episode";
        // Store playlist in the manager since it can't be passed to the service.
        Podcast27421_PlaylistManager.setLoadedPlaylist(builder.build());

        // Only resource ids are sent; the manager reads the arrays itself.
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27421_track_files );
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27421_track_titles );
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27421_track_descriptions );
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27421_track_types );
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", "Podcast27421_playlist.json" );
        // With this flag set, the receiver does not save again after the expand.
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap the list and the data source. The scroll is restored afterwards, and a pending
     * auto-play runs once a service is known.
     */
    private void refreshAdapter() {
        if ( recyclerView == null ){
            return;
        }

        // Passing cacheService, which may still be null, lets the adapter draw states as soon as
        // the service is available.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);

                if ( cacheService != null ){
                    adapter.setDataSource( cacheService );
                }
            }
        }

        // Restoring the scroll after the list is set keeps the stored row in view.
        restoreListScroll();

        // Start a pending auto play.
        if ( playlist != null && audioService != null) {
            // The explicit index wins over playing from track 0.
            if ( autoPlayTrack >= 0 ) {
                boolean connected = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts when the service is active, or paused on a different list. A
                // service paused on this same list stays paused, but the pending request is
                // dropped either way.
                if ( audioService.isActive() || ( audioService.isPaused() && ! connected )) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if ( autoPlayPending ) {
                boolean connected = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isActive() || ( audioService.isPaused() && ! connected )) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * Reads the row stored by saveListScroll from this activity's own preferences; the default is
     * 0.
     */
    private void restoreListScroll() {
        // Restore list position.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( null != prefs ) {
            // scrollToPosition only brings the row into view, so it may appear at the bottom
            // rather than the top.
            int lastVisibleIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( lastVisibleIndex );
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index.
     */
    private void saveListScroll() {
        // Save list position.
        if ( layoutManager != null ) {
            // Only fully visible rows count, so a half-visible top row is skipped.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0.
            index = index == RecyclerView.NO_POSITION ? 0 : index;

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( null != prefs ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( null != editor ) {
                    editor.putInt( "listIndex", index );

                    // Also save current playlist state.
                    if ( playlist != null ) {
                        // The state is stored by its enum name, with the current index beside it.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the refresh spinner, or defers it until the menu exists.
     */
    private void startRefreshProgress() {
        // Example: onCreate calls this before the menu is inflated, so refreshMenuItem is null and
        // progressPending becomes true. onCreateOptionsMenu then finds the item and calls this
        // again, which expands it and sets progressPending back to false.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
        }
        // Start it later if the menu item doesn't exist yet.
        progressPending = refreshMenuItem == null;
    }

    /**
     * Also clears progressPending, so a spinner requested before the menu existed does not start
     * later.
     */
    private void stopRefreshProgress() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressPending = false;
    }
}
