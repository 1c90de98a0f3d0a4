/*
 * Runs one status lookup off the main thread. doInBackground builds the status URL from the
 * stream's scheme, host and port, fetches the page, cuts out its body and parses seven fields into
 * a PlaybackResult. Nothing throws out of the task: fail() stores the page text and an error code
 * in fields and returns an empty result. onPostExecute reports those fields once the background
 * work is done, so each task instance serves a single lookup.
 */
package com.mivorio.dev450419.app798359;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's station status from its SHOUTcast status page, scheme://host:port/7.html
 * (execute with the stream URL). The page body holds seven comma-separated values: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and the song
 * title, which may itself contain commas.
 *
 * The listener is called on the main thread. A failed lookup first goes to a ResultListener's
 * onError, with ERROR_NOT_STATUS_PAGE (-1) for a page not in that form or ERROR_HTTP (-3) when the
 * page could not be fetched, and then still ends with onResult(PlaybackResult.empty()).
 */
class StreamInfoTask extends AsyncTask<String, Void, PlaybackResult> implements TrackInfoTask {
    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_HTTP = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface Listener {
        void onResult(PlaybackResult result);
    }

    interface ResultListener extends Listener {
        void onError(String html, int code);
    }

    private final Listener listener;
    private String errorHtml;
    /**
     * A code of 0 means success, because both error codes are non-zero.
     */
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaybackResult doInBackground(String... urls) {
        String html = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast serves the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                // On a non-200 status the error body is read, so onError can show it. It may be
                // null when the server sent none.
                html = read(ok ? connection.getInputStream() : connection.getErrorStream());
                if (!ok) {
                    return fail(html, ERROR_HTTP);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Here html is either null or the page already read, depending on where the
            // IOException arose.
            return fail(html, ERROR_HTTP);
        }
        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas inside the title: "12,1,40,500,9,128,Artist, Song" gives
        // values[6] = "Artist, Song". A page with no body gives no values.
        String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (values.length < 7) {
            return fail(html, ERROR_NOT_STATUS_PAGE);
        }
        try {
            // The six numeric fields are trimmed before parsing, and the title is passed as it is.
            // Any non-integer field makes the page count as not a status page.
            return new PlaybackResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return fail(html, ERROR_NOT_STATUS_PAGE);
        }
    }

    private PlaybackResult fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return PlaybackResult.empty();
    }

    private static String read(InputStream in) throws IOException {
        // A null stream, as getErrorStream can return, reads as null.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(PlaybackResult result) {
        // A plain Listener never hears about the failure itself; it only receives the empty
        // result.
        if (errorCode != 0 && listener instanceof ResultListener) {
            ((ResultListener) listener).onError(errorHtml, errorCode);
        }
        listener.onResult(result);
    }
}
