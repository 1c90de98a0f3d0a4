/*
 * An AsyncTask that deletes each given path on a worker thread and reports one combined result to
 * its listener on the main thread.
 */
package com.mivorio.dev450419.app798359;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether every one
 * of them was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onComplete(boolean result);
    }

    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= operator still tries every path after a failed delete, and any single failure
            // makes the result false. An empty argument list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (null != listener) {
            listener.onComplete(result);
        }
    }
}
