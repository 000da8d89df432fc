/*
 * Reads which player type the app uses from the default shared preferences, falling back to STREAM
 * when nothing has been stored.
 */
package com.obbevik.christiannodal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's audio settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type (its enum name); STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not the exact name of a
        // PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
