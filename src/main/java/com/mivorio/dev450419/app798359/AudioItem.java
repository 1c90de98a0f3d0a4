/*
 * Holds one playlist track's text fields, URL and StreamType, and answers the type questions that
 * the player and screens ask. AudioService plays an asset from the app's assets and every other
 * type from its URL. Two items count as the same track when their URL and title match, through
 * isSameAs; the shared EMPTY item never matches. The item crosses intents as a Parcel whose read
 * order mirrors its write order.
 */
package com.mivorio.dev450419.app798359;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a Playlist. Parcelable, so it travels in intents and saved state. */
public class AudioItem implements Parcelable {

    /** What a track entry is; the words in R.array.*_track_types are the lower-case names. */
    public enum StreamType {
        ASSET, FILE, STREAM, FEED;

        /** Only a live stream has no end. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** "asset", "file", "stream" or "feed"; anything else (or null) is a FILE at a URL. */
        public static StreamType fromWord(String word) {
            if (word != null) {
                for (StreamType t : values()) {
                    // The word is trimmed and compared ignoring case, so " Stream " gives STREAM
                    // while "podcast" falls through to FILE.
                    if (t.name().equalsIgnoreCase(word.trim())) {
                        return t;
                    }
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public StreamType streamType = StreamType.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** Shared placeholder that matches no item of a list. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    public boolean isDownloadable() {
        return streamType == StreamType.FILE;
    }

    public boolean shouldShareUrl() {
        // Asset items are never shared; other items are shared only with a non-empty URL.
        return !isAsset() && url != null && url.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        // EMPTY matches nothing, not even itself, while two items whose URL and title are both
        // null do match.
        return other != null && this != EMPTY && other != EMPTY
                && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything.
        return a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String type = in.readString();
        // A null name restores a null streamType, for which isAsset and isDownloadable both answer
        // false.
        streamType = type == null ? null : StreamType.valueOf(type);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamType == null ? null : streamType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
