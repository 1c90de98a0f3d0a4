package com.mivorio.dev450419.app798359;

/**
 * Progress of the playlist managers' LOAD, EXPAND and SAVE jobs. The constant names are stored in
 * SharedPreferences and read back with valueOf, so they are the stored format.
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
