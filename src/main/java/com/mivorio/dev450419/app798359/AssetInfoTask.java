/*
 * Reads a bundled audio asset's metadata tags on a background thread and hands the result to a
 * listener on the main thread. doInBackground points a MediaMetadataRetriever at the asset's byte
 * range and lets FileInfoTask.readTags pull the tags. On every path it releases the retriever and
 * closes the descriptor. onPostExecute passes the TrackInfo to the listener, or null when an
 * IllegalArgumentException was thrown.
 */
package com.mivorio.dev450419.app798359;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * FileInfoTask for a bundled asset (execute with its opened AssetFileDescriptor, which the task
 * closes when done).
 */
class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor covers a region
            // of a larger file, not a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileInfoTask.readTags(retriever);
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
