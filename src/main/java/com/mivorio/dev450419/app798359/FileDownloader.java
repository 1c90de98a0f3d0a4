/*
 * An IntentService that handles download requests one at a time on its worker thread and writes
 * the response body to TO_PATH. Each step goes out as a broadcast that carries the request's URL,
 * path and AUTOPLAY flag. Cancelling takes a separate path. onStartCommand runs on the main thread
 * and records the URL in cancelUrl as soon as a cancel arrives. The copy loop checks that field
 * between buffers.
 */
package com.mivorio.dev450419.app798359;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. An answer whose Content-Type is in UNACCEPTABLE_MIME_TYPES is
 * refused. The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * The action of a request that cancels by FROM_URI; every other action is handled as a
     * download.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev450419.app798359.FileDownloader.action.CANCEL";

    /** Set on the main thread by a CANCEL request, read by the running download. */
    private volatile String cancelUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect at once. It is still queued, so the service stops only after it, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is read here rather than in onHandleIntent because queued requests reach the
        // worker only after the current download ends.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelUrl = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
        String path = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", false);
        // Clears a cancel left over from an earlier request so that it cannot stop this one.
        cancelUrl = null;
        // DOWNLOADING is sent before the existence check, so receivers see it even when an
        // existing file is reused.
        broadcast("DOWNLOADING", url, path, autoplay, null);
        File file = new File(path);
        // Without OVERWRITE an existing file is kept as the download.
        if (file.exists() && !intent.getBooleanExtra("com.mivorio.dev450419.app798359.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", url, path, autoplay, null);
            return;
        }
        boolean done = false;
        try {
            URLConnection connection = new URL(url).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only HTTP connections have a status code. Any answer outside 200 to 299 becomes an
            // IOException and so an ERROR broadcast.
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
            }
            String type = connection.getContentType();
            // Parameters are dropped and the type is lower-cased, e.g. "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so the refused list must hold bare lower-case types.
            type = null == type ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev450419.app798359.extra.UNACCEPTABLE_MIME_TYPES");
            if (null != refused && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check runs before each read, so a cancel stops the copy within one
                // 8192-byte buffer. A cancel for a different URL does not end the loop.
                while (!url.equals(cancelUrl) && -1 != (n = in.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when a read or write throws, so the file handle is
                // released before the catch below runs.
                out.close();
                in.close();
            }
            // The check is repeated because the loop also ends on a cancel, and a cancel that
            // lands after the last read still counts as CANCELLED.
            done = !url.equals(cancelUrl);
            if (done) {
                broadcast("DOWNLOADED", url, path, autoplay, null);
            } else {
                broadcast("CANCELLED", url, path, autoplay, null);
            }
        } catch (IOException e) {
            // A bad URL, a failure to open the output file and every network error all land here,
            // and the exception's message goes out as ERROR_MESSAGE.
            broadcast("ERROR", url, path, autoplay, e.getMessage());
        } finally {
            // A cancelled or failed download leaves no partial file behind.
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * The action is the prefix plus the step name, e.g. the prefix followed by DOWNLOADED.
     * setPackage limits delivery to this app.
     */
    private void broadcast(String what, String url, String path, boolean autoplay, String message) {
        Intent notifyIntent = new Intent("com.mivorio.dev450419.app798359.FileDownloader.broadcast." + what);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.setPackage(getPackageName());
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", url);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.TO_PATH", path);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", autoplay);
        if (null != message) {
            notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(notifyIntent);
    }
}
