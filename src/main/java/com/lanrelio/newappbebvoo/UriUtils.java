/*
 * Static helpers for a link the web screen meets: they test it for the app's own scheme, show it
 * decoded, cut a tel link down to its bare number, and find or strip a leading intent: prefix.
 */
package com.lanrelio.newappbebvoo;

import android.net.Uri;

/**
 * Reading the links that the web screen handles.
 */
public final class UriUtils {

    /** The scheme of links that open a screen of this app. */
    public static final String APP_LINK_SCHEME = "andromo";

    private static final String INTENT_PREFIX = "intent:";

    private UriUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    /** The link as a user reads it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A tel link with the number alone, as the dialer takes it: "tel://555-1234" gives "tel:555-1234". */
    public static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    public static boolean hasIntentPrefix(Uri uri) {
        return uri.toString().startsWith(INTENT_PREFIX);
    }

    public static String stripIntentPrefix(String url) {
        // The match is case-sensitive and applies only at the start, so "INTENT:x" is returned
        // unchanged.
        return url.startsWith(INTENT_PREFIX) ? url.substring(INTENT_PREFIX.length()) : url;
    }
}
