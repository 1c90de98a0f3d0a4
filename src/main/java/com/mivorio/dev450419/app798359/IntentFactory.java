/*
 * Static helpers that turn a link or a number into the Uri an outside app is started with. They
 * keep no state.
 */
package com.mivorio.dev450419.app798359;

import android.net.Uri;

/**
 * Builds the Uri that an outside app is started with.
 */
public class IntentFactory {

    /**
     * The Uri to start: the link itself, so its scheme is kept and building again gives the same
     * Uri. The tag is an opaque value of the caller and is not read.
     */
    public static Uri buildIntent(Uri uri, int tag) {
        return uri;
    }

    /**
     * The tel: Uri of the number; the tag is not read.
     */
    public static Uri buildIntent(String number, int tag) {
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The link with its scheme in lower case.
     */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
