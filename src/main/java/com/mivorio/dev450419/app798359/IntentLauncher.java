/*
 * Static helpers that build an Intent for a link and start it from any Context.
 */
package com.mivorio.dev450419.app798359;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Starts outside apps for links.
 */
public class IntentLauncher {

    /**
     * Opens the URL with ACTION_VIEW. Throws ActivityNotFoundException when no app takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK and
        // throws without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts a "mivorio" link (ACTION_VIEW) or the intent an "intent:" URI describes. False when
     * it cannot be started.
     */
    public static boolean launchUri(Context context, Uri uri) {
        Intent intent;
        // The scheme comparison is case-sensitive, so "INTENT:" is sent as an ACTION_VIEW.
        if ("intent".equals(uri.getScheme())) {
            try {
                // URI_INTENT_SCHEME parses the "intent:...#Intent;...;end" form into action,
                // component and extras.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only this exception is turned into false; other exceptions from startActivity reach
            // the caller.
            return false;
        }
    }

    /**
     * The intent for a link of the scheme: ACTION_SENDTO for sms and smsto, else ACTION_VIEW.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme comes from the separate argument and is compared case-sensitively; the uri's
        // own scheme is not read.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
