/*
 * Both methods are empty, so adLayout stays untouched.
 */
package com.obbevik.christiannodal;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's helper, which is not part of this project. It shows no ad: the ad
 * layout given to loadContentAd stays empty, and reset() has nothing to forget.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * The real helper loads a content ad into adLayout; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * The real helper drops its loaded ad so the next load fetches a new one.
     */
    public static void reset() {
    }
}
