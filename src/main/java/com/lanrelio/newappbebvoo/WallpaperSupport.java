/*
 * Chooses how a wallpaper can be set. needsFallback compares the platform level, canCrop asks the
 * package manager whether any activity handles ACTION_SET_WALLPAPER, and startCrop launches that
 * activity.
 */
package com.lanrelio.newappbebvoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * What the platform offers to set a wallpaper besides handing the photo to another app.
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /**
     * True where the wallpaper cannot be set from a stream (WallpaperManager came with API 5), so
     * the photo must be handed to another app.
     */
    public static boolean needsFallback() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }

    /** True when an app is there to pick, crop and set a wallpaper. */
    public static boolean canCrop() {
        Context context = AndromoApplication.getAppContext();
        // With no application context the answer is false rather than an exception;
        // resolveActivity gives null when no installed activity matches the intent.
        return context != null && new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the app that picks, crops and sets a wallpaper. */
    public static void startCrop(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
