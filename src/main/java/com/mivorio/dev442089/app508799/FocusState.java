package com.mivorio.dev442089.app508799;

/**
 * Audio focus held by the audio service: none, lost with permission to play quietly, or held.
 */
public enum FocusState {
    /**
     * Listed from no focus to full focus.
     */
    NoFocus,
    NoFocusCanDuck,
    Focused
}
