/*
 * Looks up the application's display name in two steps: getAppNameResId reads the label's string
 * resource id from the application info, and getAppName turns a resource id into its string.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;

//*****************************************************************************
//
// The application's name.
//
//*****************************************************************************

public final class AppInfo {

    private AppInfo() {
    }

    // The string resource of the application's label.

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
