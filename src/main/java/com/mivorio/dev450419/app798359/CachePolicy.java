/*
 * Answers cache questions by checking the external storage state and a fixed folder under it.
 * Every call reads storage again, so a result can change between calls.
 */
package com.mivorio.dev450419.app798359;

import android.os.Environment;

import java.io.File;

/**
 * Whether audio can be cached. The cache folder is on external storage, so caching needs it
 * mounted and the folder writable.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** The app's audio cache folder on external storage. */
    static File getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev450419.app798359/cache/audio");
    }

    /** External storage is mounted for reading and writing. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Storage is mounted and the cache folder exists, or can be made, and can be written. */
    public static boolean isCacheEnabled() {
        File dir = getCacheDir();
        // Storage is checked first, so mkdirs runs only when it is mounted, and canWrite is tested
        // last, on a folder that now exists. A call can therefore create the folder as a side
        // effect.
        return isCacheAvailable() && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** Queued items are downloaded whenever the cache can take them. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
