/*
 * Lists the stages a playlist's loading, expanding and saving can reach, including each one's
 * success, failure and cancellation.
 */
package com.mivorio.dev794332.app980324;

/** The state of a playlist manager's last step. The names are stored, so they stay as they are. */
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
