package com.mivorio.dev450419.app798359;

import android.content.Context;

/**
 * Player preferences of the audio screens.
 */
public class PodcastPreferences {

    /**
     * The player type; STREAM is the only one.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
