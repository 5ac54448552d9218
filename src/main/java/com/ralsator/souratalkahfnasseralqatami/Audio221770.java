/*
 * Shows a track list built from resource arrays in a RecyclerView, with play, pause, stop,
 * previous, next, shuffle and repeat controls, and drives playback by sending intents to a bound
 * AudioService. onStart binds the playback service and registers three local broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters them, so service updates reach the screen
 * only between those two calls. When tracks need expanding, Audio221770_PlaylistManager loads,
 * expands and saves the playlist, and its broadcasts replace the shared playlist field and hand it
 * to the service. Context menu entries set tracks as ringtone, notification or alarm sounds after
 * WRITE_SETTINGS and storage permission steps, share text, fetch track metadata into a dialog, or
 * manage cached downloads.
 */
package com.ralsator.souratalkahfnasseralqatami;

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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsator.souratalkahfnasseralqatami.Playlist.PlaybackOrder;
import com.ralsator.souratalkahfnasseralqatami.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//*****************************************************************************
//
// Activity that shows the audio playlist together with the playback
// controls.
//
//*****************************************************************************

public class Audio221770 extends AndromoActivity
    implements
        View.OnClickListener,
        ItemCallbacks.OnItemClickListener,
        ItemCallbacks.OnContextMenuListener,
        EpisodeAdapter.OnEpisodeEventListener,
        EpisodeAdapter.OnEpisodeMenuListener {
    // Set once when the class loads; not read anywhere else.

    private static boolean firstRun = true;

    // Used to find out whether the parent activity is reachable.

    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    // The last toolbar swatch color.

    private int toolbarColor;

    // The color used for the playback controls.

    private int accentColor = -536870913;

    // The color used for the shuffle and repeat indicators.

    private int tintColor = -536870913;

    // The text currently shown as the track title.

    private String statusText;

    // Media player related.

    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every control
     * path tests it for null first, because clicks and menu picks can arrive before the bind has
     * completed.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, each cache action falls back to starting
     * AudioCacheService with an explicit intent that carries the same URI, instead of calling the
     * service directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheStatusListener cacheStatusListener;
    /**
     * serviceConnected becomes true only in onServiceConnected. serviceBindRequested marks a
     * bindService call already made, so onStart does not bind a second time, and onStop unbinds
     * even when the connection callback has not arrived yet.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * These five flags start true and gate both the context and options menu entries and their
     * handlers. The ringtone entry additionally requires telephony, checked when the menu is built
     * and again in setAsRingtone.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Looked up lazily by setCurrentTime. The blink timer and stopBlinking only act once it has
     * been found, so blinking cannot start before the first time update.
     */
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick. The view is set from the value before the flip, so successive
     * ticks alternate invisible and visible.
     */
    private boolean blinkVisible = false;
    /**
     * Re-fetched by updatePlaybackUi and cleared in onStop. progressUpdater and the
     * POSITION_CHANGED handler skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and in playTrack so setTrackTitle looks it up again. updatePlaybackUi
     * treats a null value as a sign that the title must be rewritten from the service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when null, and onStop unregisters and nulls it, which keeps registration balanced over
     * repeated start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio221770.CacheSyncTask cacheSyncTask;

    // Local broadcast manager used to receive broadcasts from the services.

    private LocalBroadcastManager broadcastManager;

    // The refresh action item, used as a progress indicator while the
    // playlist is being expanded.  It can be null, such as while the menu is
    // being re-built.

    private MenuItem refreshItem;

    // Set when the refresh animation should run but the refresh item was not
    // yet available.

    private boolean refreshAnimating;

    // Whether the refresh action is shown in the menu.

    private boolean needRefreshAction;

    // Information for when we're showing a dialog displaying information about
    // a specific track.

    private View trackInfoView;
    /**
     * Track info dialog state. All of these are written in onSaveInstanceState and read back in
     * onCreate so dialog 2 can be refilled after a rotation; showingTrackInfo is cleared by the
     * dialog's OK and cancel handlers and set by showTrackInfoDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog case 3, and cleared when the result arrives, the fetch is cancelled, an
     * asset cannot be opened, or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled by the progress dialog's cancel handler and in
     * onDestroy.
     */
    InfoFetchTask pendingTask;
    /**
     * Saved and restored with the instance state. hasDifferentHtml compares a live stream URI
     * against it to decide whether onPrepareDialog starts a StreamMetadataTask or shows the dialog
     * with no stream info.
     */
    volatile String lastHtml;

    // Whether the playlist is loaded and expanded through the playlist
    // manager.

    private boolean playlistExpandable;

    // Autoplay requests that wait for the playlist or the playback service.

    private boolean autoPlayPending;
    /**
     * Index to play once both the playlist and the service exist, taken from the AutoPlayTrack
     * extra; -1 means none. autoPlayPending instead asks for track 0. Whichever of
     * onServiceConnected or refreshPlaylistView runs with both available consumes the request.
     */
    private int autoPlayTrack = -1;

    // Set when the activity is being destroyed due to a configuration change.

    private boolean retainingInstance;

    // The RecyclerView used for the playlist.

    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row under the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;

    // The resource ID of the application name.

    int appNameRes = -1;

    // The pending ringtone-related permission request and its item.

    private int pendingPermissionRequest = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index it applies to;
     * -1 means nothing pending. Both survive the trip to the WRITE_SETTINGS screen and the runtime
     * permission prompt, and are reset after every outcome.
     */
    private int pendingItemIndex = -1;

    // Handler used to post dialog updates.

    private final Handler handler = new Handler();
    private int displayRotation = -1;

    //*************************************************************************
    // Connection to the audio playback service.
    //*************************************************************************

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference is read. The UI refresh comes
            // first so the controls reflect whatever the service is already doing before any
            // playlist is handed over.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            updatePlaybackUi();
            // If the service is paused on our playlist, restart the blinking time display that
            // marks a pause.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Reconcile playlists. When the service already holds a non-empty playlist that
            // isSameAs ours, we adopt the service's object so both sides share one current index
            // and shuffle order; when it holds none or an empty one, it is given ours. A different
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of the same playlist.

                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Zero the service's start position and clear its resume flag, the same
                        // pair this class resets before handing a playlist to the service for a
                        // play request.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        ItemCallbacks adapter = (ItemCallbacks) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // Serve an autoplay request that arrived before the service did. A specific index
                // wins over the generic request for track 0, and both flags are consumed so
                // refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after the playlist swap from the saved preferences, with the
            // playlist or service modes as fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its value until onDestroy.
            serviceConnected = false;
        }
    };

    //*************************************************************************
    // Connection to the audio cache service.
    //*************************************************************************

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its weak reference can be null, in which case the
            // setFilename calls below throw.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Opens the shared cache file first and then passes this activity's own cache file to
            // mergeAndDeleteFile.
            cacheServiceBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio221770_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the listener on disconnect keeps a stale callback from surviving into a
            // later connection.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    // Blinks the current time while playback is paused.

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles visibility of the current time. BlinkTimer decides the tick rate,
            // and stopBlinking forces VISIBLE afterwards so the text is never left hidden.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the UI thread through seekBar.postDelayed and reposts itself only while the
            // service reports playing, so the loop ends by itself on pause or stop. A position of
            // -1 means unknown; the bar still receives it, and the time text shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio221770.this.progressUpdater, 1000L);
                }
            }
        }
    };

    //*************************************************************************
    // OnClickListener implementation.
    //*************************************************************************

    @Override
    public void onClick(View view) {
        // Check arguments.

        if (view == null)
            return;

        // Handle event by view ID.

        int id = view.getId();

        // Play button.

        if (id == R.id.play) {
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, so a play after stepping with previous or next
            // starts on the row the user moved to.
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
            return;
        }

        // Pause button.

        if (id == R.id.pause) {
            // Ask the audio service to handle it.

            if (audioService == null)
                return;

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }

        // Stop button.

        if (id == R.id.stop) {
            // Ask the audio service to handle it.

            if (audioService == null)
                return;

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }

        // Previous button.

        if (id == R.id.prev) {
            // While the service plays this playlist, the service moves between tracks. Otherwise
            // only our local current index moves and the list is redrawn to show the new
            // selection, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Next button.

        if (id == R.id.next) {
            // Same split as the previous button; the local step passes AdvanceMode.MANUAL to
            // Playlist.next.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Shuffle mode indicator.

        if (id == R.id.indicator_shuffle) {
            // A click toggles the two orders. Any mode other than SEQUENTIAL turns shuffle off,
            // and the chosen mode is saved and announced with a toast.
            PlaybackOrder shuffleMode = getShuffleMode();
            if (shuffleMode == PlaybackOrder.SEQUENTIAL)
                setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        // Repeat mode indicator.

        if (id == R.id.indicator_repeat) {
            // Each click advances the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, saving the new mode and showing its toast.
            RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

            return;
        }
    }

    //*************************************************************************
    // Analytics names.
    //*************************************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        // Localized activity title reported to analytics.
        return getString(R.string.Audio221770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //*************************************************************************
    // OnItemClickListener implementation
    //*************************************************************************

    @Override
    public void onItemClick(int index) {
        // Check arguments.

        if (index < 0)
            return;

        // Play the indicated playlist item.

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //*************************************************************************
    // OnContextMenuListener implementation
    //*************************************************************************

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Make sure we have a playlist, and that the index is in a valid range.

        if (playlist != null && playlist.isValidIndex(index)) {
            // Get the currently selected item.  If we get it, set its title as the
            // menu header.

            AudioItem item = playlist.getItem(index);
            // The header uses the track title. Menu item IDs carry the playlist index and group
            // IDs name the action, which onContextItemSelected decodes; track info is offered only
            // when the item was found at that index.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add a context menu item to get track information.

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtones are only offered when telephony is available.

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    //*************************************************************************
    // Overridable methods from the base class.
    //*************************************************************************

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is checked with the shared static checker and the material
        // key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //*************************************************************************
    // Methods overridden from the base Activity class.
    //*************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If we just returned from the WRITE_SETTINGS window, we should
        // proceed with requesting WRITE_EXTERNAL_STORAGE if we got WRITE_SETTINGS.

        if (requestCode == 50) {
            // Request code 50 comes back from the WRITE_SETTINGS screen opened by
            // requestWriteSettingsPermission. The result code is not used; canWrite is checked
            // again instead. If allowed and a request is pending, the storage step continues with
            // the saved code and index; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    requestStorageAndSetSound(pendingPermissionRequest, pendingItemIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        // Process the request.

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group ID selects the action and the item ID holds the playlist index. An item ID of
        // -1 carries no track index, so it goes to the base class.
        int groupId = item.getGroupId();
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // onPrepareDialog for dialog 3 starts the metadata fetch for pendingItem,
                        // so the field must be set before showDialog is called.
                        showDialog(3); // dialog ID for metadata retrieval
                    }
                }
                break;

            // If we're being asked to set a ringtone, do so.  We have to
            // request WRITE_SETTINGS permission first.

            case 1:
                // Each sound type re-checks its flag, then goes straight to the storage step when
                // WRITE_SETTINGS is already allowed, or first sends the user to the system
                // settings screen. The group ID doubles as the permission request code, which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(1, id);
                    else // show Android 6 screen to allow user to grant WRITE_SETTINGS permission
                        requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(2, id);
                    else // show Android 6 screen to allow user to grant WRITE_SETTINGS permission
                        requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(3, id);
                    else // show Android 6 screen to allow user to grant WRITE_SETTINGS permission
                        requestWriteSettingsPermission(3, id);
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // Share text comes from describeTrack. An empty description falls back to the
                    // listening_to message built with the app name; a missing item or playlist
                    // shows a toast and shares nothing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Start an activity that shares the item via text.

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Download and play: build a PendingIntent that starts AudioService
                        // playing this index with the playlist ID, the manager prefix, the title
                        // when present, and a nested PendingIntent that reloads the saved playlist
                        // file. Live streams and items that are not downloadable are ignored. Each
                        // PendingIntent takes a fresh request code, so it is not merged with an
                        // earlier one that has the same action.
                        int playRequestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYLIST_MANAGER_PREFIX", Audio221770_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TITLE", title);

                        Intent loadIntent = Audio221770_PlaylistManager.createLoadIntent(this, "Audio221770_playlist.json");
                        playIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download with the play intent
                            // directly; otherwise the same request goes out as an explicit
                            // DOWNLOAD intent with AUTOPLAY set and the play intent attached.
                            if (cacheService != null)
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            else {
                                Intent cacheIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Start download: the same filters as download-and-play, with autoplay off and no play
            // intent.
            case 12: // start download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.downloadItem(audioItem.uri, false);
                            else {
                                Intent cacheIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling a download works only through a bound cache service; there is no intent
            // fallback here.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both groups start playback of the row through playTrack.
            case 14: // play online or offline
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current index, so a menu opened on a row that is not playing does nothing.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (currentTrack && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (currentTrack && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;

            // Reset position: rewind the service when this row is the track it is on, and zero the
            // stored cache index for the track URI when a cache service is bound. The list is
            // redrawn only when something changed; with the service on another playlist and no
            // cache service bound, nothing happens.
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // If this is the track the service is on, rewind the service
                    // as well.

                    boolean editingCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (editingCurrentTrack && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setCacheIndex(playlist.getTrackUri(id), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheIndex(playlist.getTrackUri(id), 0);
                        changed = true;
                    }

                    // Tell the adapter to update the playlist data.

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Cache deletion goes to the bound service directly, or as an explicit DELETE intent
            // carrying the track URI.
            case 19: // cache deletion
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups are passed on to the base class.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //*************************************************************************
    // Other methods.
    //*************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a broadcast manager we can use.

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Prepare our toolbar.

        setToolbarTitle(R.string.Audio221770_activity_title);

        // Inflate the playback controls and hook up their buttons.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from the stub here; if inflation yields no view, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated ID of View.NO_ID keeps the layout's own root ID, which
            // onToolbarSwatchReady relies on when it looks up R.id.music_controls as a
            // LinearLayout.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons are kept in fields because updatePlayPauseButtons swaps their visibility
        // often; the null checks skip the lookup when they were already found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton previousTrackButton = (ImageButton) findViewById(R.id.prev);
        if (previousTrackButton != null)
            previousTrackButton.setOnClickListener(this);

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null)
            nextTrackButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Set up the playlist view.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so data changes do not force a layout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Remember the application name resource.

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameResId(this);

        // Restore our state.

        boolean trackInfoPending;
        // Restore the dialog and refresh state written by onSaveInstanceState. trackInfoPending
        // ends up true if the info dialog was open or a metadata fetch was under way, shown by
        // pendingItem surviving as a Parcelable.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back at once; updatePlaybackUi later replaces it with the
            // no-track text if the service is not playing this playlist.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        // Pick up what we're supposed to autoplay from our extras.

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra gives an index to start once the playlist and service are
            // ready; a missing extra gives -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading or expanding, decide from the resource arrays.
        // With expandable tracks the manager is asked to load a saved copy, and the answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the playlist is built directly from
        // the arrays and shown immediately.
        if (!Audio221770_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio221770_track_types, R.array.Audio221770_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; accept any age if track info is
                // being shown or fetched.

                long maxAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Uses the same fixed ID, source, modes and owner class name as the default
                // playlist that expandPlaylist builds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio221770/playlist_0";
                Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio221770_track_files, R.array.Audio221770_track_titles, R.array.Audio221770_track_descriptions, R.array.Audio221770_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start the flags are recomputed from the arrays,
            // while after a rotation they already came from the bundle. If it is expanding, the
            // refresh indicator starts; without a menu yet, startRefreshAnimation records the
            // request for onCreateOptionsMenu.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio221770_track_types, R.array.Audio221770_track_files);

            if (Audio221770_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the volume controls to work with the music stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad layout.
        ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        //  Ensure colors are reflected properly.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info from a custom layout kept in trackInfoView so onPrepareDialog
        // can fill it; dialog 3 is an indeterminate spinner shown while metadata is fetched.
        // Managed dialogs are created once and prepared again on every showDialog.
        switch (id) {
            // Track info dialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress (for metadata retrieval).
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch task and removes the dialog so
                        // the next showDialog(3) builds a fresh one; with no task running, the
                        // cancel only dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the inflater so we can inflate the menu.

        MenuInflater inflater = getMenuInflater();

        // The share action is forced into the toolbar with a share icon when enabled, and removed
        // otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Keep the refresh item and start its animation if one is pending.

        if (needRefreshAction) {
            // Keep the refresh item so the animation helpers can expand or collapse its action
            // view, and start an animation requested before the menu existed.
            boolean startProgress = refreshAnimating;
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the base class, telling it not to add any optional menu items.

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the base class's delayed ad load.
        ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel any running track info task.

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Clear the pending item and the service reference before the base class finishes
        // destruction.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat choices need a playlist and pass no message, so no toast appears. The
            // shuffle choices below run even without a playlist and leave handled false, so the
            // base class also receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;

            // Refresh remembers the list position and then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                // Remember the list position and expand the playlist again.

                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Share what is playing, or the current playlist item.

            case R.id.share:
                // Prefer what the service is playing: its now-playing text unless empty or the
                // no-track text, then the URI for remote items. Without a current service track,
                // use describeTrack of the playlist's current item, and last of all the app name.
                // E.g. now-playing text A with remote URI u gives the listening_to text for A, a
                // space, then u.
                String shareText = "";
                String description;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, description);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
        }

        // Let the base class handle anything we did not handle.

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Call on the base class.

        super.onPause();

        // Note the current listing index so that it can be restored later.

        saveListPosition();

        // Cleared here so that only a retain during the current teardown marks a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleText;

        switch (id) {
            case 2:
                // The info dialog is filled only while showingTrackInfo is set, which
                // showTrackInfoDialog does right before showDialog(2).
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // Set the title text.

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows the no-title text.
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Set the artist text.

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty, and
                // hides all three with GONE otherwise so empty rows take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Set the album text.

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Album row follows the same show-or-hide pattern.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Set the year text.

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Year row follows the same pattern.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Set the Shoutcast status text.

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream status row follows the same pattern; it is empty for tracks that are not
                // live streams.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Set the description text.

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description
                        // height is known. trackInfoScrollY is 0 for a fresh result and the saved
                        // offset after a rotation.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;

            case 3:
                // Start the task that retrieves metadata for the pending track.

                final AudioItem trackItem = pendingItem;
                // Three fetch paths: a live stream whose URI differs from lastHtml gets a
                // StreamMetadataTask for stream statistics; a live stream equal to lastHtml shows
                // the dialog at once with no stream info; other tracks read tags with an asset or
                // URL metadata task. Every callback ends in showTrackInfoDialog, which clears the
                // pending state.
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        if (hasDifferentHtml(trackItem.uri)) {
                            pendingItem = trackItem;

                            final ExtraFetchCallback callback = new ExtraFetchCallback() {
                                @Override
                                public void onFetchComplete(Object result) {
                                    showTrackInfoDialog(trackItem, (StreamInfo) result, null);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else
                            showTrackInfoDialog(trackItem, StreamInfo.none(), null);
                    } else {
                        pendingItem = trackItem;

                        final ExtraFetchCallback callback = new ExtraFetchCallback() {
                            @Override public void onFetchComplete(Object result) {
                                showTrackInfoDialog(trackItem, StreamInfo.none(), (AudioMetadata) result);
                            }
                        };

                        // Assets are opened by name, prefixed with the playlist folder when one is
                        // set; e.g. folder a and uri b.mp3 open a/b.mp3. On an IOException the
                        // pending state is cleared and the spinner removal is posted to the
                        // handler, so it runs after this prepare call returns.
                        if (trackItem.isAsset()) {
                            final AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;

                            try {
                                String assetName = trackItem.uri;

                                String folderName = playlist.folder;
                                if (folderName != null && !"".equals(folderName))
                                    assetName = folderName + "/" + assetName;

                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        } else {
                            final UrlMetadataTask task = new UrlMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate shuffle and repeat mode entries indicating the
        // current modes.

        PlaybackOrder shuffleMode = getShuffleMode();
        // Tick the submenu entries that match the current modes, which come from saved preferences
        // first.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeOptions = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeOptions != null) {
                int modeMenuItemID;
                if (shuffleMode == PlaybackOrder.SEQUENTIAL)
                    modeMenuItemID = R.id.shuffle_mode_off;
                else
                    modeMenuItemID = R.id.shuffle_mode_on;

                MenuItem modeChoice = shuffleModeOptions.findItem(modeMenuItemID);
                if (modeChoice != null)
                    modeChoice.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeOptions = repeatModeMenuItem.getSubMenu();
            if (repeatModeOptions != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemID;
                switch (repeatMode) {
                    case OFF:
                        menuItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        // Any other repeat value ticks the off entry.
                        menuItemID = R.id.repeat_mode_off;
                        break;
                }

                MenuItem chosen = repeatModeOptions.findItem(menuItemID);
                if (chosen != null)
                    chosen.setChecked(true);
            }
        }

        // Call the superclass, which might add other menu items.

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If the WRITE_EXTERNAL_STORAGE permission was granted, continue
        // setting the requested sound.

        switch (requestCode) {
            // Codes 1 to 3 are the ones passed by requestStorageAndSetSound. A grant continues
            // with pendingItemIndex; a denial or empty result does nothing; other codes go to the
            // base class.
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            // Any other requests, treat normally.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Whatever the result of the permission request, reset the pending
        // ringtone-related request.

        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand the playlist again if it was expanded last time, or load it
        // if it was saved.

        if (playlistExpandable) {
            // Only manager-backed playlists are refreshed. An EXPANDED status triggers a new
            // expansion, SAVED reloads the file when under a day old, and any other status keeps
            // the current playlist; the ad state is reset first.
            ActivityLifecycleHelper.resetAdState();
            PlaylistStatus status = Audio221770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keep track of the fact that we're being destroyed due to an activity
        // restart.

        retainingInstance = true;

        // Returns the base class's retained object unchanged; only the flag above is added.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a fetch is in flight; onCreate treats its presence as a
        // pending info request.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is visible; otherwise
        // nothing is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let the next instance restore the refresh action and restart its indicator
        // once the menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if we are not bound yet.

        if (!serviceConnected && !serviceBindRequested) {
            // The request flag is set before binding so another onStart does not bind again while
            // this one is pending; the bind intent carries the START action and player type 0.
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to get playback information from the service.

        if (audioServiceReceiver == null) {
            // Five service broadcasts are received, and AudioServiceReceiver further drops every
            // one of them unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfnasseralqatami.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register a receiver to get SetRingtoneService information.

        if (setRingtoneReceiver == null) {
            // Ringtone results arrive as RINGTONE_SET or ERROR.
            IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register a receiver to get Playlist manager information on
        // playlist-related activities.

        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the user interface with any new information.

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if the manager has not saved it yet.

        if (playlistExpandable && !Audio221770_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel pending cache sync tasks.

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop listening for audio service updates.

        if (serviceConnected || serviceBindRequested) {
            // Unbind when connected or merely requested, then reset both flags so the next onStart
            // binds afresh.
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for SetRingtoneService updates.

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening to playlist-related broadcasts.

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached view references.

        titleView = null;
        seekBar = null;

        // Stop the corresponding refresh progress indicator.

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background alone, but the text color is still
        // applied; applyToolbarColors reads a -1 text color from the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which contains the controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    //*************************************************************************
    // Broadcast receivers.
    //*************************************************************************

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action string.

            String action = intent.getAction();

            if (!"com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists delivered by the manager to the activity and the service, and drives the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action string.

            String action = intent.getAction();

            // If we just loaded a playlist, process it.

            if ("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Note whether the service is playing our playlist, so that it
                // can be given the new copy.

                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Apply our shuffle and repeat modes to the new playlist.

                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder shuffleMode = getShuffleMode();
                // isPlayingCurrentPlaylist was taken before this swap, because afterwards isSameAs
                // would compare the service with the new copy; a service holding no playlist
                // counts as playing ours.
                Playlist newPlaylist = Audio221770_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded copy's modes are replaced by the activity's current ones, read
                    // from preferences first.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconnect the current audio service track with the new playlist.

                    updateAudioServiceTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The copy is saved straight back with the modes just applied; savePlaylist
                    // also publishes it as the manager's current playlist.
                    savePlaylist();

                    // Repeat the hand-off when the service was on this playlist or held none, and
                    // zero its start position.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // If the service is paused on the new playlist, restart the blinking time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                return;
            }

            // The playlist could not be loaded; expand it.

            if ("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so expand from the resource arrays; this also starts the
                // refresh indicator.
                expandPlaylist();
                return;
            }

            // A playlist has been expanded.  Refresh our local copy and the user
            // interface.

            if ("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder shuffleMode = getShuffleMode();
                // Same steps as for a loaded playlist but without saving, since the manager saves
                // after expanding; the indicator is stopped whether or not a playlist came back.
                Playlist newPlaylist = Audio221770_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconnect the current audio service track with the new playlist.

                    updateAudioServiceTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Remove the refresh indicator.

                stopRefreshAnimation();
                return;
            }

            // Handle errors.

            if (!"com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name. Only ERROR_EXPANDING needs action
                // here, stopping the spinner; PlaylistStatus.valueOf throws for a name that is not
                // one of its constants.
                String status = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action string.

            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing our playlist.

            if (!isPlayingPlaylist())
                return;

            // Handle state changes.

            if ("com.ralsator.souratalkahfnasseralqatami.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState name; valueOf throws IllegalArgumentException for
                // an unknown name and NullPointerException when the extra is missing.
                String state = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.STATE");
                intent.getIntExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing a new track: title from the service, the pause button shown early,
                    // blinking off and progress reset.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped looks the seek bar up again when the field is null. The title is
                        // cleared unless it already reads the no-track text.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing runs the full refresh, which also restarts the one-second progress
                    // updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Update our adapter.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // Handle position change messages.

            if ("com.ralsator.souratalkahfnasseralqatami.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates come from the service; e.g. a value of 30000 moves the bar to
                // 30000 on a scale whose maximum updatePlaybackUi set from getDuration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ralsator.souratalkahfnasseralqatami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                return;
            }

            // If the now playing text has changed, update the status string.

            if ("com.ralsator.souratalkahfnasseralqatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track text. Non-empty text is blanked while
                // the service is stopped and the title shows something other than the no-track
                // text, matching the Stopped handler that clears the title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                    nowPlayingText = getString(R.string.no_track);

                setTrackTitle(nowPlayingText);
                return;
            }

            // Show an error message as the title.

            if (!"com.ralsator.souratalkahfnasseralqatami.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralsator.souratalkahfnasseralqatami.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String error = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    //*************************************************************************
    // Task that brings the cache states of the playlist tracks up to date.
    //*************************************************************************

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist, services and file paths doInBackground reads from a worker
         * thread.
         */
        Audio221770 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Walks every playlist track, reconciling cache entries with files on disk and with
            // what the service is playing, and returns whether any entry changed so onPostExecute
            // redraws the list once.
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once for the whole run.
                boolean networkConnected = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, the current item is
                    // AudioItem.empty(), and isCurrentTrack is computed against that.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop also stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo == null)
                            continue;

                        String trackURL = trackInfo.uri;
                        boolean isCurrentTrack = trackInfo.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(trackURL)) {
                            CacheItem cacheInfo = activity.cacheService.getCacheItem(trackURL);
                            // A pinned entry loses its flag unless the network is up and its file
                            // exists.
                            if (cacheInfo.pinned) {
                                // The cached file has gone missing.

                                if (!(networkConnected && activity.isCacheFilePresent(cacheInfo.path))) {
                                    activity.cacheService.setItemFlag(trackURL, false);
                                    updated = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkConnected && activity.isCacheFilePresent(cacheInfo.path))
                                    activity.cacheService.setItemFlag(trackURL, true);
                                else
                                    activity.cacheService.setItemStatus(trackURL, CacheItem.CacheState.NONE);

                                updated = true;
                            }

                            // Start queued downloads, and mark tracks that are no
                            // longer playing as stopped.

                            CacheItem.CacheState state = cacheInfo.state;
                            // Queued entries start downloading when downloads are allowed and the
                            // track is downloadable and not a live stream. PLAYING or STREAMING
                            // entries that are not the service's current track are set to STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (trackInfo.isDownloadable() && !trackInfo.trackType.isLiveStream())
                                    activity.cacheService.downloadItem(trackInfo.uri, false);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setItemStatus(trackURL, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Mirror the service's playback state for the current track.

                        if (isCurrentPlaylist && isCurrentTrack) {
                            // For the track the service is on, record STREAMING or PLAYING while
                            // it plays and PAUSED while paused; when stopped the track is skipped
                            // and keeps its earlier status.
                            CacheItem.CacheState currentState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    currentState = CacheItem.CacheState.STREAMING;
                                else
                                    currentState = CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                currentState = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setItemStatus(trackURL, currentState);
                            updated = true;
                        }
                    }
                } else {
                    // Without a playback service only the pinned and DOWNLOADED checks run, with
                    // the same outcomes as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo == null)
                            continue;

                        String trackURL = trackInfo.uri;
                        if (activity.cacheService.containsItem(trackURL)) {
                            CacheItem cacheInfo = activity.cacheService.getCacheItem(trackURL);
                            if (cacheInfo.pinned) {
                                if (networkConnected && activity.isCacheFilePresent(cacheInfo.path))
                                    continue;
                                activity.cacheService.setItemFlag(trackURL, false);
                            } else {
                                if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (networkConnected && activity.isCacheFilePresent(cacheInfo.path))
                                    activity.cacheService.setItemFlag(trackURL, true);
                                else
                                    activity.cacheService.setItemStatus(trackURL, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed; the list is redrawn only when the task was not
            // cancelled and something changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                // Tell the adapter to update the playlist data.

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //*************************************************************************
    // Permission helpers.
    //*************************************************************************

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android 6 (API 23); earlier versions have no such
        // check and are treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // returns false, as on a Wi-Fi-only tablet.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //*************************************************************************
    // Makes sure the app has WRITE_EXTERNAL_STORAGE permission before setting
    // a track as a sound.
    //*************************************************************************

    private void requestStorageAndSetSound(final int requestCode, final int itemIndex) {
        // Set up the pending set-sound variables.

        pendingPermissionRequest = requestCode;
        // The pending fields are set first because the rationale dialog and the runtime prompt are
        // asynchronous, and onRequestPermissionsResult reads pendingItemIndex when the answer
        // arrives.
        pendingItemIndex = itemIndex;

        // Proceed only if we're granted access to write to external storage.

        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(Audio221770.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Explain the request first if Android wants us to.

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio221770.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio221770.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else
                ActivityCompat.requestPermissions(Audio221770.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // Already granted: act at once, mapping 1, 2 and 3 to the ringtone, notification and
            // alarm types, then clear the pending state. Any other code does nothing.
            switch (requestCode) {
                case 1: // ringtone
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    //*************************************************************************
    // Asks the user to grant the WRITE_SETTINGS permission.
    //*************************************************************************

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Set up the pending set-sound variables.

        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        // Ask the user for permission to set settings.

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system's modify-system-settings screen for this package
                        // with request code 50, which onActivityResult handles; Cancel or
                        // dismissing clears the pending request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralsator.souratalkahfnasseralqatami"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean isPlayingPlaylist() {
        // True when the service exists and holds a playlist that isSameAs ours. The play/pause
        // buttons, seeking and every service broadcast are filtered through this check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCacheFilePresent(String fileName) {
        // A cache file counts as present only with a bound cache service and a non-empty path that
        // exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    private void updateAudioServiceTrack(Playlist targetList) {
        // Moves the service to a freshly loaded or expanded playlist without losing its place. If
        // the service's playlist differs in detail from ours but isSameAs the new one, the new
        // list's index is set to the service's track, found by its own index when that still
        // matches the service's current item, else by item and then by URI. E.g. track 3 now at
        // index 5 moves the new list to 5.
        if (audioService != null && targetList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();

                // If the service has a different but similar playlist, move the
                // new playlist to the track the service is on.

                if (!servicePlaylist.matchesExactly(playlist)) {
                    // An unrelated service playlist is left completely untouched, including its
                    // playback state.
                    if (!servicePlaylist.isSameAs(targetList))
                        return;

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = targetList.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = targetList.indexOfUri(currentItem.uri);
                        } else
                            currentTrack = -1;
                    }

                    // A track that was not found (-1) is not applied, so the new list keeps its
                    // own current index.
                    if (targetList.isValidIndex(currentTrack))
                        targetList.setCurrentIndex(currentTrack);
                }

                // Keep the current player state.

                targetList.playbackState = audioService.getPlaybackState();
            }

            // Tell the service to start using the new playlist.

            audioService.setPlaylist(targetList);
            // The new list inherits the service's playback state above and then replaces the
            // service's playlist.
            audioService.startPosition = 0;
        }
    }

    private void updatePlaybackUi() {
        // Rebuilds the control area from the service. With nothing of ours playing, everything is
        // reset to a disabled zero state and the list is redrawn; otherwise the maximum, position,
        // total time and title come from the current track, the one-second updater starts if
        // playing, the seek listener is attached and the right button is shown.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playlistPlaying = audioService != null && isPlayingPlaylist();
            if (!playlistPlaying) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title is written only when no title is cached or it reads the
                // no-track text, so a title already set by a broadcast is not overwritten on each
                // refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 means unknown and shows 0:00.
                int totalLength = audioService.getDuration();
                String totalTime;
                if (totalLength != -1)
                    totalTime = TimeFormatter.formatTime(totalLength);
                else
                    totalTime = "0:00";
                setTotalTime(totalTime);

                boolean playing = audioService.isPlaying();
                if (playing)
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else
                seekBar.setProgress(0);

            // The listener is replaced on every refresh. Seeking is forwarded only for user drags
            // and only while the service is on our playlist, but the time text follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
                    // Seek only for changes made by the user.

                    if (fromTouch && audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);

                        // Update and show the current time display.

                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            });

            // The final button state follows whether the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTime(String elapsedTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(elapsedTimeText);
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved title and the no-track
        // comparisons elsewhere stay correct.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only if the service is playing our playlist, whatever the
        // caller passes.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    //*************************************************************************
    // User interface helper.
    //*************************************************************************

    private boolean hasDifferentHtml(String uri) {
        // True for a non-null URI other than lastHtml; a null URI counts as not different.
        return uri != null && !uri.equals(lastHtml);
    }

    private String describeTrack(AudioItem item) {
        // Builds the title followed by a parenthesised list of whichever of artist, album and year
        // are present, separated by commas, adds the URI for remote items, and uses the URI alone
        // without a title. E.g. title T, no artist, album A and year Y give T (A, Y). The result
        // is then wrapped in the listening_to string.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum)
                            description = description + ", " + album;
                        if (hasYear)
                            description = description + ", " + year;
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear)
                            description = description + ", " + year;
                    } else if (hasYear)
                        description = description + year;
                    description = description + ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info, final AudioMetadata metadata) {
        // The pending fetch state is cleared at once. The UI work is posted to the handler, where
        // it removes the spinner, fills the trackInfo fields and shows dialog 2, which
        // onPrepareDialog fills from those fields.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.

                    removeDialog(3);

                    // Construct a string for the results.

                    String shoutcastText;
                    // With stream info, the title adds the current song after a blank line, and
                    // the status block lists online state, current and unique listeners, peak,
                    // maximum and bitrate, one per line. StreamInfo.none() is compared by
                    // identity.
                    if (info != null && info != StreamInfo.none()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come from the file's tags. A live stream has none,
                    // so those rows are hidden for it.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    // The description always comes from the playlist item itself.
                    trackInfoDescription = item.description;

                    // Display the results.

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasDifferentHtml(item.uri);
                }
            });
        }
    }

    //*************************************************************************
    // Shows a dialog explaining a permission request.
    //*************************************************************************

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener handles back presses and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRepeatMode(RepeatMode newMode, String messageToUser) {
        // Applies the mode to the service, our playlist and the indicator, then stores it under
        // REPEAT_MODE with commit, which writes synchronously so the next getRepeatMode reads it.
        // A null or empty message, as the options menu passes, shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        // Save the repeat mode as a preference.

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Tell the user that we've set the repeat mode.

        if (messageToUser != null && messageToUser.length() > 0)
            showToast(messageToUser);
    }

    private RepeatMode loadSavedRepeatMode() {
        // With preferences available, a missing key yields OFF, so the fallbacks in getRepeatMode
        // apply only when getPrefs returns null. A stored name that is not a RepeatMode constant
        // makes valueOf throw.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeat);
        }

        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // Private preferences file shared by the repeat and shuffle settings.
        return getSharedPreferences("com.ralsator.souratalkahfnasseralqatami.AudioActivity", MODE_PRIVATE);
    }

    private PlaybackOrder loadSavedShuffleMode() {
        // Same scheme for shuffle, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
        PlaybackOrder shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
            shuffleMode = PlaybackOrder.valueOf(shuffle);
        }
        return shuffleMode;
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in
        // accentColor, and ALL_TRACKS the plain icon in accentColor, with the color filter applied
        // after the switch.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(PlaybackOrder playbackOrder) {
        // SEQUENTIAL sets the shuffle icon in tintColor; SHUFFLE keeps the current drawable and
        // only changes its color to accentColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //*************************************************************************
    // Applies the toolbar colors to the playback controls.  -1 means the
    // color is taken from the toolbar theme.
    //*************************************************************************

    private void applyToolbarColors(int themedColor) {
        // A -1 argument reads the text color of the toolbar theme; when there is no toolbar theme
        // attribute, accentColor keeps its previous value. tintColor starts equal to accentColor
        // and, when a toolbar theme exists, becomes ThemeUtils.getSecondaryTextColor for that
        // theme, which is also given accentColor.
        if (themedColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = themedColor;
            }
        } else
            accentColor = themedColor;

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        // The primary buttons and time texts use accentColor; the shuffle and repeat indicators
        // use tintColor until updateShuffleIndicator or updateRepeatIndicator recolor them for
        // their mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(accentColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    //*************************************************************************
    // Setting tracks as ringtones, notification sounds and alarm sounds.
    //*************************************************************************

    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // If we don't have an external storage volume mounted, the user cannot
        // set files as sounds.

        if (!isExternalStorageMounted()) {
            // Checks run in order: mounted storage, a playlist, a valid item, not a live stream,
            // and telephony for ringtones. Each failure shows a toast, most naming the sound type,
            // and stops.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Before setting a sound, make sure we have a playlist.

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (audioItem == null) {
            Toast.makeText(Audio221770.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow setting a sound from a live stream, and don't allow
        // setting a ringtone unless we have telephony.

        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Ask the set-ringtone service to do the work.

        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist folder and the RingtoneManager type; its
        // answer comes back as the RINGTONE_SET or ERROR broadcast.
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount fails this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Returns the localized sound name used in the failure toasts.
        switch (ringtoneType) {
            // The RingtoneManager types used here are 1, 2 and 4, so 0 and 3 are rejected.
            case 0:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    //*************************************************************************
    // Small helpers.
    //*************************************************************************

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so showing it with new text replaces the
            // message instead of stacking toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it stops the timer and
        // forces the time visible, since the last tick may have hidden it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //*************************************************************************
    // Playlist management methods.
    //*************************************************************************

    private void playTrack(int index) {
        // Our current index is set first so the list reflects the choice even when playback cannot
        // start. Playback starts only if the adapter has an item at that index and the service
        // exists: the service gets our playlist and a PLAY intent with the index. If not yet
        // connected, binding with the same intent is requested and the UI refresh waits for
        // onServiceConnected.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        ItemCallbacks adapter = (ItemCallbacks) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next title write look it up again.
            titleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new ItemCallbacks(this, this, this, playlist));
        else {
            ItemCallbacks adapter = (ItemCallbacks) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Handle a pending autoplay request.

        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so playback already under way is not restarted; either way the request is consumed.
            // Without a service, requests wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Reads the activity-private preference written by saveListPosition; 0 when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // No fully visible row (-1), as with an empty list, is stored as 0. The playlist's
            // playback state name and current index are stored next to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Ask the playlist manager to load the saved playlist if it is not too
        // old.

        Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.action.LOAD", null, this, Audio221770_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", "Audio221770_playlist.json");
        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        // Call the manager service.

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.action.SAVE", null, this, Audio221770_PlaylistManager.class);

        intent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", "Audio221770_playlist.json");
        // The playlist goes to the manager through its static current playlist rather than through
        // the intent, so it is set before the service is started.
        Audio221770_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        // Get an intent that expands the playlist.

        Intent expandIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.Audio221770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221770_PlaylistManager.class);

        // Pass the default playlist to the manager.

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The manager receives a default playlist with the fixed ID and current modes through its
        // static slot, plus the resource array IDs to fill it from; with SAVE_AFTER_EXPANDING it
        // writes the result to the same JSON file loadPlaylist reads. The spinner starts now and
        // stops on the EXPANDED or ERROR_EXPANDING broadcast.
        expander.id = "Audio221770/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio221770_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221770_track_files);
        expandIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221770_track_titles);
        expandIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221770_track_descriptions);
        expandIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221770_track_types);
        expandIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.FILENAME", "Audio221770_playlist.json");

        // Save the playlist after expanding it.

        expandIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Call the manager service.

        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

        // Without a menu item yet, refreshAnimating remembers the request for onCreateOptionsMenu;
        // with one, the flag is cleared because the animation has already started.
        refreshAnimating = refreshItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Collapsing the action view ends the indicator, and the flag is cleared so a later menu
        // rebuild does not restart it.
        refreshAnimating = false;
    }

    //*************************************************************************
    // Getting and setting the current shuffle and repeat modes.
    //*************************************************************************

    private PlaybackOrder getShuffleMode() {
        // The saved preference wins; the playlist, then the service, then SEQUENTIAL apply only
        // when loadSavedShuffleMode returns null.
        PlaybackOrder shuffle = loadSavedShuffleMode();
        if (shuffle == null)
            shuffle = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : PlaybackOrder.SEQUENTIAL);

        return shuffle;
    }

    private RepeatMode getRepeatMode() {
        // Same order for repeat: the saved preference, then the playlist, the service and finally
        // OFF.
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);

        return repeatMode;
    }

    private void setShuffleMode(PlaybackOrder newMode, String msgToUser) {
        // Update the shuffle mode for both the current playlist and the playlist
        // known by the audio service.

        if (playlist != null) {
            // Turning shuffle on reshuffles our playlist; turning it off only changes the mode
            // field.
            playlist.shuffleMode = newMode;
            if (newMode == PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == PlaybackOrder.SHUFFLE) {
                // Reuse our shuffle order if it fits the service's playlist.

                boolean restoredOrder = false;
                // The service's playlist reuses a copy of our order when it has no tracks or the
                // sizes match, so both sides agree on the sequence. E.g. our 10-entry order and a
                // 10-track service list share the order, while a 12-track list is shuffled on its
                // own.
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.tracks.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        restoredOrder = true;
                    }
                }

                if (!restoredOrder)
                    servicePlaylist.shuffle();
            }
        }

        // Reflect the change in the indicator and save the new shuffle mode as a
        // preference.

        updateShuffleIndicator(newMode);

        // The new mode is stored under PLAYLIST_MODE with commit, so getShuffleMode reads it back
        // immediately.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Tell the user that we've set the shuffle mode.

        if (msgToUser != null && msgToUser.length() > 0)
            showToast(msgToUser);
    }
}
