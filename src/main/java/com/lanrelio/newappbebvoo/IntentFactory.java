/*
 * Turns links from the web screen into the web addresses they stand for. An intent: link is
 * resolved to its browser fallback URL or its data, and withFlags hands its link back unchanged.
 */
package com.lanrelio.newappbebvoo;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * The links that the web screen hands to other apps.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The link to start an intent with. The flag set is kept by the intent that the caller makes,
     * not by its data, so the link itself is handed back as it is.
     */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /**
     * The web address of a link: an intent link gives its browser fallback URL, or its data;
     * any other link is already one.
     */
    public static Uri toWebUri(Uri uri) throws URISyntaxException {
        if (!UriUtils.hasIntentPrefix(uri)) {
            return uri;
        }
        // URI_INTENT_SCHEME parses the intent: form and throws URISyntaxException on a malformed
        // link.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            return Uri.parse(fallback);
        }
        // When there is neither a fallback nor data, no web address exists; this is reported with
        // the same exception the parser throws.
        if (intent.getData() == null) {
            throw new URISyntaxException(uri.toString(), "no web address");
        }
        return intent.getData();
    }
}
