/*
 * Holds an ordered list of audio tracks with a current position and the repeat and playlist modes,
 * and builds, saves and restores such lists. PlaylistExpander gathers tracks either from resource
 * string arrays or by fetching RSS feeds over HTTP, turning each item enclosure into a FILE track,
 * and build() then copies its metadata, modes and tracks into a new Playlist. PlaylistReader
 * writes a Playlist as JSON to app-private storage and reads it back, restoring the current index
 * through setCurrentIndex. Both helpers keep a volatile state, so another thread can cancel a long
 * fetch or load; their loops check it between steps. A cancelled or failed expansion builds null.
 */
package com.mivorio.dev450419.app798359;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index (-1 for none) and the modes that decide how
 * next() moves through it. Asset items are opened from folder + "/" + url.
 */
public class Playlist {

    /**
     * Among the methods here only next() reads it, and only for COMPLETED advances: a MANUAL
     * advance wraps whatever the mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * next() always walks the list in stored order and never reads this mode; a random order
     * exists only once shuffle() has reordered the items.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC, MANUAL }

    private static final String URL_KEY = "url";
    /**
     * Elements in this namespace are renamed with an "itunes:" prefix, so parseFeed can match
     * itunes:image and itunes:author whatever prefix the feed itself declares.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public String id;
    public String source;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public String copyright;
    public String imageUrl;
    /**
     * Derived from the id by the one-argument constructor. load() replaces it with the saved value
     * when the file has one.
     */
    public String folder;
    public String activityClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * save() never writes this field, so a playlist built by load() always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either -1 or a valid position. Items are only ever added or reordered, never removed, so an
     * index that was valid stays valid.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    public Playlist(String id) {
        this.id = id;
        // The folder is derived from the id, so a null id leaves both id and folder null.
        this.folder = folderOf(id);
    }

    /** The asset folder is the directory part of a playlist path such as "Audio317345/playlist_1". */
    static String folderOf(String path) {
        if (path == null) {
            return null;
        }
        // With no slash, or only a leading one, the folder is empty. "Audio317345/playlist_1"
        // gives "Audio317345", "playlist_1" gives "", and "/x" also gives "" because a slash at
        // position 0 fails the > 0 test.
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : "";
    }

    /** The JSON key under which each saved item keeps its URL. */
    public static Object getUrlKey() {
        return URL_KEY;
    }

    /** True when any entry of the types array is a feed that must be fetched and expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Bounded by both arrays, so a type with no matching file entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.fromWord(types[i]) == AudioItem.StreamType.FEED) {
                return true;
            }
        }
        return false;
    }

    public void add(AudioItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, including -1, yields null rather than throwing, so callers can
        // pass currentIndex directly.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values clear the selection instead of throwing: setCurrentIndex(5) on 3
        // items leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when nothing is selected.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameAs, so a duplicate later in the list is never
            // found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            String itemUrl = items.get(i).url;
            // A null url argument never matches, because equals(null) is false.
            if (itemUrl != null && itemUrl.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * MANUAL always moves on, wrapping to the first item. COMPLETED keeps the track under
     * ONE_TRACK, wraps under ALL_TRACKS and stops at the end under OFF (index unchanged, false).
     * Returns true when there is a current track to play afterwards.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        // An empty list never gets a current track, whatever the mode.
        if (count == 0) {
            return false;
        }
        // This only holds the track when one is actually selected. With currentIndex -1, ONE_TRACK
        // falls through and starts at item 0.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int nextIndex = currentIndex + 1;
        // With 3 items and currentIndex 2: COMPLETED under OFF returns false and the index stays
        // 2. COMPLETED under ALL_TRACKS, or any MANUAL advance, wraps to 0. From -1, nextIndex is
        // 0.
        if (nextIndex >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            nextIndex = 0;
        }
        currentIndex = nextIndex;
        return true;
    }

    /** Moves back one item, wrapping to the last. */
    public void previous() {
        int count = items.size();
        if (count > 0) {
            // Both -1 and 0 wrap to the end: with 3 items, index 0 moves to 2.
            currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
        }
    }

