/*
 * Answers connectivity questions from the platform's ConnectivityManager, reached through the
 * application-wide context so that callers need no Context of their own. Both public checks share
 * one lookup of the active network. Both report false when there is no manager or no active
 * network.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network connection.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no network instead of failing.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
