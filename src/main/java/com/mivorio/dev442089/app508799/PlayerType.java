package com.mivorio.dev442089.app508799;

/**
 * The kind of player the screens ask for; its ordinal is the extra.PLAYER_TYPE they send.
 */
public enum PlayerType {
    /**
     * Its ordinal is sent, so adding a constant before it changes the value screens send.
     */
    STREAM
}
