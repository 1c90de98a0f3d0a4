/*
 * Sorts link URIs by scheme and turns them into text for messages, all through android.net.Uri.
 */
package com.mivorio.dev450419.app798359;

import android.net.Uri;

/**
 * Tests and names for the links a web page opens.
 */
public class UriHelper {

    /**
     * True for the app's "mivorio" links and "intent:" URIs, which IntentLauncher.launchUri starts.
     */
    public static boolean isIntentUri(Uri uri) {
        String scheme = uri.getScheme();
        // Matching is case-sensitive here, unlike isWebUri; a URI with no scheme gives false
        // because the literal's equals receives null.
        return "mivorio".equals(scheme) || "intent".equals(scheme);
    }

    /**
     * The link as shown in a message, still URL-encoded (see decodeName).
     */
    public static String getDisplayName(Uri uri) {
        return uri.toString();
    }

    /**
     * The number of a tel: URI, e.g. "+1 555 0100" for "tel:+1%20555%200100".
     */
    public static String getTelNumber(Uri uri) {
        // The scheme-specific part comes back with its escapes decoded, which is why the example
        // loses its %20s.
        return uri.getSchemeSpecificPart();
    }

    /**
     * True for links the WebView loads itself: http, https, file (the asset pages) and about.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // equalsIgnoreCase accepts any letter case and is false for a null scheme, so relative
        // links are never web links.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }

    /**
     * Decodes the %-escapes of a display name.
     */
    public static String decodeName(String name) {
        return Uri.decode(name);
    }
}
