package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;

//*****************************************************************************
//
// Application-wide values: the theme's accent colour and the share link of
// the app.
//
//*****************************************************************************

public final class AppUtils {

    private AppUtils() {
    }

    public static int getAccentColor(Context context) {
        // Resolved against the given context's theme, so it follows the theme of the activity
        // passed in.
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }

    // The text that shares the app: its name and its store link.

    public static String getFullBaseUrlPath(Context context, int accentColor) {
        // accentColor is not used; the result is the app name, a space, then the store link ending
        // in the package name.
        return AppInfo.getAppName(context, AppInfo.getAppNameResId(context))
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
