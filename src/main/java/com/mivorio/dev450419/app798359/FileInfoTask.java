/*
 * An AsyncTask that opens one media source with MediaMetadataRetriever on a worker thread, reads
 * three tags and hands the result, or null, to the listener on the main thread. readTags and
 * release are static and take the retriever as an argument.
 */
package com.mivorio.dev450419.app798359;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a file track's artist, album and year tags (execute with its URL or path). The listener
 * gets null on the main thread when the track has none of them or cannot be read.
 */
class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first argument is read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL is read through the network form of setDataSource; anything else is a path.
            if (urls[0].contains("://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (IllegalArgumentException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot open, and that
            // becomes the null result.
            return null;
        } finally {
            // The retriever is released on every path, including after a successful return, so its
            // native resources are freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with any one of the three tags still gives a TrackInfo. For example, an artist
        // tag alone gives artist, null, null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The try is needed because release() declares IOException.
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
