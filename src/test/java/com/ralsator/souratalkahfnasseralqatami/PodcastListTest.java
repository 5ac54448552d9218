/*
 * Drives the episode list activity under Robolectric against the local HTTP host that TestSupport
 * serves, checking row texts, a tap, the long-press context menu and the options menu. The setup
 * registers media info for three episodes and binds the cache and audio services before the
 * activity starts, so that the activity's bindService calls reach those same instances. It then
 * waits until the adapter holds three rows. Each test changes service state directly (cache index,
 * item status) or through menu clicks, then lays the window out again so the RecyclerView rebinds
 * before rows are read. The static layout helper is also used by PodcastPreferencesTest.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

//*****************************************************************************
//
// The episode list (Podcast27421): rows from the stand-in feed with their
// download state and resume position, a tap, the row context menu and the
// options menu, with the services run as Android would run them.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * URI of the episode shown in row 0, since the rows run newest first: Episode 3 is at position
     * 0 and Episode 1 at position 2.
     */
    static final String EPISODE3 = "http://localhost:8765/episode3.ogg";

    private Podcast27421 activity;
    private RecyclerView list;
    /**
     * The running instances bound in setup; state set on them is what the activity's rows and
     * menus read, because the activity's bindings connect to these same objects.
     */
    private AudioCacheService cache;
    private AudioService audio;

    @Before
    public void startList() throws Exception {
        // startHost returns at once when a server is already up, so each test's setup reuses the
        // one server.
        TestSupport.startHost();
        for (int i = 1; i <= 3; i++) {
            // ShadowMediaPlayer needs media info registered for a data source before a player can
            // prepare it; each episode is declared 4000 ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/episode" + i + ".ogg"),
                    new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        // Binding must come before buildActivity, or the activity's bindService would find no
        // registered connection; binding AudioService also binds the cache, and both calls resolve
        // to the single instance TestSupport keeps per class.
        cache = TestSupport.bind(AudioCacheService.class);
        audio = TestSupport.bind(AudioService.class);
        activity = Robolectric.buildActivity(Podcast27421.class).setup().get();
        list = activity.findViewById(R.id.recycler);
        // The feed loads asynchronously; waitFor runs started services and the main looper until
        // three rows exist, failing after 10 s.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // A measure and layout pass makes the RecyclerView create its child views; without it
        // getChildAt would return null.
        layout();
    }

    @Test
    public void rowsShowTheEpisodesAndATapOpensOne() throws Exception {
        assertEquals("Episode 3", text(0, R.id.episode_title));
        assertEquals("Episode 1", text(2, R.id.episode_title));
        assertFalse(text(0, R.id.episode_date).isEmpty());
        // With no cache entry for the episode, both the status and the resume position texts are
        // empty.
        assertEquals("", text(0, R.id.episode_status));
        assertEquals("", text(0, R.id.episode_position));

        // The episode screen receives the tapped row's position as TRACK_INDEX, here 2.
        list.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast27421_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void rowTextFollowsEachDownloadStateAndTheResumePosition() throws Exception {
        // A resume position of 65000 ms, which the row shows as 1:05 (65 s is 1 minute 5 seconds).
        cache.setCacheIndex(EPISODE3, 65000);
        // The expected text comes from describe() for each state, so the loop checks that the row
        // uses that mapping; the assert message names the failing state.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            cache.setItemStatus(EPISODE3, state);
            layout();
            assertEquals(state.name(), state.describe(activity), text(0, R.id.episode_status));
        }
        // The position text is unaffected by the status changes in the loop above.
        assertEquals("1:05", text(0, R.id.episode_position));
        cache.setItemStatus(EPISODE3, CacheItem.CacheState.DOWNLOADED);
        layout();
        assertEquals("Downloaded", text(0, R.id.episode_status));
        cache.setItemStatus(EPISODE3, CacheItem.CacheState.NONE);
        layout();
        assertEquals("", text(0, R.id.episode_status));
    }

    @Test
    public void contextMenuOffersWhatTheRowStateAllows() throws Exception {
        int downloadAndPlay = R.string.audio_context_menu_download_and_play, download = R.string.audio_context_menu_download;
        // A row with nothing cached and nothing playing offers exactly these three items, in this
        // order.
        assertEquals(titles(downloadAndPlay, download, R.string.audio_context_menu_stream), menu(0));

        // select lays out, opens the row's menu by a long press, clicks the item with this title
        // and idles the main looper.
        select(0, R.string.audio_context_menu_stream);
        TestSupport.waitFor(() -> audio.isPlaying());
        assertEquals(EPISODE3, audio.getCurrentItem().uri);
        // While it streams, it may be downloaded but not downloaded and played (Rewind may follow).
        assertEquals(titles(download, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop), menu(0).subList(0, 3));

        select(0, R.string.audio_context_menu_pause);
        TestSupport.waitFor(() -> audio.isPaused());
        // Once paused, Pause is no longer offered for the row.
        assertFalse(menu(0).contains(activity.getString(R.string.audio_context_menu_pause)));

        select(0, R.string.audio_context_menu_stop);
        TestSupport.waitFor(() -> audio.isStopped());

        // Runs the service starts recorded during playback, so the next getNextStartedService
        // below reads the download's start and not an older one.
        TestSupport.runStartedServices();
        cache.setCacheIndex(EPISODE3, 0); // no Rewind below
        // The download's start is recorded but not run here, so the item has not yet reached
        // DOWNLOADING.
        select(0, download);
        // The download waits unrun; the downloader reports DOWNLOADING once it starts.
        assertTrue(shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName().endsWith("FileDownloader"));
        // While the download is queued, only Stream is offered.
        assertEquals(titles(R.string.audio_context_menu_stream), menu(0));
        // Sets the state the downloader would report, which replaces the menu with a single Cancel
        // item.
        cache.setItemStatus(EPISODE3, CacheItem.CacheState.DOWNLOADING);
        assertEquals(titles(R.string.audio_context_menu_cancel_download), menu(0));
        select(0, R.string.audio_context_menu_cancel_download);
        // Cancelling records a service start whose action ends in CANCEL and whose FROM_URI extra
        // names the episode.
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertTrue(cancel.getAction().endsWith("FileDownloader.action.CANCEL"));
        assertEquals(EPISODE3, cancel.getStringExtra("com.ralsator.souratalkahfnasseralqatami.extra.FROM_URI"));

        // Episode 2 (row 1) gets a resume position of 1500 ms, which makes Rewind appear; choosing
        // it resets the index to 0.
        cache.setCacheIndex("http://localhost:8765/episode2.ogg", 1500);
        assertTrue(menu(1).contains(activity.getString(R.string.audio_context_menu_rewind)));
        select(1, R.string.audio_context_menu_rewind);
        assertEquals(0, cache.getCacheIndex("http://localhost:8765/episode2.ogg"));

        // A download that runs: the row shows it, and the menu offers play and delete instead.
        select(2, download);
        // Here waitFor runs the downloader's start, which fetches the file from the local host;
        // layout runs inside the loop so the row rebinds each time the condition is checked.
        TestSupport.waitFor(() -> {
            layout();
            return text(2, R.id.episode_status).equals("Downloaded");
        });
        assertEquals(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), menu(2));
    }

    @Test
    public void optionsMenuRunsItsActions() throws Exception {
        // With nothing playing, going to the current track starts no activity.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each repeat item sets the mode on the bound audio service.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        // The repeat indicator's taps cycle from the current mode.
        View repeat = new View(activity);
        repeat.setId(R.id.indicator_repeat);
        // Starting from OFF, successive taps cycle ONE_TRACK, ALL_TRACKS, then back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // onClick is given a bare View that carries only the indicator's id.
            activity.onClick(repeat);
            assertEquals(mode, audio.getRepeatMode());
        }

        // Row 1 is Episode 2, so going to the current track opens it with TRACK_INDEX 1.
        select(1, R.string.audio_context_menu_stream);
        TestSupport.waitFor(() -> audio.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(activity).clickMenuItem(R.id.stop);
        TestSupport.waitFor(() -> audio.isStopped());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // peek leaves the EXPAND start queued, so waitFor below runs it; the condition holds once
        // no started service remains.
        Intent expand = shadowOf(activity).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("Podcast27421.PlaylistManager.action.EXPAND"));
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedService() == null);
        layout();
        // After the refresh the list still holds three rows, newest first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Episode 3", text(0, R.id.episode_title));
    }

    /**
     * Lays out first so the row's child view exists before it is long-pressed.
     */
    private List<String> menu(int row) {
        layout(activity);
        return menu(list.getChildAt(row));
    }

    private void select(int row, int titleId) {
        layout(activity);
        select(list.getChildAt(row), activity.getString(titleId));
    }

    // The titles of a view's context menu, opened by a long press as a user would.
    static List<String> menu(View view) {
        // Clears the recorded dialogs so getLatestDialog returns the one this long press opens,
        // not an earlier menu.
        ShadowDialog.reset();
        // performLongClick returns true only when a listener handled it, so this asserts the row
        // has a context menu at all.
        assertTrue(view.performLongClick());
        // The context menu appears as an AlertDialog whose list items are the MenuItems.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    static void select(View view, String title) {
        List<String> titles = menu(view);
        // On failure, the message lists the titles that were offered.
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(titles.indexOf(title));
        // Idles so the work the click posts to the main looper runs before the caller checks its
        // effects.
        TestSupport.idle();
    }

    /**
     * Resolves string ids to their titles, keeping order, for comparison with menu().
     */
    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(activity.getString(id));
        }
        return titles;
    }

    private void layout() {
        layout(activity);
    }

    /**
     * Idles the main looper first so pending adapter updates land, then measures the decor view at
     * exactly 480 by 800 and lays it out, so visible rows are created or rebound.
     */
    static void layout(Activity activity) {
        TestSupport.idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * Throws if the row has no child view yet, which is why callers lay out first.
     */
    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
