package com.ralsator.souratalkahfnasseralqatami;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

//*****************************************************************************
//
// Base class of every screen. It sets the screen's layout through the
// setContentView() hook, puts the layout's toolbar up as the action bar, hands
// the toolbar theme's colours to the screen and takes Up back to the parent
// screen.
//
//*****************************************************************************

public abstract class AndromoActivity extends AppCompatActivity {

    //*************************************************************************
    // Finds out whether a screen has a parent screen to go Up to.
    //*************************************************************************

    public static class ReachabilityChecker {

        // navStyle names the navigation style; the app has only "material".

        public boolean isReachable(AndromoActivity activity, String navStyle) {
            // Reachable only from a detail screen whose parent class is both listed in
            // getParentClassNamesArray() and declared in the manifest.
            return activity.isDetailActivity() && getParentClassName(activity) != null;
        }

        // The parent is the entry of the parent class names whose name, followed
        // by "_", starts the screen's own class name (Podcast27421 for
        // Podcast27421_Episode), when the app declares it. Null otherwise.

        static String getParentClassName(AndromoActivity activity) {
            String simpleName = activity.getClass().getSimpleName();
            for (String name : activity.getParentClassNamesArray()) {
                // The "_" keeps a shorter name from matching: a listed Podcast2 does not match
                // Podcast27421_Episode, only Podcast27421 does.
                if (simpleName.startsWith(name + "_")) {
                    try {
                        // The first matching name decides: if its class is not declared, the
                        // result is null even when a later name would also match.
                        activity.getPackageManager().getActivityInfo(
                                new ComponentName(activity, activity.getPackageName() + "." + name), 0);
                        return activity.getPackageName() + "." + name;
                    } catch (PackageManager.NameNotFoundException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    //*************************************************************************
    // Hooks of the screens.
    //*************************************************************************

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    // Called once the screen's onCreate is done, with the toolbar colour and
    // the primary text colour of the toolbar theme; -1 for a colour that is not set.

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    // Ad stand-in: no ad network schedules a delayed load.

    public void onDelayedAdLoad() {
    }

    //*************************************************************************
    // Activity methods.
    //*************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are set up before the layout is set, so they are ready when setContentView() and
        // the hooks run.
        NetworkState.init(this);
        ThemeUtils.init(this);

        setContentView();

        if (isToolbarEnabled()) {
            // R.id.toolbar is optional; without it getSupportActionBar() gives the theme's own
            // action bar, if any, and that one gets Up.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && (isDetailActivity() || isParentReachable()))
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = -1;
        int textColor = -1;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar_theme attribute the id is 0 and both colours stay -1.
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarColor = ThemeUtils.getAttributeColor(themedContext, R.attr.colorPrimary);
            textColor = ThemeUtils.getTextColor(themedContext);
        }
        // Runs after super.onPostCreate, so the screen's onCreate and its views are complete.
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the parent screen, brought to the top of the task.

        if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            // Without a reachable parent, Up only finishes, leaving whatever screen is below in
            // the back stack.
            String parentClassName = isParentReachable() ? ReachabilityChecker.getParentClassName(this) : null;
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                // CLEAR_TOP with SINGLE_TOP reuses a running parent (it gets onNewIntent) and
                // closes the screens above it, rather than stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Finishes even after starting the parent, so this screen never stays behind it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The screens call this after adding their own items; there are no
    // optional items to add.

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOptionalItems) {
        // inflater and addOptionalItems are not used; the result is the platform default.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        // resId must be a string resource.
        setTitle(resId);
    }
}
