package com.mivorio.dev879000.app1042425;

import android.content.Context;

public final class PodcastPreferences {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** The app offers no other player than the streaming one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
