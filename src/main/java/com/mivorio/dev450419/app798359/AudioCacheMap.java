/*
 * Keeps the audio cache's items by URL in insertion order and implements CacheConnection over
 * them. Writes go through obtain, which creates an item for an unknown URL. Reads go through
 * getItem, which answers the shared empty item instead, so reading never adds entries, and only
 * setStatus notifies the listener. The items cross to the saver and loader services as a Parcel
 * and reach disk as toJson's array. Both forms carry the same six fields in the same order.
 */
package com.mivorio.dev450419.app798359;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The audio cache's items by URL. Setting a status on an unknown URL adds the item; the getters
 * answer defaults for unknown URLs. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements CacheConnection, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps the order in which URLs were first added, which setItemStatusAt's index
     * and both serialised forms rely on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheConnection.CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored item or creates and stores one, so each URL has at most one item.
     */
    private CacheItem obtain(String from_uri) {
        CacheItem item = items.get(from_uri);
        if (null == item) {
            item = new CacheItem(from_uri);
            items.put(from_uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String from_uri) {
        CacheItem item = items.get(from_uri);
        // An unknown URL gets CacheItem.empty() rather than null, so isCached, getStatus and
        // getFilePath can read its fields directly.
        return null != item ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return CachePolicy.getCacheDir().getPath();
    }

    @Override
    public void setListener(CacheConnection.CacheListener l) {
        listener = l;
    }

    @Override
    public void setProgress(String from_uri, int progress) {
        obtain(from_uri).progress = progress;
    }

    /** Sets the status of the index-th item (in the order added) when that item is from_uri's. */
    @Override
    public void setItemStatusAt(String from_uri, int index, CacheItem.Status status) {
        // Walks the keys to the index-th one. With items a, b, c and index 1, from_uri b sets b's
        // status while from_uri a changes nothing; an index past the end ends the loop with no
        // change.
        int i = 0;
        for (String url : items.keySet()) {
            if (i++ == index) {
                if (url.equals(from_uri)) {
                    setStatus(from_uri, status);
                }
                return;
            }
        }
    }

    @Override
    public void setStatus(String from_uri, CacheItem.Status status) {
        obtain(from_uri).status = status;
        if (null != listener) {
            listener.onStatusChanged(from_uri, status);
        }
    }

    @Override
    public void setFilePath(String from_uri, String to_path) {
        obtain(from_uri).filePath = to_path;
    }

    @Override
    public void setCached(String from_uri, boolean cached) {
        obtain(from_uri).downloaded = cached;
    }

    @Override
    public boolean hasItem(String from_uri) {
        return items.containsKey(from_uri);
    }

    @Override
    public boolean isCached(String from_uri) {
        return getItem(from_uri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String from_uri) {
        return getItem(from_uri).status;
    }

    @Override
    public String getFilePath(String from_uri) {
        return getItem(from_uri).filePath;
    }

    /** The last part of the URL's path, without any query. */
    @Override
    public String getDisplayName(String from_uri) {
        if (null == from_uri) {
            return "";
        }
        String name = from_uri.replaceAll("[?#].*$", "");
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** A new, unused file name under the cache folder that keeps the URL's file name. */
    @Override
    public String generateFilePath(String from_uri) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // my song.mp3 gives my_song.mp3; the random UUID prefix keeps two URLs with the same name
        // apart.
        String name = getDisplayName(from_uri).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirPath(), UUID.randomUUID() + "_" + name).getPath();
    }

    /** The items as JSON text, for AudioCacheSaver. */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject o = new JSONObject();
            o.put("url", item.url);
            o.put("filePath", item.filePath);
            // Enums are stored by name, so fromJson's valueOf needs the same constant names.
            o.put("status", item.status.name());
            o.put("state", item.state.name());
            o.put("downloaded", item.downloaded);
            o.put("progress", item.progress);
            array.put(o);
        }
        return array.toString();
    }

    /** A map read back from toJson's text, for AudioCacheLoader. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // Text that isn't an array, or an entry missing a key, throws JSONException; an unknown
        // status or state name throws IllegalArgumentException from valueOf.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Going through obtain means a repeated URL keeps one item, with the later entry's
            // fields winning.
            CacheItem item = map.obtain(o.getString("url"));
            item.filePath = o.getString("filePath");
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.state = CacheItem.State.valueOf(o.getString("state"));
            item.downloaded = o.getBoolean("downloaded");
            item.progress = o.getInt("progress");
        }
        return map;
    }

    protected AudioCacheMap(Parcel in) {
        // Reads must follow writeToParcel's order exactly: the count, then for each item url,
        // filePath, status, state, downloaded as an int with non-zero meaning true, and progress.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = obtain(in.readString());
            item.filePath = in.readString();
            item.status = CacheItem.Status.valueOf(in.readString());
            item.state = CacheItem.State.valueOf(in.readString());
            item.downloaded = 0 != in.readInt();
            item.progress = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.url);
            out.writeString(item.filePath);
            out.writeString(item.status.name());
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
