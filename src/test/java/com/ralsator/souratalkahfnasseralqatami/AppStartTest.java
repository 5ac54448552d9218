/*
 * Launches the two launcher screens, Audio221770 and Podcast27421, through start. start starts the
 * host with TestSupport.startHost, binds AudioService, sets the screen up and waits until its
 * RecyclerView adapter reports the expected count. It then lays the window out at 480 by 800
 * pixels, gathers the visible text of each row, prints the rows and writes a PNG of the drawn
 * window into the target folder. Each test checks only how many rows come back.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

//*****************************************************************************
//
// The start (README): runs both launcher screens against the stand-in host,
// with the services run as Android would run them, prints what each screen
// lists and saves a screenshot of each under target/.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void audioScreenListsItsTracks() throws Exception {
        // The expected count also serves as start's wait condition, so a list that never reaches
        // exactly 7 items never gets past the wait.
        List<String> rows = start(Audio221770.class, 7);
        assertEquals(7, rows.size());
    }

    @Test
    public void podcastScreenListsItsEpisodes() throws Exception {
        List<String> rows = start(Podcast27421.class, 3);
        assertEquals(3, rows.size());
    }

    private static List<String> start(Class<? extends Activity> screen, int expected) throws Exception {
        TestSupport.startHost();
        TestSupport.bind(AudioService.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows are read only once an adapter exists and holds exactly the expected number of
        // items.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expected);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed size gives the rows positions and sizes before they
        // are read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        System.out.println(screen.getSimpleName() + " lists:");
        // Counts the row views attached to the RecyclerView, not the adapter's items, so a row
        // that lies outside the 800-pixel height isn't listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            collectText(list.getChildAt(i), text);
            rows.add(text.toString().trim());
            System.out.println("  " + (i + 1) + ". " + text.toString().trim());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getAbsolutePath());
        return rows;
    }

    private static void collectText(View view, StringBuilder text) {
        // Walks the tree depth first: each visible TextView adds its text and " | ", so a row
        // holding "Title" and "3:05" gives "Title | 3:05 |" after trimming; hidden TextViews are
        // skipped, but hidden groups are still searched.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