    /** Reorders the items at random; the current item stays the current one. */
    public void shuffle() {
        // The current item is captured before reordering and found again afterwards with
        // items.indexOf, which compares through AudioItem.equals.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current item the index stays -1.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** True when the other list holds the same items (url and title) in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // A null list or a different size fails at once, before any item is compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same playlist: the same object or the same id. Null-safe. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists that both have a null id are never the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Same id and the same items in the same order. */
    public boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && hasSameOrder(other);
    }

    /**
     * Builds a Playlist from track entries. The screens use it with a Context and resource
     * arrays (addTracks); the playlist managers use it with (id, title) and expandTracks, which
     * fetches each "feed" entry over HTTP and turns its RSS items into FILE tracks.
     */
    public static class PlaylistExpander {

        public String playlistPath;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        public String title;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public String copyright;
        public String imageUrl;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Both fields are volatile, so cancel() called from another thread is seen by the loops in
         * expandTracks and parseFeed.
         */
        private volatile PlaylistReader.LoadState state = PlaylistReader.LoadState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Records the runtime class name of the given Context, which build() copies onto the
            // Playlist. This constructor leaves playlistPath null, so the built playlist has no id
            // or folder.
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.playlistPath = id;
            this.title = title;
        }

        /** Adds the entries of four parallel string arrays as they are, without fetching. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // The files array sets the count. Shorter companion arrays give null titles,
            // descriptions or types through at().
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.StreamType.fromWord(at(types, i))));
            }
            return this;
        }

        /**
         * Adds each entry; a "feed" entry is fetched and replaced by its items. A failed fetch
         * marks the expander failed, and build() then returns null.
         */
        public PlaylistExpander expandTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander cancelled before it starts adds nothing and keeps the CANCELLED state.
            if (cancelled) {
                return this;
            }
            state = PlaylistReader.LoadState.RUNNING;
            try {
                // The cancel flag is checked before each entry. Tracks already added stay in the
                // list, but build() returns null for a cancelled expander.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.StreamType type = AudioItem.StreamType.fromWord(at(types, i));
                    if (type == AudioItem.StreamType.FEED) {
                        // A feed's tracks are appended where the feed entry stood, so they keep
                        // their position relative to the other entries.
                        readFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // After a cancel, state keeps the CANCELLED value that cancel() set, instead of
                // being overwritten here.
                if (!cancelled) {
                    state = PlaylistReader.LoadState.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = PlaylistReader.LoadState.ERROR;
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The 15-second connect and read timeouts make a stalled server fail with an
            // IOException rather than block the calling thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the entire expansion, not just this feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Reads an RSS podcast feed: channel metadata, and one FILE track per item enclosure. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            // getName is null for text events, so those events match none of the names below. A
            // cancel stops parsing part-way and keeps the tracks read so far.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (ITUNES_NAMESPACE.equals(namespace)) {
                    name = "itunes:" + name;
                } else if (namespace != null && namespace.length() > 0) {
                    name = namespace + ":" + name;
                }
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Fields are reset at each item start, so an item that lacks a title or
                        // enclosure never inherits one from the previous item.
                        itemTitle = itemDescription = enclosure = null;
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            // Only the enclosure's url attribute is kept. If an item has several
                            // enclosures, the last one wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            imageUrl = parser.nextText();
                            // The image url fills artwork only when nothing has set it yet.
                            // itunes:image overwrites artwork unconditionally, so it wins in
                            // either order.
                            if (artwork == null || artwork.length() == 0) {
                                artwork = imageUrl;
                            }
                        }
                    } else if ("itunes:image".equals(name)) {
                        artwork = parser.getAttributeValue(null, "href");
                    } else if ("title".equals(name)) {
                        title = parser.nextText();
                    } else if ("description".equals(name)) {
                        description = parser.nextText();
                    } else if ("link".equals(name)) {
                        link = parser.nextText();
                    } else if ("itunes:author".equals(name)) {
                        author = parser.nextText();
                    } else if ("copyright".equals(name)) {
                        copyright = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure url are dropped, so a feed can add fewer
                        // tracks than it has items.
                        if (enclosure != null && enclosure.length() > 0) {
                            tracks.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.StreamType.FILE));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        /** The playlist built so far; null after a failed expansion or a cancel. */
        public Playlist build() {
            // Calling build() while the expander is still PENDING or RUNNING returns whatever
            // tracks have been gathered so far.
            if (state == PlaylistReader.LoadState.ERROR || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(playlistPath);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.copyright = copyright;
            playlist.imageUrl = imageUrl;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The playlist gets its own list of the same AudioItem objects. Tracks added to the
            // expander afterwards do not reach it.
            playlist.items.addAll(tracks);
            return playlist;
        }

        /** Safe to call from another thread while expandTracks runs. */
        public void cancel() {
            cancelled = true;
            // Setting CANCELLED also after a finished run means a later build() returns null.
            state = PlaylistReader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistReader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistReader.LoadState.RUNNING;
        }

        private static String at(String[] values, int index) {
            // Null or too-short arrays give null rather than an ArrayIndexOutOfBoundsException.
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in app storage. The file keeps the time
     * of saving (timestamp, ms). Setting state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistReader {

        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        /**
         * The field is public and volatile so another thread can set CANCELLED. The loops in
         * load() check it between chunks and between items.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistReader() {
        }

        public PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            // A reader that is already cancelled returns without reading, and the playlist it
            // holds is unchanged.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            // A missing file throws from here before anything is read.
            InputStream in = context.openFileInput(filename);
            String text;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel flag is checked after every 8 KiB chunk.
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // A cancel during reading returns without error and leaves the held playlist
            // unchanged.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // save() writes null fields with JSONObject.put, which leaves the key out, so
                // optString's null fallback restores them as null.
                Playlist loaded = new Playlist(json.optString("id", null));
                loaded.source = json.optString("source", null);
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.link = json.optString("link", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                // If the file has no folder key, the folder derived from the id is kept.
                loaded.folder = json.optString("folder", loaded.folder);
                loaded.activityClassName = json.optString("activityClassName", null);
                // The three modes are required. A missing key throws JSONException and an unknown
                // constant name makes valueOf throw IllegalArgumentException; both end in the
                // catch below as an IOException with state ERROR.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                JSONArray array = json.getJSONArray("items");
                // A cancel stops this loop. The partly filled playlist is still stored below, but
                // state stays CANCELLED rather than FINISHED.
                for (int i = 0; i < array.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString(URL_KEY, null), o.optString("title", null),
                            o.optString("description", null), AudioItem.StreamType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    loaded.items.add(item);
                }
                // The saved index is checked against the items actually read: an index past a
                // short list becomes -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // The timestamp is required. An old or hand-written file without it fails as a bad
                // playlist file.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException("bad playlist file " + filename, e);
            }
            if (state != LoadState.CANCELLED) {
                state = LoadState.FINISHED;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            // Requires the Playlist passed to the constructor; the no-argument reader has none to
            // write.
            state = LoadState.RUNNING;
            JSONObject json = new JSONObject();
            try {
                // timestamp keeps this saving time even if the write below then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("source", playlist.source);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("link", playlist.link);
                json.put("copyright", playlist.copyright);
                json.put("imageUrl", playlist.imageUrl);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                // Modes are stored by constant name and read back with valueOf, so renaming a
                // constant makes older files fail to load.
                json.put("loadMode", playlist.loadMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put(URL_KEY, item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.streamType.name());
                    array.put(o);
                }
                json.put("items", array);
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.FINISHED;
        }

        /** The playlist read by load(), or the one given to the constructor. */
        public Playlist buildPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
