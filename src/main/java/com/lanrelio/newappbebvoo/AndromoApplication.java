/*
 * Saves the application context in a static field at process start; getAppContext returns null
 * until onCreate has run.
 */
package com.lanrelio.newappbebvoo;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context for code that has no Context at hand.
 */
public class AndromoApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
