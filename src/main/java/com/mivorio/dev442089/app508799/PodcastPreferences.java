package com.mivorio.dev442089.app508799;

import android.content.Context;

/**
 * Player settings. There is no settings screen, so the streaming player is always chosen.
 */
public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
