/*
 * Checks AudioService as the Audio221770 and Podcast27421 screens drive it. setUp registers a
 * ten-second MediaInfo for the asset key and for each remote file name, then binds the service.
 * Tests act through the screens' views, menus and context-menu callbacks, then wait on the
 * service's state. To finish a track, the main looper is advanced past its length. tearDown
 * destroys the service and clears the registered cache maps, since both persist between tests.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;

//*****************************************************************************
//
// Playback (AudioService) as the audio screen and the podcast list drive it
// (the episode screen's in PodcastEpisodeTest): play, pause, stop,
// next and previous, completion under each repeat mode, an unplayable track,
// and a PLAY that arrives before its playlist. MediaPlayer is Robolectric's
// shadow: each data source answers with a 10 s track.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String HOST = "http://localhost:8765/";
    /**
     * Track length given to every registered source; finishTrack advances the clock 500 ms beyond
     * it, to 10500 ms.
     */
    private static final int TRACK_MS = 10000;

    private AudioService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.startHost();
        // A preparation delay of 0, so prepare completes without advancing the clock.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        // Assets are opened as a file descriptor (one answer for both).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // All assets map to the key "asset" through the transform, so this one entry covers every
        // asset row.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FileDescriptor(), 0, 0), info);
        // Only these host paths get media info. The URLs used in the tests must be among them, or
        // carry an exception as in the unplayable-track test.
        for (String file : new String[]{"track.ogg", "stream", "episode1.ogg", "episode2.ogg", "episode3.ogg"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + file), info);
        service = TestSupport.bind(AudioService.class);
    }

    // Statics outlive the test: leave no playing service and no shared cache map behind.
    @After
    public void tearDown() {
        // Stops the bound service directly, since no framework teardown ends it between tests.
        service.onDestroy();
        // Passing null unregisters the map for each file name the screens use, so the next test
        // loads fresh state.
        for (String file : new String[]{"audio_cache.dat", "Audio221770_cache.dat", "Podcast27421_cache.dat"})
            AudioCacheService.registerCacheMap(file, null);
    }

    /**
     * Play, pause and stop from the audio screen. It checks the play/pause button swap, the title
     * in the header, and the foreground notification while playing. Paused, the service leaves the
     * foreground but keeps the title; stopped, it clears the title to "".
     */
    @Test
    public void audioScreenPlaysPausesAndStops() throws Exception {
        Audio221770 screen = audioScreen();

        click(screen, R.id.play);
        TestSupport.waitFor(service::isPlaying);
        // The first row is an asset, so playback is local rather than streaming.
        assertTrue(service.isLocalPlayback());
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        assertEquals(service.getCurrentItem().title, text(screen, R.id.track_title));
        // The ongoing notification opens the list's screen.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // getSavedIntent recovers the Intent inside the PendingIntent, so its target and extras
        // can be checked.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio221770.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        click(screen, R.id.pause);
        TestSupport.waitFor(service::isPaused);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        assertEquals(service.getCurrentItem().title, text(screen, R.id.track_title));

        click(screen, R.id.play);
        TestSupport.waitFor(service::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.stop);
        TestSupport.waitFor(service::isStopped);
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        assertEquals("", text(screen, R.id.track_title));
    }

    /**
     * The podcast list drives playback through its row context menu. Row 0's status text follows
     * STREAMING, PAUSED and STOPPED, each shown as that state's describe() text.
     */
    @Test
    public void podcastListPlaysPausesAndStops() throws Exception {
        Podcast27421 screen = podcastScreen();

        // The row's context menu (group ids of populateContextMenu: 15 play, 16 pause, 17 stop).
        screen.onContextItemSelected(rowMenuItem(15, 0));
        TestSupport.waitFor(service::isPlaying);
        // Episodes are not cached in this test, so playing row 0 streams it.
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING.describe(screen), rowStatus(screen, 0));

        screen.onContextItemSelected(rowMenuItem(16, 0));
        TestSupport.waitFor(service::isPaused);
        assertEquals(CacheItem.CacheState.PAUSED.describe(screen), rowStatus(screen, 0));

        screen.onContextItemSelected(rowMenuItem(17, 0));
        TestSupport.waitFor(service::isStopped);
        assertEquals(CacheItem.CacheState.STOPPED.describe(screen), rowStatus(screen, 0));
    }

    /**
     * Next and previous move the service's index and the playlist's own current index together,
     * and the header shows the new title.
     */
    @Test
    public void nextAndPreviousChangeThePlayingTrack() throws Exception {
        Audio221770 screen = audioScreen();
        Playlist list = service.getPlaylist();
        screen.onItemClick(0);
        TestSupport.waitFor(service::isPlaying);

        click(screen, R.id.next);
        TestSupport.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 1);
        // The Playlist object captured before playback also reports index 1, so the list's
        // position moves with the service.
        assertEquals(1, list.getCurrentIndex());
        assertEquals(list.getItem(1).title, text(screen, R.id.track_title));

        click(screen, R.id.prev);
        TestSupport.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 0);
        assertEquals(list.getItem(0).title, text(screen, R.id.track_title));
    }

    /**
     * Completion under each repeat mode with the seven-row list. OFF moves on and stops after the
     * last track, ONE_TRACK replays the same track from its start, and ALL_TRACKS wraps from the
     * last to the first.
     */
    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        Audio221770 screen = audioScreen();
        // With seven rows, last is 6, so the OFF case starts at index 5.
        int last = service.getPlaylist().size() - 1;

        // OFF: on to the next track, and stop after the last.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToEnd(screen, last - 1);
        assertTrue(service.isPlaying());
        assertEquals(last, service.currentTrackIndex);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));

        // ONE_TRACK: the same track again, from its start.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        // A position below 5000 ms, half of TRACK_MS, shows the track restarted rather than
        // carrying on past its end.
        assertTrue(service.getPosition() < TRACK_MS / 2);

        // ALL_TRACKS: from the last back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd(screen, last);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void unplayableTrackGivesErrorAndTheScreensMessage() throws Exception {
        // Preparing this source throws an IOException, so the remote row cannot be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "track.ogg"), new IOException("no decoder"));
        Audio221770 screen = audioScreen();
        // The row is found by its uri, not by a fixed index, so the test holds if rows move.
        int index = service.getPlaylist().indexOfUri(HOST + "track.ogg");
        String message = screen.getString(R.string.error_unable_to_play_track,
                service.getPlaylist().getItem(index).title);

        screen.onItemClick(index);
        // The header shows the error message formatted with the track's title in place of the
        // title.
        TestSupport.waitFor(() -> message.equals(text(screen, R.id.track_title)));
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
    }

    /**
     * After its playlist is dropped, a PLAY request from the podcast screen's PendingIntent makes
     * the service load the saved list first. The reloaded list is a new object with the same
     * contents, and index 2 plays episode1.ogg.
     */
    @Test
    public void playWithoutItsPlaylistLoadsTheSavedListFirst() throws Exception {
        Podcast27421 screen = podcastScreen();
        Playlist shown = service.getPlaylist();
        // The saved playlist file must exist before the in-memory list is dropped, or the service
        // would have nothing to load.
        TestSupport.waitFor(() -> new File(screen.getFilesDir(), "Podcast27421_playlist.json").exists());
        service.setPlaylist(null);

        Podcast27421.createServicePendingIntent(screen, shown, 2, "Episode 1", 1).send();
        TestSupport.waitFor(service::isPlaying);
        assertNotSame(shown, service.getPlaylist());
        assertTrue(shown.isSameAs(service.getPlaylist()));
        assertEquals(2, service.currentTrackIndex);
        assertEquals(HOST + "episode1.ogg", service.getCurrentItem().uri);
    }

    //*************************************************************************
    // Helpers.
    //*************************************************************************

    private Audio221770 audioScreen() throws Exception {
        Audio221770 screen = Robolectric.buildActivity(Audio221770.class).setup().get();
        // Seven entries means the feed episodes are in the list, not only the static rows.
        TestSupport.waitFor(() -> service.getPlaylist() != null && service.getPlaylist().size() == 7);
        return screen;
    }

    private Podcast27421 podcastScreen() throws Exception {
        Podcast27421 screen = Robolectric.buildActivity(Podcast27421.class).setup().get();
        // The podcast list holds three episodes.
        TestSupport.waitFor(() -> service.getPlaylist() != null && service.getPlaylist().size() == 3);
        return screen;
    }

    private void playToEnd(Audio221770 screen, int index) throws Exception {
        screen.onItemClick(index);
        TestSupport.waitFor(() -> service.isPlaying() && service.currentTrackIndex == index);
        finishTrack();
    }

    private static void finishTrack() throws Exception {
        // Advancing 10500 ms carries a ten-second track past its end, so the completion handling
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 500));
        TestSupport.waitFor(() -> true);
    }

    private static MenuItem rowMenuItem(int group, int position) {
        // The position goes in as the item id and the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rowStatus(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measure and layout create the view holders; 800 px is enough for the three episode rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.episode_status)).getText().toString();
    }
}
