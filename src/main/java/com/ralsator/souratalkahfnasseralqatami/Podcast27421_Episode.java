/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart loads the playlist, shows the episode at the saved or
 * intent-given index, binds the audio and cache services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds the services and unregisters the receivers. The
 * service connections, the receivers and a one-second progress runnable all feed the same few
 * helpers: showEpisode, setupSeekBar, setStatusText and the menu updaters. These helpers read the
 * shared fields playlist, trackIndex, audioService and cacheService. Playback commands go to the
 * audio service as intents tagged with player type 2. Download and delete requests go to the cache
 * service directly when it is bound, or as service intents when it is not.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one episode. Its playlist may be the very instance held by the audio service,
 * adopted in onServiceConnected, so the playlist's current index can reflect the service's current
 * track.
 */
public class Podcast27421_Episode extends AndromoActivity
{
	// view references
    private ProgressBar downloadProgress;
    /**
     * Cache action items are found in onCreateOptionsMenu and shown or hidden by
     * onPrepareOptionsMenu and updateCacheMenus. They are null until the menu is created, and
     * every user checks for that.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by setStatusText and set back to null in onStop, so the next lookup finds
     * the view again.
     */
    private TextView statusView;
    /**
     * The go-to-current-track action. It is visible only while the service plays this playlist on
     * a track other than the one shown.
     */
    private MenuItem goToCurrentItem;
    /**
     * Looked up lazily by setCurrentTimeText. The blink timer toggles its visibility, and
     * startBlink does nothing while it is still null.
     */
    private TextView currentTimeView;
    /**
     * Index of this activity in the activity_000_classes array. -1 means no match yet, so
     * getParentClassIndex searches again on every call until it finds one.
     */
    int parentClassIndex = -1;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // data variables
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 for none. It is saved under Track, feeds
     * getCurrentUri, and is compared with the service's currentTrackIndex to decide whether the
     * service is on this episode.
     */
    private int trackIndex = -1;
    /**
     * STREAM until onStart replaces it with the default play mode from PodcastPreferences. The
     * play button and the context Play entry pass it to playEpisode.
     */
    private PlayMode playMode;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    // background audio playback
 	private boolean audioConnected;
 	private AudioService audioService;
 	/**
 	 * True from the bindService call until onStop unbinds. Together with audioConnected it keeps
 	 * onStart and startAudioService from binding a second time.
 	 */
 	private boolean audioBindRequested;
     /**
      * Tint for the controls and time and status texts. applyAccentColor overwrites it with the
      * swatch color, or with the theme color when one resolves.
      */
     private int accentColor;
     /**
      * Stored only when onToolbarSwatchReady receives a value other than -1.
      */
     private int toolbarColor;
	private AudioCacheService cacheService;
	/**
	 * Set true on connection even if the binder's service reference is empty; cacheService stays
	 * null in that case.
	 */
	private boolean cacheConnected;

    // broadcast receivers
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * them and onStop unregisters and clears them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// misc.
	private final Handler handler = new Handler();
	/**
	 * Calls the blink runnable built in the constructor; startBlink and stopBlink control it.
	 */
	private BlinkTimer blinkTimer;
     /**
      * Flips on every blink tick, so the current time alternates between shown and hidden.
      */
     private boolean blinkVisible;
	/**
	 * Same role as audioBindRequested, for the cache service.
	 */
	private boolean cacheBindRequested;


