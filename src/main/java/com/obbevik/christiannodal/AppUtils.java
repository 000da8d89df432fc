/*
 * Static helpers around the app's label: getAppId reads its string resource id from the
 * application info, and getAppName turns that id into text.
 */
package com.obbevik.christiannodal;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppUtils {

    /**
     * Private, so the class is never instantiated and is used only through its static methods.
     */
    private AppUtils() {
    }

    /**
     * The resource id of the app's name (the manifest's application label).
     */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name for the id getAppId gave.
     */
    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
