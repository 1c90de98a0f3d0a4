/*
 * Cache reads and writes for callers, keyed by the source URL string: status, progress, file path,
 * cached flag and display name, plus the cache folder path and a listener hook. Every getter and
 * setter takes that same string, so it acts as the item's identity across calls. Status changes
 * reach the listener as a pair of URL and status.
 */
package com.mivorio.dev450419.app798359;

/**
 * What the audio cache offers, per URL: the cached item, its download status, where its file is
 * and whether it is cached. AudioCacheMap holds the items; AudioCacheService passes the calls on
 * to its map.
 */
public interface CacheConnection {
    /** Told of every status set on an item. */
    interface CacheListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    CacheItem getItem(String from_uri);

    String getCacheDirPath();

    void setListener(CacheConnection.CacheListener l);

    void setProgress(String from_uri, int progress);

    void setItemStatusAt(String from_uri, int index, CacheItem.Status status);

    void setStatus(String from_uri, CacheItem.Status status);

    void setFilePath(String from_uri, String to_path);

    void setCached(String from_uri, boolean cached);

    boolean hasItem(String from_uri);

    boolean isCached(String from_uri);

    CacheItem.Status getStatus(String from_uri);

    String getFilePath(String from_uri);

    String getDisplayName(String from_uri);

    String generateFilePath(String from_uri);
}
