package com.mivorio.dev442089.app508799;

/**
 * Progress of a playlist manager's load, expand and save jobs. The managers persist the constant
 * names, so renaming one breaks reading statuses saved before.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
