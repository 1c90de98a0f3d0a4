/*
 * One-method interface; the argument says whether a lookup already running may be interrupted by
 * the cancel.
 */
package com.mivorio.dev450419.app798359;

/**
 * The common type of the track-info lookups (StreamInfoTask, FileInfoTask, AssetInfoTask). A
 * screen keeps the running lookup under this type so it can cancel it; AsyncTask's own cancel
 * implements it.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
