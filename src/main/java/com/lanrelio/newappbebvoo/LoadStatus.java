/*
 * Names each stage of loading, saving and expanding, with error values for each operation and
 * cancelled ones for loading and expanding.
 */
package com.lanrelio.newappbebvoo;

/**
 * The state of a playlist manager's last load, save or expansion, as stored in its preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
