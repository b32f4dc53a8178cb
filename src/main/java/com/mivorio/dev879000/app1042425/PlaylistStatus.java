package com.mivorio.dev879000.app1042425;

/**
 * Status of a playlist manager, kept in its SharedPreferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The enum covers loading, saving and expanding, each with its own in-progress, done, error
     * and cancelled states.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
