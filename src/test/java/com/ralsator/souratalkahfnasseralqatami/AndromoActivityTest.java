/*
 * Robolectric tests of AndromoActivity's Up navigation on two screens. showsUp reads the action
 * bar's DISPLAY_HOME_AS_UP bit, and each test checks that ReachabilityChecker.isReachable with
 * "material" agrees with it. The episode test binds AudioService through TestSupport before
 * building the screen at track 0. It then presses home and inspects the Intent that the screen
 * starts.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

//*****************************************************************************
//
// The base screen: which screens have a parent to go Up to, and Up from the
// episode screen back to the episode list.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    private static boolean showsUp(AndromoActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        // Masks out the single home-as-up bit; any other display options set alongside it don't
        // change the result.
        return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void launcherHasNoParentToGoUpTo() {
        Podcast27421 list = Robolectric.buildActivity(Podcast27421.class).create().get();
        assertFalse(new AndromoActivity.ReachabilityChecker().isReachable(list, "material"));
        assertFalse(showsUp(list));
    }

    @Test
    public void upFromEpisodeReturnsToTheList() {
        TestSupport.bind(AudioService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast27421_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast27421_Episode episode = Robolectric.buildActivity(Podcast27421_Episode.class, intent).setup().get();
        assertTrue(new AndromoActivity.ReachabilityChecker().isReachable(episode, "material"));
        assertTrue(showsUp(episode));

        // android.R.id.home is the item id the Up button sends, and true means the screen handled
        // it.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast27421.class.getName(), up.getComponent().getClassName());
        // Compares the flags exactly, so any extra flag fails the test; CLEAR_TOP with SINGLE_TOP
        // returns to an existing list instance instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        // Besides starting the list, the episode screen must finish itself.
        assertTrue(episode.isFinishing());
    }
}
