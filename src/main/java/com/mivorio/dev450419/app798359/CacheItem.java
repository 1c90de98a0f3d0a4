/*
 * A mutable record for one cached URL. Only url is final; the other fields are public and callers
 * update them in place. Status and State are kept apart, so a download can be READY while playback
 * is STOPPED.
 */
package com.mivorio.dev450419.app798359;

/**
 * One URL in the audio cache: where its file is, whether it is downloaded, its download status
 * and its playback state.
 */
public class CacheItem {
    /** Where the item's download stands. */
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /** The item's playback state as the screens show it; not the download status. */
    public enum State { QUEUED, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * Because this object is shared, writing to its public fields changes it for every caller of
     * empty().
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String url;
    public String filePath = "";
    public Status status = Status.NONE;
    public State state = State.STOPPED;
    /** True while the file at filePath holds the whole download. */
    public boolean downloaded;
    public int progress;

    public CacheItem(String url) {
        this.url = url;
    }

    /** Shared placeholder for a URL the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
