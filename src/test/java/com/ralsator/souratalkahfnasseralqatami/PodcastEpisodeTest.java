/*
 * Tests the episode screen as it is opened from the Podcast27421 list. Each test starts the host,
 * registers media info for the three episode URLs with ShadowMediaPlayer, binds the cache and
 * audio services and waits for three rows. open taps a row, builds the episode screen from the
 * intent the tap starts, and records every change to the status text, so short-lived states such
 * as download progress can be checked afterwards. The tests then drive the screen's buttons, menu
 * and seek bar and check both the views and the services.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

//*****************************************************************************
//
// The episode screen (Podcast27421_Episode), opened from the list as a user
// would: what it shows, playback by the default play mode, and the download,
// cancel and delete that its context menu and the services drive.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
    /**
     * The URI of row 2, which the screen shows as "Episode 1", the last of three.
     */
    static final String EPISODE1 = "http://localhost:8765/episode1.ogg";

    private Podcast27421 list;
    private AudioCacheService cache;
    private AudioService audio;
    /**
     * Filled by the watcher set up in open, so texts that were replaced before an assertion can
     * still be checked.
     */
    private final List<String> statusTexts = new ArrayList<>();

    @Before
    public void startList() throws Exception {
        TestSupport.startHost();
        for (int i = 1; i <= 3; i++) {
            // MediaInfo(2000, 0) gives a duration of 2000 ms with no preparation delay, which
            // matches the "0:02" total and the seek bar maximum of 2000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/episode" + i + ".ogg"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        cache = TestSupport.bind(AudioCacheService.class);
        audio = TestSupport.bind(AudioService.class);
        list = Robolectric.buildActivity(Podcast27421.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Three rows means the feed has been expanded.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
    }

    // Taps the list row and opens the episode screen the tap asks for.
    private ActivityController<Podcast27421_Episode> open(int row) {
        // Laid out first so getChildAt returns row views.
        PodcastListTest.layout(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The click only records the intent to open the screen; the screen is then built from that
        // intent here.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast27421_Episode> screen = Robolectric.buildActivity(Podcast27421_Episode.class, intent).setup();
        ((TextView) screen.get().findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                statusTexts.add(s.toString());
            }
        });
        // Runs the services the screen's setup started.
        TestSupport.runStartedServices();
        return screen;
    }

    @Test
    public void showsAnEpisodeWithoutDescriptionAtItsSavedPosition() throws Exception {
        // Saves a position of 1500 ms. The screen shows it as seek bar progress 1500 and as
        // "0:01", with the 0.5 s dropped.
        cache.setCacheIndex(EPISODE1, 1500);
        Podcast27421_Episode screen = open(2).get();

        assertEquals("Episode 1", text(screen, R.id.title_text));
        // Row 2 is the third of the three episodes.
        assertEquals("3 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).length() > 0);
        // An episode with no description shows the no_description text.
        assertEquals(screen.getString(R.string.no_description), text(screen, R.id.description_text));
        assertEquals("0:02", text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playsByTheDefaultModeAndFollowsTheService() throws Exception {
        cache.setCacheIndex(EPISODE1, 1500);
        ActivityController<Podcast27421_Episode> controller = open(2);
        Podcast27421_Episode screen = controller.get();

        // The default mode streams, so the status reads streaming at once.
        screen.findViewById(R.id.play).performClick();
        assertEquals(screen.getString(R.string.cache_state_streaming), text(screen, R.id.status_text));
        TestSupport.waitFor(() -> audio.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        // Playback starts from the saved 1500 ms and stays below the 2000 ms end.
        assertTrue(audio.getPosition() >= 1500 && audio.getPosition() < 2000);
        // The ongoing notification opens the episode screen.
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast27421_Episode.class.getName(), open.getComponent().getClassName());

        screen.findViewById(R.id.pause).performClick();
        TestSupport.waitFor(() -> audio.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.cache_state_paused), text(screen, R.id.status_text));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true. The seek moves the player and also
        // updates the saved cache index.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        TestSupport.idle();
        assertEquals(500, audio.getPosition());
        assertEquals(500, cache.getCacheIndex(EPISODE1));

        // Rewind sets both the player and the seek bar back to 0.
        shadowOf(screen).clickMenuItem(R.id.rewind);
        TestSupport.idle();
        assertEquals(0, audio.getPosition());
        assertEquals(0, seekBar.getProgress());

        // Another row opens in the same screen; "go to current track" returns to the one playing.
        PodcastListTest.layout(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // newIntent delivers the tap to the existing screen instance instead of building another.
        controller.newIntent(shadowOf(list).getNextStartedActivity());
        assertEquals("Episode 3", text(screen, R.id.title_text));
        assertEquals("The third tone.", text(screen, R.id.description_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 1", text(screen, R.id.title_text));

        shadowOf(screen).clickMenuItem(R.id.stop);
        TestSupport.waitFor(() -> audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping clears the status text.
        assertEquals("", text(screen, R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadsThenPlaysCancelsAndDeletes() throws Exception {
        // commit() writes at once, so the screen reads DOWNLOAD_AND_PLAY when it opens.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast27421_Episode screen = open(2).get();
        View buttons = screen.findViewById(R.id.buttons);

        // Cancel: the worker is busy, so the cancel is taken before the queued download.
        screen.findViewById(R.id.play).performClick();
        // Takes the queued download intent before it runs, so the cancel is handled first and the
        // download is started after it.
        Intent download = shadowOf(list.getApplication()).getNextStartedService();
        PodcastListTest.select(buttons, screen.getString(R.string.audio_context_menu_cancel_download));
        TestSupport.runStartedServices();
        // The restarted download meets the earlier cancel and ends CANCELLED.
        list.getApplication().startService(download);
        TestSupport.waitFor(() -> cache.getItemStatus(EPISODE1) == CacheItem.CacheState.CANCELLED);
        assertEquals(screen.getString(R.string.cache_state_cancelled), text(screen, R.id.status_text));

        // Download, with the progress shown; when it ends, the autoplay intent plays the downloaded file.
        screen.findViewById(R.id.play).performClick();
        // Registers the downloaded file's path so the player can prepare the local copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getItemPath(EPISODE1)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Local playback shows the downloaded file is playing, not the stream.
        TestSupport.waitFor(() -> audio.isPlaying() && audio.isLocalPlayback());
        assertTrue(cache.isItemCached(EPISODE1));
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        // Some status text must have begun with "Downloading"; the message lists every status text
        // seen.
        assertTrue(statusTexts.toString(), statusTexts.stream().anyMatch(t -> t.startsWith("Downloading")));
        // The progress bar is hidden once the download ends.
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        TestSupport.waitFor(() -> audio.isStopped());
        // Delete appears in the menu once the episode is cached and stopped.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());

        PodcastListTest.select(buttons, screen.getString(R.string.audio_context_menu_delete));
        // Deleting finishes later, so the test waits for the file to go and then for the deleted
        // status.
        TestSupport.waitFor(() -> !cache.isItemCached(EPISODE1));
        TestSupport.waitFor(() -> text(screen, R.id.status_text).equals(screen.getString(R.string.status_deleted)));
    }

    private static String text(Podcast27421_Episode screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
