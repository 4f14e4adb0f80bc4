/*
 * Reads the player type from the default shared preferences, where it is stored by its enum name.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio player settings.
 */
public final class PodcastPreferences {

    static final String PREF_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string is not a PlayerType name.
        return PlayerType.valueOf(name);
    }
}
