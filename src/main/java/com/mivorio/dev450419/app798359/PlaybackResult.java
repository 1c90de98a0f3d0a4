/*
 * Fields are final and set once in the constructor. All are package-private except streamTitle,
 * which is read through getStreamTitle.
 */
package com.mivorio.dev450419.app798359;

/**
 * A station's status as read from its SHOUTcast 7.html page. empty() is one shared object that
 * means no data; callers compare against it by identity.
 */
class PlaybackResult {
    /**
     * Every count in EMPTY is zero, but a real reading can be all zeros too, so only identity with
     * empty() tells that there is no data.
     */
    private static final PlaybackResult EMPTY = new PlaybackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the station is on the air. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    PlaybackResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static PlaybackResult empty() {
        return EMPTY;
    }

    /** The song now playing; never null, empty when unknown. */
    String getStreamTitle() {
        return streamTitle;
    }
}
