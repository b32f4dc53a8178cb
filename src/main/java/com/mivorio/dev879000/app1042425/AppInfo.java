/*
 * Static helpers for the app's label: one reads its string resource id from the application info,
 * the other turns such an id into its text.
 */
package com.mivorio.dev879000.app1042425;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
