/*
 * Supplies the app label and the theme's accent colour, and hands out session numbers that rise by
 * one per call and persist in a private preferences file across restarts.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

/**
 * The app's name and colours, and the numbering of the screens' sessions.
 */
public final class AppSession {

    private static final String PREFS_NAME = "AppSession";
    private static final String PREF_LAST_SESSION_ID = "lastSessionId";

    private AppSession() {
    }

    /**
     * The application's label. The colour is the one the caller styles the name with; a label
     * is plain text, so it carries none.
     */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's colorAccent. */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    /** A new session id, one higher than the last one given on this device. */
    public static synchronized int createSessionId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int sessionId = preferences.getInt(PREF_LAST_SESSION_ID, 0) + 1;
        preferences.edit().putInt(PREF_LAST_SESSION_ID, sessionId).apply();
        return sessionId;
    }
}
