package com.telretra.tigrignaaudiobible;

/**
 * PlaylistStatus
 *
 * The state of a playlist manager's last request (load, expand, save). The managers store it by
 * name() in their preferences and send it as an extra; readers turn it back with valueOf.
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
