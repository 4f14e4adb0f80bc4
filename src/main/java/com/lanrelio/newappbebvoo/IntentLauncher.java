/*
 * Starts the given intent from the given activity; an ActivityNotFoundException reaches the
 * caller.
 */
package com.lanrelio.newappbebvoo;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that a screen opens.
 */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
