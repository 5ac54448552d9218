/*
 * Drives the Audio221770 screen under Robolectric and checks the results on a bound AudioService:
 * list rows, transport controls and the seek bar, repeat and shuffle modes, sharing, the autoplay
 * extra, the track info dialogs, and setting a ringtone or alarm sound. setUp starts the local
 * HTTP host and answers every media source with a ten-second track. It then binds the service into
 * the field that the assertions read. Each test calls start() to build the screen and wait until
 * the seven-row list and the service's playlist exist, then acts through views, menus or context
 * menus. The helpers lay out the RecyclerView so that rows have view holders, pick context-menu
 * entries by title, and read TextViews.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//*****************************************************************************
//
// The audio player screen (Audio221770) driven as a user drives it: taps on
// rows and buttons, the options menu and the rows' context menus, with the
// playback and playlist services run as Android runs them.
// Rows: 0, 1 assets, 2 a remote file, 3 the live stream, 4-6 feed episodes.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Base URL of the local host; share texts end in HOST + "track.ogg", the file behind row 2.
     */
    private static final String HOST = "http://localhost:8765/";

    /**
     * Bound once per test in setUp; the tests act on the screen and then read playing state,
     * current index, modes and playlist from this instance.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The host must be up before start(), because start() waits for the list to reach seven
        // rows and three of them come from what the host serves.
        TestSupport.startHost();
        // Every track decodes as ten seconds of audio; assets are opened as file descriptors.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The second MediaInfo argument is the preparation delay, so each player prepares at once
        // with a duration of 10000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Bound after the media shadows are configured, so any player the service creates picks up
        // the ten-second answer.
        service = TestSupport.bind(AudioService.class);
    }

    /**
     * Row 0 shows the first entries of the title and description arrays, while row 4 takes its
     * title from the feed instead. A tap on row 2 then plays index 2 and shows that title in the
     * header. After the adapter rebinds, only row 2 has its current-track marker visible.
     */
    @Test
    public void rowsShowTheTracksAndATapPlaysThatRow() throws Exception {
        Audio221770 screen = start(new Intent());
        String[] titles = screen.getResources().getStringArray(R.array.Audio221770_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio221770_track_descriptions);
        assertEquals(titles[0], text(row(screen, 0), R.id.item_title));
        assertEquals(descriptions[0], text(row(screen, 0), R.id.item_description));
        assertEquals("Episode 3", text(row(screen, 4), R.id.item_title));

        // Row 2 is a remote row, so this also exercises playback from a URL rather than from an
        // asset.
        row(screen, 2).performClick();
        TestSupport.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 2);
        assertEquals(titles[2], text(screen.findViewById(android.R.id.content), R.id.track_title));
        // Lets the adapter's rebind after the track change run before the markers are read;
        // otherwise rows could still show the previous state.
        TestSupport.idle();
        // The other six rows must be INVISIBLE, not GONE, so the loop checks the exact constant
        // for each of the seven positions.
        for (int i = 0; i < 7; i++)
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, row(screen, i).findViewById(R.id.item_current).getVisibility());
    }

    /**
     * Covers the time labels and the seek bar during playback, a user drag that seeks, the
     * current-time label blinking while paused, and the label settling again on resume.
     */
    @Test
    public void timesAndSeekBarFollowPlaybackDraggingSeeksAndPauseBlinks() throws Exception {
        Audio221770 screen = start(new Intent());
        row(screen, 0).performClick();
        TestSupport.waitFor(service::isPlaying);
        View controls = screen.findViewById(R.id.music_controls);
        SeekBar seekBar = controls.findViewById(R.id.seekbar);
        // The total-time label is the 10000 ms duration formatted as minutes:seconds, so "0:10".
        assertEquals("0:10", text(controls, R.id.time_total));
        // The seek bar's range is the duration in milliseconds, so progress values are positions.
        assertEquals(10000, seekBar.getMax());

        // Advancing the main looper by 3 s lets the shadow player play on; the check is only >=
        // 2000 so that the update interval of the progress does not matter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(seekBar.getProgress() >= 2000);
        // The current-time label must match the formatted seek-bar progress, so both are updated
        // from the same position.
        assertEquals(TimeFormatter.formatTime(seekBar.getProgress()), text(controls, R.id.time_current));

        // A drag reports its progress from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        TestSupport.idle();
        // The window [7000, 7500) lets playback go on briefly after the seek without accepting a
        // position the seek did not cause.
        assertTrue(service.getPosition() >= 7000 && service.getPosition() < 7500);
        // 7000 ms formats as "0:07", so the label follows the seek at once.
        assertEquals("0:07", text(controls, R.id.time_current));

        controls.findViewById(R.id.pause).performClick();
        TestSupport.waitFor(service::isPaused);
        View time = controls.findViewById(R.id.time_current);
        List<Integer> shown = new ArrayList<>();
        // Four samples 500 ms apart cover 2 s of paused time. The test needs both visibilities
        // among them but does not fix the blink period.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(time.getVisibility());
        }
        assertTrue(shown.contains(View.VISIBLE) && shown.contains(View.INVISIBLE));

        controls.findViewById(R.id.play).performClick();
        TestSupport.waitFor(service::isPlaying);
        // After 1.5 s of playing again, the label must be visible, so blinking ends on resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Taps on the repeat indicator cycle the mode with a toast and an icon, and the Repeat submenu
     * sets a mode silently. After a restart, the saved mode reaches the new playlist, the checked
     * menu item and the icon.
     */
    @Test
    public void repeatCyclesOffOneAllOffAndPersistsIntoTheService() throws Exception {
        Audio221770 screen = start(new Intent());
        ImageView indicator = screen.findViewById(R.id.indicator_repeat);
        // One row per tap in order: the expected toast string and the icon resource. ALL and OFF
        // share the same icon, so only the toast and the service mode tell those two apart.
        int[][] cycle = {
                {R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp}};
        // The service mode expected after each tap, aligned by index with cycle.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            indicator.performClick();
            assertEquals(screen.getString(cycle[i][0]), ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i][1], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], service.getRepeatMode());
        }

        // The Repeat submenu sets a mode without a toast.
        ShadowToast.reset();
        // clickMenuItem returns true only when the screen handled the item, so a wrong id fails
        // here.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNull(ShadowToast.getLatestToast());

        // A restarted screen shows the saved mode and hands it to the service's list.
        Playlist before = service.getPlaylist();
        screen.finish();
        Audio221770 again = start(new Intent());
        // Waits for the new list by identity; without this, the old list's mode would be read and
        // the check would prove nothing about persistence.
        TestSupport.waitFor(() -> service.getPlaylist() != before);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // preparedMenu runs onPrepareOptionsMenu, which is where the saved mode becomes the
        // checked item.
        assertTrue(preparedMenu(again).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /**
     * With row 2 playing, shuffle is switched on. The shuffle order must be a permutation of the
     * seven indices, and Next must go to the index that follows 2 in that order. Switching shuffle
     * off through the submenu must survive a restart.
     */
    @Test
    public void shuffleKeepsEveryTrackOnceAndNextFollowsItsOrder() throws Exception {
        Audio221770 screen = start(new Intent());
        row(screen, 2).performClick();
        TestSupport.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 2);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getShuffleMode());
        // Copied so that later changes to the service's list cannot alter the order used for the
        // checks.
        List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        // Sorting the copy and comparing it with 0..6 proves that each of the seven rows appears
        // exactly once.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), sorted);

        // The expected next track is the entry after 2 in the shuffle order; for an order such as
        // [4, 2, 0, ...] that is 0.
        int following = order.get(order.indexOf(2) + 1);
        screen.findViewById(R.id.next).performClick();
        TestSupport.waitFor(() -> service.isPlaying() && service.currentTrackIndex == following);

        // The Shuffle submenu switches it off again, and a restart keeps that.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getShuffleMode());
        screen.finish();
        // The restarted screen's prepared menu must show Off checked, so the sequential order was
        // saved.
        assertTrue(preparedMenu(start(new Intent())).findItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * The action-bar share sends ACTION_SEND whose text is listening_to filled with the service's
     * now-playing text, then a space and the playing track's URL.
     */
    @Test
    public void shareActionSendsWhatIsPlaying() throws Exception {
        Audio221770 screen = start(new Intent());
        row(screen, 2).performClick();
        TestSupport.waitFor(service::isPlaying);

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()) + " " + HOST + "track.ogg",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The AutoPlayTrack extra with value 1 makes the screen play index 1 without a tap. That row's
     * item keeps the asset name track2.ogg as its uri, with no host prefix.
     */
    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        start(new Intent().putExtra("AutoPlayTrack", 1));
        TestSupport.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 1);
        assertEquals("track2.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Because of the transform set in setUp, any file-descriptor source maps to the key
        // "asset". Metadata added under this source therefore answers for whichever asset the
        // retriever opens.
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nasser Al Qatami");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sourat Al Kahf");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        Audio221770 screen = start(new Intent());

        // Row 0 is an asset, so the dialog should be filled from the retriever's tags rather than
        // from a status page.
        Dialog info = trackInfo(screen, 0);
        assertEquals(screen.getResources().getStringArray(R.array.Audio221770_track_titles)[0], text(info, R.id.title_text));
        assertEquals("Nasser Al Qatami", text(info, R.id.artist_text));
        assertEquals("Sourat Al Kahf", text(info, R.id.album_text));
        assertEquals("2010", text(info, R.id.year_text));
        assertEquals("Recited by Nasser Al Qatami", text(info, R.id.description_text));
        // For an asset, the status-page text view is hidden, the mirror of the stream case below.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Track info for row 3, the live stream, is filled from the stream's status page instead of
     * file tags.
     */
    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
        Audio221770 screen = start(new Intent());

        // The stand-in status page: 3 listeners, online, peak 7, max 100, 2 unique, 128 kbps, the song.
        Dialog info = trackInfo(screen, 3);
        // The dialog joins its lines with the platform line separator, so the expected strings are
        // built with the same separator.
        String n = System.getProperty("line.separator");
        // The title block is the row title, a blank line, then the song the stream reports.
        assertEquals(screen.getResources().getStringArray(R.array.Audio221770_track_titles)[3] + n + n + "Stand-in stream tone",
                text(info, R.id.title_text));
        // Each status line is formatted from a resource string: status, then current and unique
        // listeners, peak, max and bitrate, in that order.
        assertEquals(screen.getString(R.string.metadata_status_online) + n
                + screen.getString(R.string.metadata_current_listeners, 3, 2) + n
                + screen.getString(R.string.metadata_peak_listeners, 7) + n
                + screen.getString(R.string.metadata_max_listeners, 100) + n
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // The tag fields such as artist are hidden for a stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * Setting a ringtone runs in two steps. First comes the settings-write permission, with an
     * explaining dialog and the system settings page. Then comes the storage permission. After
     * both, a started service copies track1.ogg so that the default ringtone URI opens the same
     * bytes.
     */
    @Test
    public void ringtoneAsksForBothPermissionsThenTheServiceSetsTheDefault() throws Exception {
        // Reports external storage as mounted, so the flow does not stop on storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio221770 screen = start(new Intent());
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the screen see that it may not write system settings, so it must ask
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Step 1: the settings-write screen, after the explaining dialog.
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the explaining dialog is what leads to the settings page.
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data is a package: URI, so the settings page opens for this app.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        // The mode is set to allowed before the result arrives, so when the screen checks again on
        // the result it moves on to step 2.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Step 2: the storage permission.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The same request code, 1, is passed back in onRequestPermissionsResult below.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission dialog, so the grant is recorded and the callback is
        // called directly.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The service copies the track into the media store and makes it the default ringtone.
        assertTrue(TestSupport.runStartedServices() > 0);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = screen.getAssets().open("track1.ogg");
             InputStream copy = screen.getContentResolver().openInputStream(ringtone)) {
            // A byte-for-byte comparison shows that the ringtone is a full copy of the asset
            // behind row 0.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    /**
     * Choosing alarm sound on row 3, the live stream, shows a toast naming the alarm sound. It
     * starts no service and leaves the default alarm URI null.
     */
    @Test
    public void liveStreamIsRefusedAsAnAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio221770 screen = start(new Intent());
        // Storage is granted up front, so the refusal can only come from the row being the live
        // stream.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestSupport.runStartedServices());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    /**
     * The row's share entry builds its text from that row's title and URL. Unlike the action-bar
     * share, both together are the argument to listening_to.
     */
    @Test
    public void shareFromTheContextMenuDescribesThatTrack() throws Exception {
        Audio221770 screen = start(new Intent());
        String title = screen.getResources().getStringArray(R.array.Audio221770_track_titles)[2];

        contextMenu(screen, 2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, title + " " + HOST + "track.ogg"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    //*************************************************************************
    // Helpers.
    //*************************************************************************

    // Starts the screen and waits until its list is expanded (the feed adds three episodes).
    private Audio221770 start(Intent intent) throws Exception {
        // setClass on the caller's intent keeps its extras, such as AutoPlayTrack, while pointing
        // it at the screen.
        intent.setClass(TestSupport.app(), Audio221770.class);
        // setup() runs the activity through create, start, resume and visible, so views and menus
        // exist before the wait.
        Audio221770 screen = Robolectric.buildActivity(Audio221770.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Seven rows plus a playlist on the service means the feed rows have arrived and the
        // service holds the screen's list.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7 && service.getPlaylist() != null);
        return screen;
    }

    /**
     * Returns the laid-out row view for an adapter position; it throws a NullPointerException if
     * that position has no view holder.
     */
    private static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The RecyclerView only creates view holders after measure and layout. A fixed 480 by 2000
        // box is tall enough for the rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    // Long-presses a row and picks the entry of its context menu with that title.
    private static void contextMenu(Activity screen, int index, int titleId) {
        // performLongClick returns true only when a listener handled the press, so a row without a
        // context menu fails here.
        assertTrue(row(screen, index).performLongClick());
        TestSupport.idle();
        // The context menu is shown as an AlertDialog whose adapter holds the MenuItems. Entries
        // are matched by title, so their order does not matter.
        Adapter entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(screen.getString(titleId))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleId));
    }

    // Picks "Track info" for a row: a progress dialog, then the info dialog.
    private static Dialog trackInfo(Activity screen, int index) throws Exception {
        // The count of dialogs shown so far, so that the search below looks only at dialogs opened
        // by this call.
        int shown = ShadowDialog.getShownDialogs().size();
        contextMenu(screen, index, R.string.audio_context_menu_track_info);
        // Waits for an AlertDialog, the info dialog, to be the latest dialog and showing, since
        // the info is gathered off the main thread.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Takes the first ProgressDialog shown after the count; get() throws if none was shown, so
        // the progress step is required.
        Dialog progress = ShadowDialog.getShownDialogs().stream().skip(shown).filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the options menu after onPrepareOptionsMenu, which is where check marks for the
     * saved modes are applied.
     */
    private static Menu preparedMenu(Activity screen) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Dialog is not a View, so this overload looks the id up through the dialog itself.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