	/*
	 * Constructor
	 */
    public Podcast27421_Episode()
	{
		// Everything built here exists before onCreate, so the listeners and connections are ready
		// for the views and for bindService as soon as they are needed.
		playMode = PlayMode.STREAM;
		parentClassIndex = -1;
        // Default accent color. It survives when applyAccentColor(-1) finds no toolbar_theme
        // attribute in the theme.
        accentColor = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Each tick sets the current time view to visible or invisible according to blinkVisible,
        // then flips the flag. Ticks are ignored until the view has been looked up.
        blinkTimer = new BlinkTimer(new Runnable()
		{
			public void run()
			{
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        audioServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder carries a reference to the service. If that reference no longer
				// yields the service, the connection is left unmarked and nothing else runs.
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceReference.get();
				if (audioService == null)
				{
					return;
				}
				audioConnected = true;
				// Now that the service is known, the seek bar can show its live position and the
				// buttons can show the right play or pause state.
				setupSeekBar();
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						// Same content as the service's playlist: adopt the service's instance so
						// that its current index and playback state are shared with this activity.
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
						}
						else
						{
							// playlist in service is different
							if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
								(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
								(servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
							{
								// A different playlist replaces the service's only when the
								// service is not preparing, playing or paused. Simply opening this
								// screen therefore does not interrupt another podcast.
								audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
						}
					}
					else
					{
						// An empty or missing service playlist is simply replaced by this one.
						audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
					// Rebuilds the options menu so that the go-to-current item and cache items
					// reflect the now-bound service.
					supportInvalidateOptionsMenu();
					if (audioService != null)
					{
						// When the service is paused on exactly the shown episode, the time stops
						// blinking.
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								AudioItem currentItem = playlist.getCurrentItem();
								if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
								{
									stopBlink();
								}
							}
						}
					}
				}
				else
				{
					// no playlist, see if the service has a playlist for us
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
					{
						// With no playlist of its own, the activity adopts the service's playlist
						// only if that playlist was set by player type 2 and its owner class name
						// equals or is contained in this activity's class name. It then shows the
						// service's current track.
						if (audioService.getPlayerType() == 2)
						{
							// compare activity class names
							String activityName = Podcast27421_Episode.this.getClass().getName();
							if (activityName.equals(servicePlaylist.ownerClassName) ||
								activityName.contains(servicePlaylist.ownerClassName))
							{
								playlist = servicePlaylist;
								showEpisode(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Cleared so that every isCurrentTrackPlaying-style check treats the service as
				// absent until it is bound again.
				audioConnected = false;
				audioService = null;
			}
		};
		cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;
				// The reference may be empty. cacheConnected is still set, but every use below
				// checks cacheService for null.
				cacheService = (AudioCacheService)binder.serviceReference.get();
				cacheConnected = true;
				if (cacheService != null)
				{
					// open cache files
					cacheService.openCache("audio_cache.dat");
					// Opens the shared cache file and merges this podcast's own cache file into
					// it. A later LOADED broadcast for either file name triggers updateCacheMenus.
					cacheService.mergeAndDeleteFile("Podcast27421_cache.dat");

					// update cache menus
					if (playlist != null)
					{
						// The cached position is shown only when the audio service is not on this
						// exact track. Otherwise setupSeekBar and the progress runnable show the
						// live position instead.
						boolean setPosition = true;
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							updateStatusFor(item.uri);
							if ((audioService != null) &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								(audioService.currentTrackIndex == trackIndex))
							{
								setPosition = false;
							}
							if (setPosition)
							{
								restoreSeekPosition(item.uri);
							}
						}
						// The cache state of the shown URI is now known, so the download, cancel
						// and delete items can be set.
						updateCacheMenus();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// The cache menu items and status fall back to their unbound behaviour until the
				// next connection.
				cacheConnected = false;
				cacheService = null;
			}
		};
    }


	/*
	 * get from this activity the names of the parent activity classes
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the same resource array that getParentClassIndex searches.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/*
	 * get from this activity the index of the parent activity class
	 */
    private int getParentClassIndex()
	{
		// Runs the search only until a match is cached. A miss leaves -1, so the next call
		// searches again.
		if (parentClassIndex == -1)
		{
			int resId[] =
				{
				R.array.activity_000_classes
			};
			// Full name of the parent activity. An entry matches when the app package name, a dot
			// and the entry together equal this string.
			String packageName = "com.ralsator.souratalkahfnasseralqatami.Podcast27421";
			// Loops over the single resource array listed in resId. The outer break stops at the
			// first array that has a match.
			for (int idx = 0; idx <= 0; idx++)
			{
				String classNames[] = getResources().getStringArray(resId[idx]);
				String fullClassName = getPackageName() + ".";
				for (int i = 0; i < classNames.length; i++)
				{
					if (packageName.equals(fullClassName + classNames[i]))
					{
						parentClassIndex = i;
						break;
					}
				}
				if (parentClassIndex != -1)
				{
					break;
				}
			}
		}
		return parentClassIndex;
	}


	/*
	 * set the content view of this activity
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}


	/*
	 * get the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27421_activity_title);
	}


	/*
	 * get the activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}


	/*
	 * whether this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity()
	{
		return true;
	}


	/*
	 * whether this activity should handle its window color
     */
    @Override
    protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/*
	 * whether this activity should display a toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
	{
		return true;
	}


	/*
	 * whether the parent activity is reachable from this activity
     */
    @Override
    protected boolean isParentReachable()
	{
		// The static checker decides reachability for this activity under the key material.
		return reachabilityChecker.isReachable(this, "material");
	}

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();


	/*
	 * event handler for back key press
     */
    @Override
    public void onBackPressed()
	{
		// finish is called before the superclass back handling.
		this.finish();
		super.onBackPressed();
	}


	/*
	 * called by Android when activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and restores the index only. Loading the playlist, binding services
		// and registering receivers are left to onStart.
		super.onCreate(savedInstanceState);

		// create local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		// set toolbar options for this activity
		setToolbarTitle(R.string.Podcast27421_activity_title);

		// setup the controls view stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Replaces the music_controls stub with the episode_controls layout before the buttons
			// inside it are looked up.
			stub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID makes the inflated controls keep the id given in episode_controls
			// rather than the stub's id.
			stub.setInflatedId(View.NO_ID);
			View childView = stub.inflate();
			if (childView == null)
			{
				// failed to inflate child view
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if it is not already held. Each one found gets its click
		// listener and is registered for the context menu, so a long press opens the menu built in
		// onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// get this activity's index
		getParentClassIndex();

		// restore activity state
		if (savedInstanceState != null)
		{
			// If the playlist is already set, the saved episode is shown right away. Otherwise
			// onStart shows it after it loads the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					showEpisode(trackIndex);
				}
			}
		}

		// check intent
		if ((playlist != null) && (trackIndex == -1))
		{
			// show the track given by the intent
			Intent intent = getIntent();
			if (intent != null)
			{
				// Index from the launching intent, or -1 when the extra is absent. showEpisode
				// ignores any index that has no item.
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The intent path always takes the playlist currently loaded in
				// Podcast27421_PlaylistManager.
				playlist = Podcast27421_PlaylistManager.getLoadedPlaylist();
				showEpisode(newIndex);
			}
		}

		// setup ad inside content
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Fills the in-content ad slot. onDelayedAdLoad repeats this for ads that load later.
		ActivityLifecycleHelper.loadAd(this, contentAdLayout);

		// use this to control media volume, not ringer volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// setup accent color of controls
		applyAccentColor(-1);
	}

    /*
     * handle custom toolbar colors for widgets on this activity
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        // -1 means no toolbar color: the backgrounds stay as laid out, but the accent color is
        // applied either way.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
            {
                episodeHeaderLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // apply the accent color to controls
        applyAccentColor(accentColor);
    }

    /*
     * apply the accent color to controls
     */
    private void applyAccentColor(int color)
    {
        // -1 asks for the theme color. The toolbar_theme attribute is resolved to a style and that
        // style's color is used; if the attribute does not resolve, accentColor keeps its previous
        // value.
        if (color == -1)
        {
            // no custom color specified, use the toolbar theme color
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(Podcast27421_Episode.this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                int toolbarThemeStyleId = ThemeUtils.resolveStyle(Podcast27421_Episode.this, toolbarThemeAttr);
                accentColor = ThemeUtils.getStyleColor(toolbarThemeStyleId);
            }
        }
        else
        {
            // use the given color
            accentColor = color;
        }
        // apply the accent color to all controls
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN tints the button images so that their visible pixels take the accent color.
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
        {
            timeTextView.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(accentColor);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null)
        {
            timeTotalTextView.setTextColor(accentColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(accentColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null)
        {
            dateTextView.setTextColor(accentColor);
        }
    }

    /*
	 * save instance state during back or home press
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// call super class
		super.onSaveInstanceState(savedInstanceState);

		// store additional values into bundle
		savedInstanceState.putInt("Track", trackIndex);
	}


	/*
	 * when called by Android, reconstruct the state of the activity from the bundle
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// Only the superclass state is restored here; trackIndex is read back from the bundle in
		// onCreate.
		super.onRestoreInstanceState(state);
	}


	/*
	 * handle a new intent
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		// Reuses this instance for a new episode. The intent replaces getIntent for later onStart
		// calls, the manager's loaded playlist replaces the current one when there is one, and a
		// TRACK_INDEX other than -1 is shown.
		if (intent != null)
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast27421_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1)
			{
				showEpisode(newIndex);
			}
		}
	}


	/*
	 * called by Android to create menu shown on the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate menu resource into menu object
		MenuInflater inflater = getMenuInflater();
		// The item references taken below stay valid until the menu is recreated; updateGotoItem
		// and updateCacheMenus toggle them in place.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// get references to created menu items
		// useful to enable / disable them as app state changes
		goToCurrentItem = menu.findItem(R.id.goto_current_track);

		// get references to cache menu items
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share stays in the menu only while shareEnabled is true.
		if (shareEnabled)
		{
			// setup the share menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Forces share onto the toolbar with the share icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// remove the share menu item
			menu.removeItem(R.id.share);
		}

		// let parent class create its menu items
		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	/*
	 * Called prior to a menu being shown on the action bar.
	 * Disable menu items if necessary
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// enable goto current track menu item, if necessary
		if (goToCurrentItem != null)
		{
			// Visible only when the service holds this same playlist and its current index is set
			// and differs from the shown track. For example, it shows while the service is on
			// track 3 and track 5 is shown.
			if ((playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean enabled = samePlaylist && (currentIndex != -1) && (currentIndex != trackIndex);
				goToCurrentItem.setVisible(enabled);
			}
			else
			{
				goToCurrentItem.setVisible(false);
			}
		}

		// get references to cache menu items
		if (downloadsEnabled && (cacheService != null) && (playlist != null))
		{
			// remote is true only for a remote track that is not yet cached. The download and
			// cancel items then follow the cache state of the shown URI, and delete follows
			// whether it is cached.
			String uri = getCurrentUri();
			boolean remote = false;
			AudioItem track = playlist.getItem(trackIndex);
			if ((track != null) && track.isRemote())
			{
				if (!cacheService.isItemCached(uri))
				{
					remote = true;
				}
			}
			if (downloadItem != null)
			{
				// if files has not been downloaded but can be downloaded
				downloadItem.setVisible(remote && canStartDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				// if currently queued or downloading
				cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				// if file has been downloaded
				deleteItem.setVisible((track != null) && track.isRemote() && cacheService.isItemCached(getCurrentUri()));
			}
		}
		else
		{
			// disable all download menu items
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		// let parent class update its menu items
		return super.onPrepareOptionsMenu(menu);
	}


	/*
	 * event handler for menu item selection handled by Android
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Message to toast when the go-to item cannot act; 0 means no message.
		int textResId = 0;
		switch (item.getItemId())
		{
			// Shares a listening_to message built from the episode title, its details in
			// parentheses and the episode URI.
			case R.id.share:
			{
				// build the text of the episode to share
				String episodeText = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null)
					{
						String title = episode.title;
						String artist = episode.artist;
						String album = episode.album;
						String date = episode.date;
						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);
						// The details in parentheses are artist, album and a short formatted date,
						// joined with commas in that order. Each appears only if present, and the
						// date only if DateParser parses it. With artist A, album B and an
						// unparseable date, the title Ep becomes Ep (A, B).
						if (hasArtist || hasAlbum || hasDate)
						{
							String details = title + " (";
							if (hasArtist)
							{
								details = details + artist;
								if (hasAlbum)
								{
									details = details + ", " + album;
								}
								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										details = details + ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								details = details + album;
								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										details = details + ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date pubDate = DateParser.parse(date);
								if (pubDate != null)
								{
									details = details + DateUtils.formatDateTime(this, pubDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = details + ")";
						}
						// The URI follows the title after a space, so the result looks like Ep (A,
						// B) followed by a space and the URI.
						episodeText = title + " " + episode.uri;
					}
					// Once a playlist exists, the episode text replaces the activity title. This
					// holds even when the text is empty because no item sits at trackIndex.
					activityTitle = episodeText;
				}

				// send share intent
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareMessage = getString(R.string.listening_to, activityTitle);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
				startActivity(sharingIntent);
				return true;
			}
			// Acts only when the service holds this playlist. The cache position is reset for the
			// playlist's current item, which is the service's track. The seek bar is reset only
			// when the shown episode is that same track.
			case R.id.rewind:
			{
				// seek to beginning of track
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						// update the tracking table immediately
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null)
						{
							// update the last read position
							cacheService.setCacheIndex(currentTrack.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			// A bound service takes the request directly. Otherwise a DOWNLOAD intent with
			// autoplay false starts the cache service to do it.
			case R.id.download:
			{
				// download the current track to cache
				if (cacheService != null)
				{
					cacheService.downloadItem(getCurrentUri(), false);
				}
				else
				{
					// no cache service bound, send the request as an intent
					Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// Same two routes as download, with the DELETE action.
			case R.id.delete:
			{
				// delete the current track from cache
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					// no cache service bound, send the request as an intent
					Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			// Cancel has no intent fallback, so without a bound cache service it does nothing.
			case R.id.cancel_download:
			{
				// cancel download for the current track
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// Jumps to the track the playlist marks as current. A missing playlist or current
			// index toasts a message instead.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// index of the current track in the playlist
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showEpisode(currentIndex);
						return true;
					}
					else
					{
						textResId = R.string.no_current_track;
					}
				}
				else
				{
					textResId = R.string.error_no_playlist;
				}
				// Every path that reaches this point has set a message, so the toast shows and the
				// case returns true.
				if (textResId != 0)
				{
					// show label / help text
					Toast.makeText(Podcast27421_Episode.this, textResId, Toast.LENGTH_LONG).show();
					return true;
				}
				break;
			}
			// Stop is sent as a service intent, and only while the service holds this playlist.
			case R.id.stop:
			{
				// stop the current playlist
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.preferences:
			{
				// go to preferences activity
				Intent preferenceIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferenceIntent);
				return true;
			}
		}

		// let parent class handle the event
		return super.onOptionsItemSelected(item);
	}


	/*
	 * called by Android when activity needs to create a context menu
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
        // Long-press menu over the play, pause and buttons views. Entries are added by numeric id
        // through addMenuItem, and onContextItemSelected handles ids 11 to 19.
        super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
		{
            return;
		}

		// construct context menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// create the context menu
		if ((cacheService != null) && (playlist != null))
		{
			// Entries are built only when the cache service is bound and a playlist exists.
			// Otherwise the menu holds only its title.
			AudioItem track = playlist.getItem(trackIndex);
			// For a remote track that is not cached, download, download-and-play, cancel and
			// stream are offered according to its cache state.
			if ((track != null) && track.isRemote() && !cacheService.isItemCached(getCurrentUri()))
			{
				// remote track that has not been downloaded
				if (downloadsEnabled && canStartDownload(getCurrentUri()))
				{
					// can start download
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					// currently queued or downloading
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (isStreamable(getCurrentUri()))
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying guarantees a bound service before isPlaying is called.
				// Pause appears only while the service is playing the shown track, and Stop also
				// while it is paused there.
				if (isCurrentTrackPlaying())
				{
					if (audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
				}
				if (isCurrentTrackPlaying())
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				// Without a bound service, isCurrentTrackPlaying is false. The isPlaying call on
				// the right is therefore never reached, and Play is always offered.
				if (audioService == null)
				{
					// no audio service bound yet
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Local or cached track: Play is offered unless the shown track is already
					// playing, and Pause and Stop follow the same rules as above.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying())
					{
						if (audioService.isPlaying())
						{
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
					}
					if (isCurrentTrackPlaying())
					{
						if (audioService.isPlaying() || audioService.isPaused())
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			}
			// Rewind is offered whenever the seek bar is past 0, even when the service is not on
			// this track. The handler itself acts only when the playlist is playing.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// Delete is offered whenever the shown URI is cached.
			if (cacheService.isItemCached(getCurrentUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}


	/*
	 * handler for context menu selections. if handled, return true, for Android to stop processing
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The ids match the entries added in onCreateContextMenu. Cases that break fall through to
		// the shared return after the switch.
		switch (item.getItemId())
		{
			// Download and play. It builds a pending intent from the podcast class that plays this
			// track, then queues the download with it. Without a bound service, the same request
			// goes out as a DOWNLOAD intent with autoplay true and the pending intent attached.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						// enqueue for download and play
						int requestCode = RequestCodeGenerator.next();
						PendingIntent autoplayIntent = Podcast27421.createServicePendingIntent(this, playlist, trackIndex, track.title, requestCode);
						if (cacheService != null)
						{
							cacheService.enqueueDownload(getCurrentUri(), false, true, autoplayIntent);
						}
						else
						{
							// no cache service bound, send the request as an intent
							Intent downloadIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						// The break leads to the shared return true after the switch. With no
						// playlist or track, the case returns true directly.
						break;
					}
				}
				return true;
			}
			case 12:
			{
				// queue for download
				if (cacheService != null)
				{
					cacheService.downloadItem(getCurrentUri(), false);
				}
				else
				{
					// no cache service bound, send the request as an intent
					Intent downloadIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case 13:
			{
				// cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// Forces STREAM mode, so playEpisode streams rather than downloads an uncached remote
			// track.
			case 14:
			{
				// stream the current track, even if it has been downloaded
				playEpisode(PlayMode.STREAM);
				break;
			}
			// Uses the preferred play mode, so an uncached remote track may be downloaded with
			// autoplay instead of streamed.
			case 15:
			{
				// play the current track based on application default play mode
				playEpisode(playMode);
				break;
			}
			// pausePlayback repeats the same-track check, and also marks the cache item as paused.
			case 16:
			{
				// pause the current track
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;
			}
			// Same stop route as the options menu.
			case 17:
			{
				// stop the current track
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Same rewind steps as the options menu item.
			case 18:
			{
				// seek to beginning of track
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						// update the tracking table immediately
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null)
						{
							// update the last read position
							cacheService.setCacheIndex(currentTrack.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			// Same two delete routes as the options menu.
			case 19:
			{
				// delete downloaded file
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					// no cache service bound, send the request as an intent
					Intent deleteIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Reached only from cases 11 (after queuing), 14 and 15, which break out of the switch.
		getActivityTitleForAnalytics();
		return true;
	}


	/**
	 * Lazy lookup of the seek bar. onStop clears the field, so the next call looks the view up
	 * again.
	 */
	private SeekBar getSeekBar()
	{
		// setup the seek bar controls
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}


	// show the episode at the given index of the playlist
	private void showEpisode(int index)
	{
		// Does nothing unless the index has an item. trackIndex therefore only moves to a valid
		// index here, and -1 or an out-of-range index leaves the screen as it is.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				if ((item.date != null) && (item.date.length() > 0))
				{
					// A parsed date is shown relative to now at minute resolution, with
					// abbreviated units and month. An unparseable date is shown as its raw text.
					java.util.Date pubDate = DateParser.parse(item.date);
					java.util.Date todayDate = new java.util.Date();
					if (pubDate != null)
					{
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), todayDate.getTime(),
																   DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = item.date;
					}
				}
				// contentType stays empty, so the artist heading, line and text below are always
				// hidden.
				String contentType = "";

				// set the remaining views in dialog
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1)
				{
					if (playlist != null)
					{
						// One-based position label from x_of_y. For trackIndex 0 in a 12-item
						// playlist, the arguments are 1 and 12.
						String ofString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
						if (trackText != null)
						{
							trackText.setText(ofString);
							trackText.setVisibility(View.VISIBLE);
						}
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
					{
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descText = (TextView)findViewById(R.id.description_text);
				if (descText != null)
				{
					// A null description shows the no_description string; an empty one is shown as
					// it is.
					if (description == null)
					{
						description = getString(R.string.no_description);
					}
					descText.setText(description);
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (contentType.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(contentType);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// setup status views
				updateStatusFor(item.uri);
				// The download progress bar is kept only while this URI is downloading. Any other
				// state hides it until the next PROGRESS broadcast shows it again.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				// Puts the seek bar at the position last stored for this URI before the live
				// service state is applied below.
				restoreSeekPosition(item.uri);

				// setup the correct max for the seek bar
				if (item.durationSeconds > 0)
				{
					// The seek bar range is in milliseconds, taken from the item's duration: 90
					// seconds gives a max of 90000. setupSeekBar replaces it with the service's
					// duration once the service is ready on this track.
					setTotalTimeText(TimeFormatter.formatDuration(item.durationSeconds));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				// update the menu items' status
				updateGotoItem();
				updateCacheMenus();
				// Finally syncs the play and pause buttons, the blink and the status with the
				// bound service's current state.
				updateFromServiceState();

				// build the analytics label
				String name = getActivityTitleForAnalytics();
				// The label combines the Podcast prefix with ClassLabels.buildLabel for
				// parentClassIndex.
				StringBuilder label = new StringBuilder("Podcast (");
				label.append(ClassLabels.buildLabel(this, parentClassIndex));
				label.append(")");
			}
		}
	}


	private void restoreSeekPosition(String uri)
	{
		// Shows the position saved in the cache for the URI. A stored value of 0 or less, or an
		// unbound cache service, leaves the seek bar unchanged.
		if (cacheService != null)
		{
			int position = cacheService.getCacheIndex(uri);
			if ((position > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// restore playlist
		if (playlist == null)
		{
			// The manager's playlist is taken only when none is held, so a playlist adopted from
			// the service survives a stop and restart.
			playlist = Podcast27421_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			// if we have state from before, don't overwrite it
			if (trackIndex != -1)
			{
				// An index kept from earlier, from the bundle or a previous showEpisode, wins over
				// the intent's TRACK_INDEX.
				showEpisode(trackIndex);
			}
			else
			{
				// show the track given by the intent
				Intent intent = getIntent();
				if (intent != null)
				{
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1)
					{
						showEpisode(newIndex);
					}
				}
			}
		}

		// restore the default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// bind to the audio service
		if (!audioConnected && !audioBindRequested)
		{
			// The flag is set before binding so that a second onStart arriving before
			// onServiceConnected does not bind twice. onStop clears it when it unbinds.
			audioBindRequested = true;
			Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// start the cache service
		if (!cacheConnected && !cacheBindRequested)
		{
			// The cache service is both started and bound, so it keeps running after the unbind in
			// onStop. BIND_IMPORTANT asks the system to treat it as important as this client while
			// bound.
			cacheBindRequested = true;
			Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// When already connected, the cache files are opened and merged again. With a bind
			// still pending nothing happens here, and onServiceConnected opens them when it
			// arrives.
			if (cacheConnected)
			{
				if (cacheService != null)
				{
					// open cache files, if not opened already
					cacheService.openCache("audio_cache.dat");
					cacheService.mergeAndDeleteFile("Podcast27421_cache.dat");
				}
			}
		}

		// register broadcast receivers
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.ralsator.souratalkahfnasseralqatami.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers are created and registered only while their field is null, so each is
			// registered once per start. onStop unregisters each one and sets it back to null.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileIntentFilter = new IntentFilter("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.DOWNLOADED");
			fileIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.PROGRESS");
			fileIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.CANCELLED");
			fileIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.ERROR");
			fileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileIntentFilter);
			}
		}
		if (cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}

		// setup seek bar
		setupSeekBar();
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// save cache
		AudioCacheService.saveCache(this, cacheService);

		// disconnect from the audio service
		if (audioConnected || audioBindRequested)
		{
			// Unbinds when connected or when a bind is still pending, so a bind started in onStart
			// is released. The flags are reset so that the next onStart binds again.
			unbindService(audioServiceConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// disconnect from the cache service
		if (cacheConnected || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// unregister broadcast receivers
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// clear view references
		statusView = null;
		// Cleared so that the next lookups find the views again. A progress runnable that then
		// finds seekBar null stops looping.
		seekBar = null;
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad into the same layout used in onCreate once the superclass reports a
		// delayed load.
		super.onDelayedAdLoad();
		ActivityLifecycleHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	// current time blinking
	private void startBlink()
	{
		// Needs currentTimeView, which setCurrentTimeText looks up. The view is made visible as
		// the timer starts.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only stops the timer; the view keeps the visibility set by the last tick.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Read by onPrepareOptionsMenu and onCreateContextMenu to gate the download entries.
	 */
	private static boolean downloadsEnabled = true;


	/**
	 * Looks the progress bar up lazily and hides it if found.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}


	// add a menu item only if it is not in the menu yet
	private static void addMenuItem(ContextMenu menu, int itemId, int title)
	{
		// The findItem check keeps each id in the menu at most once, even when several branches
		// ask for the same entry.
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, title);
		}
	}


	/**
	 * Stream is offered only when the URI is not already streaming, downloading, downloaded,
	 * playing or paused in the cache. It is false when no cache service is bound.
	 */
	private boolean isStreamable(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemStatus(uri);
		return (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) &&
			   (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED);
	}


	/**
	 * True for QUEUED or DOWNLOADING. onPrepareOptionsMenu and the context menu use it for the
	 * cancel entries.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemStatus(uri);
		return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
	}


	/**
	 * Narrower than isQueuedOrDownloading. updateCacheMenus uses it for the cancel item.
	 */
	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemStatus(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}


	/**
	 * A download can start unless the URI is queued, downloading, downloaded or playing. Paused,
	 * cancelled or error states allow it.
	 */
	private boolean canStartDownload(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemStatus(uri);
		return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) &&
			   (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
	}


	/**
	 * NONE when unbound. showEpisode then hides the download progress bar.
	 */
	private CacheItem.CacheState getCacheState(String uri)
	{
		if (cacheService != null)
		{
			return cacheService.getItemStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}


	// Download progress listener
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles downloader broadcasts for the shown episode only. Each branch ignores a missing
		 * or empty FROM_URI and any URI other than getCurrentUri.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// get the broadcast action
			String action = intent.getAction();

			// figure out which event occurred
			if ("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						long bytesDownloaded = intent.getLongExtra("com.ralsator.souratalkahfnasseralqatami.extra.PROGRESS_BYTES", 0);
						long totalDownloadSize = intent.getLongExtra("com.ralsator.souratalkahfnasseralqatami.extra.TOTAL_BYTES", 0);
						// With a known total, shows x-of-y text and drives the progress bar in
						// kilobytes. With a total of 0, only the downloaded amount is shown and
						// the bar is left alone.
						if (totalDownloadSize > 0)
						{
							String progressText = TimeFormatter.formatProgressText(context, bytesDownloaded, totalDownloadSize,
																		   context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(progressText);
							updateDownloadProgress(TimeFormatter.toKilobytes(bytesDownloaded),
												   TimeFormatter.toKilobytes(totalDownloadSize));
						}
						else
						{
							String progressText = TimeFormatter.formatBytesText(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
							setStatusText(progressText);
						}
						updateCacheMenus();
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// A cancelled download shows the cancelled state, hides the bar and
						// refreshes the cache items.
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateCacheMenus();
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// The service's error text is wrapped in error_message when present;
						// otherwise the generic error state text is shown.
						String errorText = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.ERROR_MESSAGE");
						if ((errorText != null) && (errorText.length() > 0))
						{
							setStatusText(context.getString(R.string.error_message, errorText));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenus();
					}
				}
			}
		}
	}


	/**
	 * Keeps the status text, the progress bar and the cache menu items in step with cache service
	 * broadcasts about the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// get the broadcast action
			String action = intent.getAction();

			// figure out which event occurred
			if ("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.LOADED".equals(action))
			{
				// update the cache menus
				String fileName = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FILENAME");
				// Only the two cache files this activity opens trigger a menu refresh.
				if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27421_cache.dat")))
				{
					updateCacheMenus();
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateCacheMenus();
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateCacheMenus();
						// Besides showing downloaded, this marks the cache entry DOWNLOADED,
						// together with the current playback position when the audio service is
						// bound.
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// show the status for a few seconds
						setStatusText(context.getString(R.string.status_deleted));
						// The deleted status shows for 4500 ms. Then the runnable restores a
						// status computed at that moment.
						if (handler != null)
						{
							// wait 4.5 seconds, and then restore previous status
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// After the delay, the status follows the audio service first
									// (playing or paused), then the cache state of whichever URI
									// is shown at that time.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusText(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusText(CacheItem.CacheState.PAUSED);
										}
										else if (cacheService != null)
										{
											setStatusText(cacheService.getItemStatus(getCurrentUri()));
										}
									}
									else if (cacheService != null)
									{
										setStatusText(cacheService.getItemStatus(getCurrentUri()));
									}
									updateCacheMenus();
								}
							}, 4500);
						}
						// The toast appears right away, alongside the temporary status text.
						Toast.makeText(Podcast27421_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateCacheMenus();
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorText = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.ERROR_MESSAGE");
						if ((errorText != null) && (errorText.length() > 0))
						{
							setStatusText(context.getString(R.string.error_message, errorText));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateCacheMenus();
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names the item in the FILE extra rather than FROM_URI.
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FILE");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// status change of the current item
						String newStatus = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.STATUS");
						if (newStatus != null)
						{
							// valueOf throws IllegalArgumentException if the STATUS text names no
							// CacheState constant.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(newStatus);
							setStatusText(state);
							updateCacheMenus();
						}
					}
				}
			}
		}
	}

	/**
	 * Repaints the seek bar from the service every 1000 ms while playing. Each run reposts itself
	 * only if the service is still playing, so a pause, a stop, an unbind, or onStop clearing
	 * seekBar ends the loop. setupSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean setPosition = true;
					// The position is painted only when the service is on this playlist and track.
					// The loop still continues while anything is playing, so it resumes painting
					// if the service moves onto this track.
					if ((playlist == null) || !playlist.isSameAs(audioService.getPlaylist()) ||
						  (audioService.currentTrackIndex != trackIndex))
					{
						setPosition = false;
					}
					if (setPosition)
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					// loop if song is playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};


	/**
	 * True when the service holds this playlist and its current track index equals the shown one,
	 * whether or not it is actually playing. Callers check isPlaying or isPaused themselves where
	 * that matters.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
			   (audioService.currentTrackIndex == trackIndex);
	}


	/**
	 * True whenever the service holds a playlist with the same content as this one, whatever track
	 * it is on.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}


	/**
	 * Compares against the playlist's own current index. When the playlist is the service's
	 * instance, that is the service's current track.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}


	/**
	 * False for a null or empty URI, so an empty getCurrentUri never matches.
	 */
	private boolean isCurrentItem(String fromUri)
	{
		if ((fromUri != null) && (fromUri.length() > 0))
		{
			String currentUri = getCurrentUri();
			if (fromUri.equals(currentUri))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Pauses only when the service is on this playlist and on the shown track. The cache entry is
	 * marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			boolean pause = false;
			if (playlist != null)
			{
				boolean onThisTrack = true;
				if (!playlist.isSameAs(audioService.getPlaylist()) ||
					(audioService.currentTrackIndex != trackIndex))
				{
					onThisTrack = false;
				}
				if (onThisTrack)
				{
					pause = true;
				}
			}
			if (pause)
			{
				if (cacheService != null)
				{
					cacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}


	private void playEpisode(PlayMode mode)
	{
		// ensure that we have a playlist and a valid track index
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			// add the playlist to the audio service
			if (audioService != null)
			{
				// A bound service receives this playlist before any PLAY intent, so the
				// TRACK_INDEX extra refers to it. Without a bound service, only the intents below
				// act.
				audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.prepareTrack(true);
			}

			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				// Local or embedded tracks play at once from the seek bar position. That position
				// is also stored as the cache position.
				if (track.isLocal() || track.isEmbedded())
				{
					// just queue the track into the audio service
					Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.SEEK_TO", progress);
					if (cacheService != null)
					{
						cacheService.setCacheIndex(track.uri, progress);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
					return;
				}
				// Remote tracks that are not stream-only go through the cache: the downloaded copy
				// is played, or the track is streamed, or it is downloaded, depending on the cache
				// state and the mode.
				if (!track.isStreamOnly())
				{
					if (track.isRemote())
					{
						if (cacheService != null)
						{
							if (cacheService.isItemCached(track.uri))
							{
								// play the downloaded file
								Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 2);
								int progress = getSeekProgress();
								intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.SEEK_TO", progress);
								cacheService.setCacheIndex(track.uri, progress);
								// The status says playing unless the service's current item is
								// this one and the service reports that it is streaming.
								CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
								if (audioService != null)
								{
									if (isCurrentItem(audioService.getCurrentItem().uri))
									{
										if (audioService.isStreaming())
										{
											status = CacheItem.CacheState.STREAMING;
										}
									}
								}
								setStatusText(status);
								startAudioService(intent);
							}
							else
							{
								// STREAM mode plays the uncached remote track straight from its
								// URI, resuming at the seek bar position.
								if (mode == PlayMode.STREAM)
								{
									// just queue the track into the audio service
									Intent intent = new Intent("com.ralsator.souratalkahfnasseralqatami.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 2);
									int progress = getSeekProgress();
									intent.putExtra("com.ralsator.souratalkahfnasseralqatami.extra.SEEK_TO", progress);
									cacheService.setCacheIndex(track.uri, progress);
									// The status says streaming unless the service's current item
									// is this one and it reports local playback.
									CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
									if (audioService != null)
									{
										if (isCurrentItem(audioService.getCurrentItem().uri))
										{
											if (audioService.isLocalPlayback())
											{
												status = CacheItem.CacheState.PLAYING;
											}
										}
									}
									setStatusText(status);
									startAudioService(intent);
								}
								else
								{
									// Without STREAM mode, an uncached remote track is downloaded
									// with autoplay (the true argument and the play intent). The current seek position
									// is stored first so playback can resume there. With no
									// network, an error toast is shown and no download starts.
									if (canStartDownload(track.uri))
									{
										// start downloading the file
										String uri = track.uri;
										if ((uri != null) && (uri.length() > 0))
										{
											if (NetworkState.isConnected())
											{
												cacheService.setCacheIndex(track.uri, getSeekProgress());
												if (!cacheService.enqueueDownload(uri, false, true, Podcast27421.createServicePendingIntent(this, playlist, trackIndex, track.title, RequestCodeGenerator.next())))
												{
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											}
											else
											{
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
						else
						{
							// A remote track needs the cache service for every route, so without
							// it only a toast appears.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}


	/**
	 * Called with the PLAY intents built in playEpisode. The same intent is used for binding when
	 * a bind is needed.
	 */
	private void startAudioService(Intent intent)
	{
		// Starting the service keeps it alive independently of the bind. Binding happens here only
		// if not connected and no bind is pending; otherwise the seek bar is refreshed from the
		// service, or by onServiceConnected once it arrives.
		startService(intent);
		if (!audioConnected && !audioBindRequested)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}


	/**
	 * Shared pause handler for the pause button and, while playing, for the buttons container.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}


	/**
	 * Shared play handler for the play button and, while not playing, for the buttons container.
	 * It uses the current playMode.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		// start playback or download of the current track
		@Override
		public void onClick(View view)
		{
			playEpisode(playMode);
			String name = getActivityTitleForAnalytics();
		}
	}


	/**
	 * Position taken from the seek bar, or 0 when the bar cannot be found. playEpisode sends it as
	 * SEEK_TO and stores it as the cache position.
	 */
	private int getSeekProgress()
	{
		int progress = 0;
		if (getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * Built in the constructor and reused for every bind and unbind, which unbindService requires.
	 */
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;


	/**
	 * Applies audio service broadcasts to the shown episode: playback state, position, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// get the broadcast action
			String action = intent.getAction();

			// figure out which event occurred
			if ("com.ralsator.souratalkahfnasseralqatami.broadcast.STATE_CHANGED".equals(action))
			{
				String strPlaybackState = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.STATE");
				int playerType = intent.getIntExtra("com.ralsator.souratalkahfnasseralqatami.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.ralsator.souratalkahfnasseralqatami.extra.CURRENT_ITEM");
				// The state applies only when it comes from player type 2, the playlist's current
				// index is the shown track, and the broadcast item matches the playlist's current
				// item. Any other state resets the seek bar, shows Play and starts the blink.
				if ((playerType == 2) && (playlist != null) && (item != null) &&
					(playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant. Playing also refreshes the go-to item.
					updatePlaybackState(AudioService.PlaybackState.valueOf(strPlaybackState));
					if (AudioService.PlaybackState.valueOf(strPlaybackState) == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetSeekBar();
					setPlayingControls(false);
					startBlink();
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.broadcast.POSITION_CHANGED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FILE");
				// Only positions for the shown URI are applied. Each one is also stored in the
				// cache, so it survives leaving the screen.
				if (isCurrentItem(fromUri))
				{
					int actualPosition = intent.getIntExtra("com.ralsator.souratalkahfnasseralqatami.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(actualPosition);
						setCurrentTimeText(TimeFormatter.formatTime(actualPosition));
					}
					if (cacheService != null)
					{
						cacheService.setCacheIndex(fromUri, actualPosition);
					}
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.broadcast.TRACK_CHANGED".equals(action))
			{
				// The index is -1 when the extra is missing, and showEpisode ignores it then.
				int currentIndex = intent.getIntExtra("com.ralsator.souratalkahfnasseralqatami.extra.TRACK_INDEX", -1);
				if (currentIndex != trackIndex)
				{
					// track changed
					showEpisode(currentIndex);
				}
			}
			else if ("com.ralsator.souratalkahfnasseralqatami.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					// playback error reported by the audio service
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}


	private void setPlayingControls(boolean isPlaying)
	{
		// Exactly one of play and pause is visible, and a tap anywhere on the buttons container
		// does the same as the visible button.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}


	private void updatePlaybackState(AudioService.PlaybackState newState)
	{
		// change the controls depending on playback state
		setPlayingControls(newState == AudioService.PlaybackState.Playing);
		// state stays NONE for Preparing and unknown states. The status text is then left alone,
		// apart from the buffering message.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (newState == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			startBlink();
			// resolveCacheState keeps any cache state other than NONE, so a downloaded track that
			// is playing still shows as downloaded. Only with NONE in the cache does the status
			// say playing.
			state = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
		}
		else if (newState == AudioService.PlaybackState.Paused)
		{
			// The blink stops while paused; Playing, Stopped and Preparing all start it.
			stopBlink();
			state = CacheItem.CacheState.PAUSED;
		}
		else if (newState == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			state = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
		}
		else if (newState == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			// bufferingCheck is a labelled block, used to leave early when there is no playlist or
			// track.
			bufferingCheck:
			{
				if (playlist == null)
				{
					break bufferingCheck;
				}
				AudioItem audioTrack = playlist.getItem(trackIndex);
				if (audioTrack == null)
				{
					break bufferingCheck;
				}
				if (audioTrack.isRemote())
				{
					// Buffering is shown only for a remote track that has no cached copy.
					if ((cacheService == null) || !cacheService.isItemCached(audioTrack.uri))
					{
						// remote track is being buffered
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		if (state != CacheItem.CacheState.NONE)
		{
			setStatusText(state);
		}
	}


	/*
	 * update the status of a given item in the cache
	 */
	private void updateCacheStatus(String uri, CacheItem.CacheState newStatus)
	{
		// Needs a URI, the cache service and a playlist. When the playback position is known, the
		// status and position are stored together. A position of -1, as when the audio service is
		// unbound, stores only the status.
		boolean canUpdate = true;
		if (uri == null)
		{
			canUpdate = false;
		}
		else
		{
			if (cacheService == null)
			{
				canUpdate = false;
			}
			else
			{
				if (playlist == null)
				{
					canUpdate = false;
				}
			}
		}
		if (canUpdate)
		{
			int playbackPosition = -1;
			if (audioService != null)
			{
				playbackPosition = audioService.getPosition();
			}
			if (playbackPosition != -1)
			{
				cacheService.setCacheIndexStatus(uri, playbackPosition, newStatus);
			}
			else
			{
				// we do not know where playback is, just set the status
				cacheService.setItemStatus(uri, newStatus);
			}
		}
	}


	/**
	 * Example: a cached status of DOWNLOADED is returned unchanged, while NONE, or an unbound
	 * cache service, returns newState.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState newState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
		{
			state = cacheService.getItemStatus(uri);
		}
		if (state == CacheItem.CacheState.NONE)
		{
			state = newState;
		}
		return state;
	}


	/**
	 * The time text is reset even when the seek bar cannot be found.
	 */
	private void resetSeekBar()
	{
		if (getSeekBar() != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}


	private void setupSeekBar()
	{
		// Looks the seek bar up again on every call instead of relying on the held field. It then
		// needs a bound service to go on; without one, the listener and buttons are left as they
		// are.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if (audioService == null)
		{
			return;
		}
		boolean onThisTrack = true;
		if ((playlist == null) || !playlist.isSameAs(audioService.getPlaylist()) ||
			(audioService.currentTrackIndex != trackIndex))
		{
			onThisTrack = false;
		}
		// Live mode: the service is ready on this track, so the range, position and total time
		// come from the service, in the same units that seekTo takes.
		if (audioService.isReady() && onThisTrack)
		{
			seekBar.setMax(audioService.getDuration());

			// update the seek position of the track if available
			int seekPosition = audioService.getPosition();
			if (seekPosition > 0)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			// the total play time
			int totalTime = audioService.getDuration();
			if (totalTime > 0)
			{
				setTotalTimeText(TimeFormatter.formatTime(totalTime));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			// loop if song is playing
			if (audioService.isPlaying())
			{
				// Starts the one-second repaint loop. It stops by itself once the service stops
				// playing.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
		else
		{
			// Otherwise shows the cache's saved position for the shown track, or 0.
			AudioItem audioTrack = null;
			if (playlist != null)
			{
				audioTrack = playlist.getItem(trackIndex);
			}
			if ((cacheService != null) && (audioTrack != null))
			{
				int position = cacheService.getCacheIndex(audioTrack.uri);
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				// Without a cache service or a track, only the bar is reset and the time text is
				// left as it is.
				seekBar.setProgress(0);
			}
		}
		// A new listener replaces the previous one on each call, so only one is ever attached.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act. The service seeks only if it is on this track, but the new
				// position is stored in the cache for the shown URI either way. A later play then
				// starts there through getSeekProgress.
				if (fromUser && (audioService != null))
				{
					boolean setPosition = true;
					if ((playlist == null) || !playlist.isSameAs(audioService.getPlaylist()) ||
						(audioService.currentTrackIndex != trackIndex))
					{
						setPosition = false;
					}
					if (setPosition)
					{
						audioService.seekTo(progress);
					}

					// track new seek position
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if (cacheService != null)
					{
						cacheService.setCacheIndex(getCurrentUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// user is changing the song position
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		// Pause is shown only while the service is playing this exact track.
		boolean isPlaying = audioService.isPlaying();
		boolean showPause = true;
		if (!isPlaying || !onThisTrack)
		{
			showPause = false;
		}
		setPlayingControls(showPause);
	}


	private String getCurrentUri()
	{
		// Returns an empty string when no item sits at trackIndex. The receivers reject empty URIs
		// before comparing.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}


	private void updateStatusFor(String uri)
	{
		// Without the cache service, the status text is left unchanged.
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getItemStatus(uri);
			setStatusText(status);
		}
	}

	private void setStatusText(String statusText)
	{
		// Lazy lookup shared with the CacheState overload; onStop clears the held view.
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(statusText);
		}
	}


	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			String text = "";
			// STOPPED and READY show a blank status. Every other state shows its describe text.
			if ((status != CacheItem.CacheState.STOPPED) && (status != CacheItem.CacheState.READY))
			{
				text = status.describe(this);
			}
			statusView.setText(text);
		}
	}


	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}


	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}


	private void updateDownloadProgress(int downloaded, int totalSize)
	{
		// Sizes arrive in kilobytes from the PROGRESS handler.
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(totalSize);
			downloadProgress.setProgress(downloaded);
			// The bar is visible only while incomplete: 512 of 1024 shows it, and 1024 of 1024
			// hides it.
			downloadProgress.setVisibility((downloaded < totalSize) ? View.VISIBLE : View.GONE);
		}
	}


	private void updateGotoItem()
	{
		if (goToCurrentItem != null)
		{
			boolean currentEnabled = goToCurrentItem.isVisible();
			// Visible when the service is bound, a track is shown, the service holds this
			// playlist, and the playlist's current index is not the shown track. The menu is
			// rebuilt only when the visibility actually changes.
			boolean newEnabled = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
			if (currentEnabled != newEnabled)
			{
				goToCurrentItem.setVisible(newEnabled);
				supportInvalidateOptionsMenu();
			}
		}
	}


	private void updateCacheMenus()
	{
		// Each item is toggled only when its visibility differs. The menu is rebuilt once at the
		// end, and only if something changed.
		boolean invalidateMenu = false;
		if ((cacheService != null) && (playlist != null))
		{
			String uri = getCurrentUri();
			boolean remote = false;
			AudioItem track = playlist.getItem(trackIndex);
			if ((track != null) && track.isRemote())
			{
				if (!cacheService.isItemCached(uri))
				{
					remote = true;
				}
			}
			if (downloadItem != null)
			{
				// if files has not been downloaded but can be downloaded
				boolean newVisible = remote && canStartDownload(uri);
				boolean currentVisible = downloadItem.isVisible();
				if (currentVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
			// Here cancel follows isDownloading only, while onPrepareOptionsMenu also shows it for
			// queued items. The invalidate below triggers onPrepareOptionsMenu, whose rule then
			// applies.
			if (cancelDownloadItem != null)
			{
				// if currently downloading
				boolean newVisible = remote && isDownloading(uri);
				boolean currentVisible = cancelDownloadItem.isVisible();
				if (currentVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				// if file has been downloaded
				boolean newVisible = (track != null) && track.isRemote() && cacheService.isItemCached(getCurrentUri());
				boolean currentVisible = deleteItem.isVisible();
				if (currentVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			// disable all download menu items
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidateMenu = true;
				}
			}
		}

		// menu items were modified
		if (invalidateMenu)
		{
			// supportInvalidateOptionsMenu makes the system call onPrepareOptionsMenu, which
			// recomputes these items from scratch.
			supportInvalidateOptionsMenu();
		}
	}


	private void updateFromServiceState()
	{
		// Same mapping as updatePlaybackState, but it reads the state straight from the bound
		// service, so showEpisode resyncs the controls without waiting for a broadcast. The
		// buttons here follow isPlaying alone; in the Playing case setupSeekBar then narrows them
		// to this track.
		if (audioService != null)
		{
			boolean isPlaying = audioService.isPlaying();
			setPlayingControls(isPlaying);
			AudioService.PlaybackState newState = audioService.getPlaybackState();
			CacheItem.CacheState status = CacheItem.CacheState.NONE;
			if (newState == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				startBlink();
				status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
			}
			else if (newState == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				status = CacheItem.CacheState.PAUSED;
			}
			else if (newState == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();
				status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
			}
			else if (newState == AudioService.PlaybackState.Preparing)
			{
				startBlink();
				bufferingCheck:
				{
					if (playlist == null)
					{
						break bufferingCheck;
					}
					AudioItem audioTrack = playlist.getItem(trackIndex);
					if (audioTrack == null)
					{
						break bufferingCheck;
					}
					if (audioTrack.isRemote())
					{
						if ((cacheService == null) || !cacheService.isItemCached(audioTrack.uri))
						{
							// remote track is being buffered
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			if (status != CacheItem.CacheState.NONE)
			{
				setStatusText(status);
			}
		}
	}
}
