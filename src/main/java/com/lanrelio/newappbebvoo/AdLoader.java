/*
 * Gives screens static calls to load a content ad into a container and to resume ads; both method
 * bodies are empty, so a call leaves the container and the screen as they were.
 */
package com.lanrelio.newappbebvoo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and leaves the ad container empty, so that the
 * screens run without an ad network (see README).
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load the ad for the placement into the container; the stand-in loads none.
     */
    public static void loadContentAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    }

    /**
     * Would resume ads paused while the screen was stopped; the stand-in has none.
     */
    public static void resume() {
    }
}
