/*
 * Tests playlist building and playlist navigation. The screen tests start Audio221770 or
 * Podcast27421 through Robolectric and poll the RecyclerView adapter until both playlist managers
 * are idle. They then edit the saved JSON file to see whether the next start loads that file or
 * expands the feed again. The cursor tests build Playlists of asset tracks in memory. The
 * expansion tests serve RSS from a JDK HttpServer on a free port; the two latches let a test
 * cancel while a download hangs, and tearDown opens the hang.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

//*****************************************************************************
//
// The playlist jobs: both list screens build their lists through their
// playlist managers (expanding the stand-in host's feed, then loading the
// saved file), and the rules the lists rest on.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Set only by serve and stopped in tearDown; it stays null in tests that serve nothing.
     */
    private HttpServer server;
    /**
     * Counted down by the handler on the first request, so a test knows the download has begun
     * before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back a null-body response. It is counted down in tearDown so a handler still waiting
     * returns at once instead of after its 10-second limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Released before stopping, so a handler blocked on the latch can finish. stop(0) does not
        // wait for open exchanges.
        release.countDown();
        if (server != null)
            server.stop(0);
    }

    //*************************************************************************
    // The screens.
    //*************************************************************************

    @Test
    public void audioScreenExpandsItsFeedThenLoadsTheSavedList() throws Exception {
        // A null title accepts any first row. The seven rows mix asset, stream and feed entries:
        // index 3 is a STREAM, and the expanded feed episodes sit at 4 to 6, newest first.
        List<AudioItem> tracks = start(Audio221770.class, null);
        assertEquals(7, tracks.size());
        assertEquals("track1.ogg", tracks.get(0).uri);
        assertEquals(AudioItem.TrackType.STREAM, tracks.get(3).trackType);
        assertEquals("http://localhost:8765/episode3.ogg", tracks.get(4).uri);
        assertEquals("Episode 1", tracks.get(6).title);
        // The first start expands the list and writes it to the file, which the manager records as
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio221770_PlaylistManager.readStatus(TestSupport.app()));

        // An age of 0 keeps the file fresh, and waiting for "Saved title" proves the second start
        // read the file rather than the feed.
        editSavedFile("Audio221770_playlist.json", 0);
        assertEquals("Saved title", start(Audio221770.class, "Saved title").get(0).title);
    }

    @Test
    public void podcastScreenExpandsLoadsAndReexpandsAStaleFile() throws Exception {
        List<AudioItem> episodes = start(Podcast27421.class, null);
        assertEquals(3, episodes.size());
        AudioItem first = episodes.get(0);
        assertEquals("Episode 3", first.title);
        assertEquals("http://localhost:8765/episode3.ogg", first.uri);
        assertEquals(4, first.durationSeconds);
        assertEquals("Stand-in Podcast", first.album);
        assertEquals("Stand-in Host", first.artist);
        assertEquals("Wed, 02 Dec 2026 08:00:00 GMT", first.date);
        assertTrue(first.isDownloadable());
        // An episode with no description keeps null, not an empty string.
        assertNull(episodes.get(2).description);

        // A second start loads the saved file (younger than a day).
        editSavedFile("Podcast27421_playlist.json", 0);
        assertEquals("Saved title", start(Podcast27421.class, "Saved title").get(0).title);
        // The episode screen gets the same list from the manager.
        assertEquals("Saved title", Podcast27421_PlaylistManager.getLoadedPlaylist().getItem(0).title);

        // A file older than a day is stale: the feed is expanded again and saved.
        long written = editSavedFile("Podcast27421_playlist.json", TimeUnit.DAYS.toMillis(2));
        // Waiting for "Episode 3" as the first title shows that the feed's list replaced the
        // edited file.
        assertEquals("Episode 3", start(Podcast27421.class, "Episode 3").get(0).title);
        // A timestamp newer than the edited one proves the file was written again.
        assertTrue(new JSONObject(read("Podcast27421_playlist.json")).getLong("timestamp") > written);
    }

    @Test
    public void aSavedFileThatIsNoPlaylistEndsInErrorLoading() throws Exception {
        Application app = TestSupport.app();
        List<String> statuses = new ArrayList<>();
        // Listens for both managers' not-loaded actions. Audio221770 exposes its action as a
        // constant, while Podcast27421's is built from its action prefix.
        IntentFilter filter = new IntentFilter(Audio221770_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Podcast27421_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts sent with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both managers' broadcasts are read with Audio221770's EXTRA_STATUS key, so they
                // share that key.
                statuses.add(intent.getStringExtra(Audio221770_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        // Overwrites both saved files with text that is not JSON.
        for (String name : new String[]{"Audio221770_playlist.json", "Podcast27421_playlist.json"})
            Files.write(new File(app.getFilesDir(), name).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));

        app.startService(Audio221770_PlaylistManager.createLoadIntent(app, "Audio221770_playlist.json"));
        app.startService(Podcast27421_PlaylistManager.createLoadIntent(app, "Podcast27421_playlist.json"));
        // Handles the two load intents started above before the collected statuses are checked.
        TestSupport.runStartedServices();
        // Exactly one ERROR_LOADING per manager, in the order the loads were started.
        assertEquals(List.of("ERROR_LOADING", "ERROR_LOADING"), statuses);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio221770_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast27421_PlaylistManager.readStatus(app));
    }

    // Starts the screen as the launcher does, runs the services it starts
    // until its list holds a first title (any, when null), then stops it.
    private static List<AudioItem> start(Class<? extends Activity> screen, String firstTitle) throws Exception {
        // Started before the screen is built, so the feed the screen expands can be fetched.
        TestSupport.startHost();
        TestSupport.bind(AudioService.class);
        TestSupport.bind(AudioCacheService.class);
        // setup() takes the screen through create, start and resume, which begins the manager's
        // expand or load.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        List<AudioItem> items = new ArrayList<>();
        // Rebuilds items on every poll, because the adapter and its contents can change between
        // polls. The adapter may be either an ItemCallbacks or an EpisodeAdapter.
        TestSupport.waitFor(() -> {
            items.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
                items.add(list.getAdapter() instanceof ItemCallbacks ? ((ItemCallbacks) list.getAdapter()).getItem(i)
                        : ((EpisodeAdapter) list.getAdapter()).getItem(i));
            // Also waits until both managers are idle, so a save still in progress cannot spill
            // into the next step.
            return !items.isEmpty() && (firstTitle == null || firstTitle.equals(items.get(0).title))
                    && !Audio221770_PlaylistManager.isSavingOrExpanding(TestSupport.app())
                    && !Podcast27421_PlaylistManager.isSavingOrExpanding(TestSupport.app());
        });
        // Tearing the screen down can start more services; they are run before returning so the
        // next step starts settled.
        controller.pause().stop().destroy();
        TestSupport.runStartedServices();
        return items;
    }

    // Renames the first track of a saved list and makes the file older by
    // the given age; returns the new timestamp.
    private static long editSavedFile(String name, long age) throws Exception {
        // Needs a file already saved by an earlier start.
        JSONObject json = new JSONObject(read(name));
        json.getJSONArray("tracks").getJSONObject(0).put("title", "Saved title");
        // The saved timestamp is what the age check reads. For example, an age of two days puts it
        // past the one-day limit.
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(new File(TestSupport.app().getFilesDir(), name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Returned so a caller can check that a later save wrote a newer timestamp.
        return json.getLong("timestamp");
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(TestSupport.app().getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    //*************************************************************************
    // Cursor moves.
    //*************************************************************************

    @Test
    public void sequentialMovesStopOrWrapAtBothEnds() {
        // Three asset tracks, with no repeat or shuffle set.
        Playlist playlist = list("a", "b", "c");
        // Without a repeat mode, previous at the first track fails.
        assertFalse(playlist.previous());
        // The first automatic next on a fresh list succeeds and lands on index 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last track, next without repeat fails and leaves the index unchanged.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, next from index 2 wraps to 0, and previous from 0 wraps back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // One track repeats when it ends; the user still moves on (and wraps).
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next ignores ONE_TRACK and wraps from 2 to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledMovesPlayEachTrackOnceFromTheCurrentOne() {
        // The shuffle order starts at the current track, index 3, so previous has nothing before
        // it.
        Playlist playlist = list("a", "b", "c", "d", "e");
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        assertEquals(3, (int) playlist.shuffleOrder.get(0));
        assertFalse(playlist.previous());

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Each manual next must reach an index not seen before, until the order runs out and next
        // returns false.
        while (playlist.next(Playlist.AdvanceMode.MANUAL))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(5, played.size());
        // The loop ends on the last entry of the shuffle order.
        assertEquals(playlist.shuffleOrder.get(4), (Integer) playlist.getCurrentIndex());

        // With ALL_TRACKS, next wraps to the start of the shuffle order (index 3), and previous
        // wraps back to its last entry.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffleOrder.get(4), (Integer) playlist.getCurrentIndex());
    }

    /**
     * Each name serves as the track's file, title and description, and every track is typed
     * "asset".
     */
    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("test", "Test").addTracks(files, files, files, types).build();
    }

    //*************************************************************************
    // Feed expansion.
    //*************************************************************************

    @Test
    public void feedItemsWithoutEnclosureAreSkippedAndOtherEntriesKeepTheirPlace() throws Exception {
        // The first item has no enclosure, so only "Talk" should come out of this feed.
        String feed = serve("<rss version=\"2.0\"><channel><title>Extra</title>"
                + "<item><title>Notes only</title><description>No audio.</description></item>"
                + "<item><title>Talk</title><enclosure url=\"http://localhost/talk.ogg\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>");
        // The four arrays are parallel: files, titles, descriptions and types. The feed entry is
        // replaced in place by its episodes, and the asset follows them.
        Playlist playlist = new Playlist.PlaylistExpander("extra", "Extra")
                .addTracks(new String[]{feed, "track1.ogg"}, new String[]{"Feed", "One"},
                        new String[]{"", ""}, new String[]{"feed", "asset"})
                .build();
        // Two items: the one episode from the feed plus the asset.
        assertEquals(2, playlist.size());
        assertEquals("Talk", playlist.getItem(0).title);
        // The episode's album comes from the channel title.
        assertEquals("Extra", playlist.getItem(0).album);
        assertEquals("track1.ogg", playlist.getItem(1).uri);
    }

    @Test
    public void cancelledExpandGivesNoPlaylist() throws Exception {
        // Cancelled while the feed is downloading.
        String feed = serve(null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("slow", "Slow");
        // addTracks blocks on the download, so it runs on its own thread while the test cancels.
        Thread worker = new Thread(() -> expander.addTracks(new String[]{feed}, new String[]{"Feed"},
                new String[]{""}, new String[]{"feed"}));
        worker.start();
        // Waits until the request has reached the server, so the cancel happens while the download
        // is in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        expander.cancel();
        // The cancel has to end the blocked download; the join is bounded to 10 seconds.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds nothing.
        assertNull(expander.build());

        // A CANCEL the manager hears before its EXPAND: the staged list stays and nothing is saved.
        Playlist staged = new Playlist.PlaylistExpander("Podcast27421/podcast_playlist_2", "Podcast").build();
        Podcast27421_PlaylistManager.setLoadedPlaylist(staged);
        String prefix = Podcast27421_PlaylistManager.getActionPrefix();
        // Calling onStartCommand directly records the CANCEL without handling it. The EXPAND is
        // then handled by hand as if it had been queued after the CANCEL.
        Podcast27421_PlaylistManager manager = Robolectric.buildIntentService(Podcast27421_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        Intent expand = new Intent(prefix + "action.EXPAND");
        // The key prefix for the EXPAND extras, written out in full.
        String extra = "com.ralsator.souratalkahfnasseralqatami.PlaylistManager.extra.";
        expand.putExtra(extra + "FILES_RES_ID", R.array.Podcast27421_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Podcast27421_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast27421_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast27421_track_types);
        expand.putExtra(extra + "FILENAME", "Podcast27421_playlist.json");
        expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);
        // Compares by identity: the staged object itself must still be the loaded playlist.
        assertTrue(Podcast27421_PlaylistManager.getLoadedPlaylist() == staged);
        // SAVE_AFTER_EXPANDING is true, yet no file may be written.
        assertFalse(new File(TestSupport.app().getFilesDir(), "Podcast27421_playlist.json").exists());
    }

    // Serves one feed on a free localhost port; a null body answers only
    // once the test ends (a download that hangs).
    private String serve(String body) throws Exception {
        // Port 0 makes the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // A null body waits up to 10 seconds on release before answering.
                if (body == null)
                    release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            // After its wait, a null body is answered with an empty rss element.
            byte[] bytes = (body == null ? "<rss/>" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The context "/" matches any path, so /feed.xml is only a name in the URL.
        return "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
    }
}
