/*
 * Checks that the preferences screen's default play mode list matches the PlayMode enum and the
 * value getDefaultPlayMode reads back, both before and after a user picks a mode in the list's
 * dialog. A stored value that names no mode makes the read throw. Scrim layouts are checked to
 * draw their inset foreground only after window insets are dispatched. The screen is laid out with
 * PodcastListTest.layout before its preference rows are clicked.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

//*****************************************************************************
//
// The preferences screen (the default play mode) and the scrim layouts that
// the screens' roots use.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void defaultPlayModeListShowsTheChoiceThatIsRead() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The entry values are exactly the enum's names: the counts match, and valueOf in the loop
        // throws for any value that is not a PlayMode name.
        assertEquals(PlayMode.values().length, playMode.getEntryValues().length);
        for (CharSequence value : playMode.getEntryValues()) {
            PlayMode.valueOf(value.toString());
        }
        // With nothing stored, the summary shows Stream and the read mode is STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The user opens the list and picks the second mode.
        PodcastListTest.layout(screen);
        // Row 0 of the preference list is the play mode item; clicking it opens its choice dialog
        // as a fragment.
        fragment.getListView().getChildAt(0).performClick();
        TestSupport.idle();
        // The support preference library registers its preference dialogs under this tag.
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // Position 1 is the second entry, which reads back as DOWNLOAD_AND_PLAY.
        choices.performItemClick(null, 1, 1);
        TestSupport.idle();
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(screen));

        // The Up button finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStoredModeThatIsNoPlayModeNameThrows() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).get();
        // commit writes synchronously, so the read below sees the stored value.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "LATER").commit();
        // A stored value that is no PlayMode name surfaces as IllegalArgumentException rather than
        // a default mode.
        assertThrows(IllegalArgumentException.class, () -> PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsDrawnOverTheInsetsOnlyOnceTheyArrive() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        View frame = LayoutInflater.from(screen).inflate(R.layout.audio_episode_main, null);
        assertTrue(frame instanceof ScrimInsetsFrameLayout);
        // The linear layout is built in code with an insetForeground attribute, while the frame
        // layout comes from audio_episode_main, whose root is a ScrimInsetsFrameLayout.
        View linear = new ScrimInsetsLinearLayout(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build());
        for (View root : new View[] {linear, frame}) {
            root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 100, 200);
            Bitmap before = draw(root);
            // Dispatches a 10 px top system window inset and no others.
            root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 0)).build());
            Bitmap after = draw(root);
            // The pixel at y = 5 lies inside the 10 px top inset and must change; the one at y =
            // 150 lies outside any inset and must not.
            assertNotEquals(before.getPixel(50, 5), after.getPixel(50, 5));
            assertEquals(before.getPixel(50, 150), after.getPixel(50, 150));
        }
    }

    private static Bitmap draw(View root) {
        // The bitmap matches the 100 by 200 layout size used above.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
