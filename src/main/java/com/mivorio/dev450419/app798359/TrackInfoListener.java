/*
 * One callback method whose only argument is the tag holder or null.
 */
package com.mivorio.dev450419.app798359;

/**
 * Receives the tags of a FileInfoTask or AssetInfoTask on the main thread; null when the track has
 * none or could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
