/*
 * Checks the playlist managers and the Playlist model under Robolectric by calling each manager's
 * onHandleIntent directly and reading the broadcast it sends back. The managers share state
 * through static setters and getters. Each test therefore seeds the loaded playlist first, then
 * drives SAVE, LOAD or EXPAND jobs whose results arrive both as broadcasts and as the new loaded
 * playlist. Feed expansion is served by a local HTTP server, and a Manager subclass swaps in
 * string arrays from a static field so expansion can be given any inputs. The last test exercises
 * the index, repeat, shuffle and comparison rules of Playlist on its own.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions and broadcasts are built from this prefix plus "action." or "broadcast." and a name,
     * while every extra key is X plus its name.
     */
    private static final String M = "com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.";
    private static final String X = "com.mivorio.dev450419.app798359.PlaylistManager.extra.";
    /**
     * The channel carries a title, link, description, author and image. The first item has a CDATA
     * description with markup and a typed enclosure, and the second has only a title and an
     * enclosure; the expand test checks how each of these reaches the playlist.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><link>http://127.0.0.1/show</link><description>About</description><itunes:author>Ann</itunes:author>"
            + "<itunes:image href=\"http://127.0.0.1/a.png\"/>"
            + "<item><title>One</title><description><![CDATA[First <b>ep</b>]]></description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item></channel></rss>";

    /** The string arrays the manager reads during EXPAND, by "resource id" 0..3. */
    static String[][] arrays;

    /**
     * Service subclass used by handle. When arrays is set it returns a Resources wrapper whose
     * getStringArray returns arrays[id], so resource ids 0 to 3 in an EXPAND intent select rows of
     * arrays instead of real resources. With arrays null the real resources are returned
     * unchanged.
     */
    public static class Manager extends Audio317347_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // A new Resources over the same assets, metrics and configuration, so only
            // getStringArray differs from the real one.
            return arrays == null ? r : new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id];
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one intent through the manager and returns the broadcast it sent with the given action. */
    private Intent handle(Intent intent, String broadcast) {
        // Cleared first so a broadcast from an earlier call can never be matched.
        shadowOf(app).clearBroadcastIntents();
        // onHandleIntent is called directly and synchronously, so every broadcast it sends is
        // recorded before the loop below reads them.
        Robolectric.buildService(Manager.class, intent).create().get().onHandleIntent(intent);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((M + "broadcast." + broadcast).equals(sent.getAction())) {
                return sent;
            }
        }
        // Null lets callers use assertNotNull to prove the expected broadcast was sent.
        return null;
    }

    /**
     * Builds the intent for one manager action with the file name extra; EXPAND jobs add their
     * resource id extras on top of it.
     */
    private static Intent job(String action, String filename) {
        return new Intent(M + "action." + action).putExtra(X + "FILENAME", filename);
    }

    /**
     * Builds the same playlist the Audio317347 screen shows from its four resource arrays. Its
     * folder is the asset directory its asset tracks are opened from, as the first test checks by
     * opening track 0.
     */
    private Playlist screenList() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistPath = "Audio317347/playlist_798359_450419_317347";
        return builder.addTracks(app, R.array.Audio317347_track_files, R.array.Audio317347_track_titles,
                R.array.Audio317347_track_descriptions, R.array.Audio317347_track_types).build();
    }

    @Test
    public void savedListLoadsBackAndStaleOrMissingFilesAreNotLoaded() throws Exception {
        Playlist built = screenList();
        // The screen's arrays hold no entry that needs expanding, and the list mixes an asset
        // track with a live stream at index 2.
        assertFalse(Playlist.isExpandable(app, R.array.Audio317347_track_types, R.array.Audio317347_track_files));
        assertTrue(built.getItem(0).isAsset() && built.getItem(2).streamType.isLive());
        // Opening the asset throws unless folder plus url names a real file in the assets.
        app.getAssets().open(built.folder + "/" + built.getItem(0).url).close();
        Audio317347_PlaylistManager.setLoadedPlaylist(built);
        assertNotNull(handle(job("SAVE", "p.json"), "PLAYLIST_SAVED"));
        // Clearing the loaded playlist makes the later equality check prove that LOAD rebuilt it
        // from the file.
        Audio317347_PlaylistManager.setLoadedPlaylist(null);
        assertNotNull(handle(job("LOAD", "p.json"), "PLAYLIST_LOADED"));
        Playlist loaded = Audio317347_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.isEqualTo(built));
        assertEquals("Audio317347", loaded.folder);

        File file = app.getFileStreamPath("p.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp back 25 hours (25 × 60 × 60 × 1000 = 90,000,000 ms), so a LOAD
        // with the default age limit reports STATUS STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals("STALE", handle(job("LOAD", "p.json"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // With MAX_AGE_MILLISECS 0 the same stale file loads, so a zero limit switches the age
        // check off.
        assertNotNull(handle(job("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED"));
        // A file that was never saved is reported as NOT_FOUND through the not-loaded broadcast,
        // not through an error broadcast.
        assertEquals("NOT_FOUND", handle(job("LOAD", "none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void feedEntryExpandsIntoItsItemsAndFailedFetchIsAnError() throws Exception {
        // Port 0 lets the system pick a free port; the feed URL is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = RSS.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Rows are files, titles, descriptions and track types, matching ids 0 to 3 below: one
            // feed entry pointing at the local server and one asset track.
            arrays = new String[][]{{base + "/feed", "track_01.wav"}, {"Feed", "Tone"}, {"", "A tone"}, {"feed", "asset"}};
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
            seed.playlistPath = "Audio317347/feed";
            // The seed playlist has no items but supplies the path reported back as PLAYLIST_ID.
            Audio317347_PlaylistManager.setLoadedPlaylist(seed.build());
            Intent expand = job("EXPAND", "e.json").putExtra(X + "FILES_RES_ID", 0).putExtra(X + "TITLES_RES_ID", 1)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", 2).putExtra(X + "TRACK_TYPES_RES_ID", 3);
            assertEquals("Audio317347/feed", handle(expand, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
            Playlist p = Audio317347_PlaylistManager.getLoadedPlaylist();
            // Three items: the feed's two entries take the place of the feed row, followed by the
            // asset track.
            assertEquals(3, p.size());
            assertEquals("http://127.0.0.1/1.mp3", p.getItem(0).url);
            // The CDATA description keeps its markup as raw text.
            assertEquals("First <b>ep</b>", p.getItem(0).description);
            assertTrue(p.getItem(1).isDownloadable() && "Two".equals(p.getItem(1).title) && p.getItem(2).isAsset());
            // Channel metadata goes to the playlist's own fields: title, author, description,
            // image href and link.
            assertEquals("Show|Ann|About|http://127.0.0.1/a.png|http://127.0.0.1/show",
                    p.title + "|" + p.author + "|" + p.description + "|" + p.artwork + "|" + p.link);

            // No context serves /missing, so the server answers 404 and the expansion fails with
            // ERROR_EXPANDING.
            arrays[0][0] = base + "/missing";
            assertEquals("ERROR_EXPANDING", handle(expand, "ERROR").getStringExtra(X + "STATUS"));
        } finally {
            // arrays is static and Manager reads it in every test, so it is reset even when an
            // assertion fails.
            arrays = null;
            server.stop(0);
        }
    }

    @Test
    public void expandWithoutAnArrayIdIsAnError() throws Exception {
        Playlist seed = screenList();
        // Each manager gets a loaded playlist through its own static setter, because the three
        // classes name that setter differently.
        Audio317345_PlaylistManager.setCurrentPlaylist(seed);
        Audio317346_PlaylistManager.setPlaylist(seed);
        Audio317347_PlaylistManager.setLoadedPlaylist(seed);
        Class<?>[] managers = { Audio317345_PlaylistManager.class, Audio317346_PlaylistManager.class, Audio317347_PlaylistManager.class };
        for (Class<?> type : managers) {
            // The action prefix comes from the class name with underscores turned into dots, so
            // Audio317345_PlaylistManager gives
            // com.mivorio.dev450419.app798359.Audio317345.PlaylistManager. in the same form as M.
            String prefix = "com.mivorio.dev450419.app798359." + type.getSimpleName().replace('_', '.') + ".";
            // Only the files id is given, with no titles, descriptions or track types, and every
            // manager must treat that as an error.
            Intent expand = new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio317347_track_files);
            shadowOf(app).clearBroadcastIntents();
            Object manager = Robolectric.buildService(type.asSubclass(android.app.Service.class), expand).create().get();
            // onHandleIntent is looked up on each concrete type and invoked synchronously through
            // reflection.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, expand);
            // Exactly one broadcast: the error must not come with an expanded or loaded broadcast.
            assertEquals(1, shadowOf(app).getBroadcastIntents().size());
            Intent sent = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals(prefix + "broadcast.ERROR", sent.getAction());
            assertEquals("ERROR_EXPANDING", sent.getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void playlistRules() {
        Playlist p = new Playlist("a/list");
        for (int i = 0; i < 3; i++) {
            p.add(new AudioItem("u" + i, "t" + i, null, AudioItem.StreamType.FILE));
        }
        // A new playlist has no current item: the index is -1, and both an index past the end and
        // getCurrentItem give null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        assertNull(p.getCurrentItem());
        // previous from -1 wraps to the last index, 2. A manual next from the last index then
        // wraps to 0 and returns true.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        // When a track completes on the last index with no repeat mode, next returns false and the
        // index stays where it is.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK keeps the same index and ALL_TRACKS wraps to 0; both return true.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        AudioItem current = p.getCurrentItem();
        // Shuffling keeps the current item current even if its index changes.
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        // indexOf finds an item built with the same url and title but a null stream type at the
        // place indexOfUrl finds the url, and the empty item is not found.
        assertEquals(p.indexOf(new AudioItem("u1", "t1", null, null)), p.indexOfUrl("u1"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));

        // The same path counts as the same playlist, but with no items it is neither equal to p
        // nor in the same order.
        Playlist other = new Playlist("a/list");
        assertFalse(p.isSamePlaylist(null));
        assertTrue(p.isSamePlaylist(other) && !p.isEqualTo(other) && !p.hasSameOrder(other));
    }
}
