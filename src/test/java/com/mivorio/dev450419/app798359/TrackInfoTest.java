/*
 * Checks the track info dialog the screens open from their context menu, for asset, file and live
 * stream tracks. setUp binds a real AudioService and starts a local HTTP server that records every
 * request path and answers with the current page and status; live stream items are pointed at it.
 * trackInfo selects the menu item, waits on the main looper until the progress dialog with id 3 is
 * gone, and returns the info dialog with id 2, whose visible text views the tests read. Metadata
 * for asset and file tracks comes from ShadowMediaMetadataRetriever entries registered by each
 * test.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private AudioService service; // the binder holds it only weakly
    /**
     * Filled on the server's thread and read by the test after the lookup has finished.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Volatile because the test thread sets page and status while the server's handler thread
     * reads them.
     */
    private volatile String page;
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Port 0 picks a free port, and the single root context answers every path, so any lookup
        // URL gets the same page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes("UTF-8");
            // The length sent is that of the UTF-8 bytes, not the string's character count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port after each test.
        server.stop(0);
    }

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static AudioItem item(Activity screen, int index) {
        // Reads the screen's private playlist field so tests can rewrite an item's url or type
        // before asking for its info.
        return ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(index);
    }

    private String streamUrl() {
        // A URL on the local server; the lookup derives its own request path from it, as the live
        // stream test checks.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Picks "track info" for a track and waits until the progress dialog closes; returns the info dialog. */
    private static Dialog trackInfo(Activity screen, int index) throws InterruptedException {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
        // The progress dialog must already be shown by the selection itself, before any background
        // work ends.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        // Polls for at most 500 rounds of 10 ms, about 5 seconds, idling the main looper each time
        // so results posted from the background lookup are delivered.
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(3) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the lookup never closed the progress dialog; the returned info dialog is null
        // when the screen answers with a toast instead.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert that a tag was left out rather than
        // shown empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetAndFileTracksShowTitleTagsAndDescription() throws Exception {
        // Every file descriptor source is keyed as "asset", so metadata added under that key is
        // what asset tracks read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog info = trackInfo(open(Audio317345.class), 0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        // Tags without metadata stay hidden, because no album was registered for the asset.
        assertNull(text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A short tone at 440 Hz.", text(info, R.id.description_text));

        Audio317347 screen = open(Audio317347.class);
        AudioItem file = item(screen, 1);
        // Turning item 1 into a FILE track makes the retriever use its url as the data source, so
        // the album registered under that url is returned without any connection.
        file.streamType = AudioItem.StreamType.FILE;
        file.url = "http://127.0.0.1:1/e.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file.url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        info = trackInfo(screen, 1);
        assertEquals("Tone E", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A short tone at 659 Hz.", text(info, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsTheStationStatusAndSong() throws Exception {
        // The status body is comma separated: 3,1,10,100,2,128 gives 3 listeners, Online, peak 10,
        // max 100, 2 unique and 128 kbps. The song after the sixth comma contains a comma itself
        // and must be kept whole.
        page = "<html><head></head><body>3,1,10,100,2,128,Song, Part 2</body></html>";
        for (Activity screen : new Activity[] {open(Audio317345.class), open(Audio317347.class)}) {
            item(screen, 2).url = streamUrl();
            Dialog info = trackInfo(screen, 2);
            assertEquals("Live stream\n\nSong, Part 2", text(info, R.id.title_text));
            assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
        }
        // The first request goes to /7.html on the stream's host, not to the stream's own /stream
        // path.
        assertEquals("/7.html", paths.get(0));
    }

    @Test
    public void aPageThatIsNot7HtmlClosesTheProgressDialogAndKeepsItsHtml() throws Exception {
        page = "<html><body>No status here</body></html>";
        Audio317345 first = open(Audio317345.class);
        item(first, 2).url = streamUrl();
        // A page without the status body still closes the progress dialog, shows only the live
        // stream title and keeps the raw HTML in lastStatusHtml.
        assertEquals("Live stream", text(trackInfo(first, 2), R.id.title_text));
        assertEquals(page, first.lastStatusHtml);

        // A 404 answer hides the station status field and keeps the body in lastBadHtml.
        status = 404;
        page = "<html><body>Not found</body></html>";
        Audio317347 second = open(Audio317347.class);
        item(second, 2).url = streamUrl();
        assertNull(text(trackInfo(second, 2), R.id.shoutcast_text));
        assertEquals(page, second.lastBadHtml);
    }

    @Test
    public void aLookupRestoredWhileTheSavedPlaylistIsStillLoadingEndsItsProgressDialog() {
        for (Class<? extends Activity> type : List.of(Audio317345.class, Audio317347.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            RoboMenuItem menuItem = new RoboMenuItem(0);
            menuItem.setGroupId(6);
            controller.get().onContextItemSelected(menuItem);
            // Marks this screen's manager preferences as still loading before recreating, so the
            // restored screen starts while the saved playlist is loading.
            RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev450419.app798359." + type.getSimpleName()
                    + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
            controller.recreate();
            // The system shows the saved progress dialog again; Robolectric leaves that to the test.
            controller.get().showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            // The restored screen must dismiss the progress dialog it was shown again.
            assertNull(shadowOf(controller.get()).getDialogById(3));
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheProgressDialogWithTheScreensAnswer() throws Exception {
        Audio317345 first = open(Audio317345.class);
        // A url with no matching asset makes the metadata read fail.
        item(first, 0).url = "missing.wav";
        trackInfo(first, 0);
        // Audio317345 answers with a toast and shows no info dialog.
        assertEquals(first.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        Audio317347 second = open(Audio317347.class);
        item(second, 0).url = "missing.wav";
        // Audio317347 still shows the title and description it already holds in its playlist.
        Dialog info = trackInfo(second, 0);
        assertEquals("Tone D", text(info, R.id.title_text));
        assertEquals("A short tone at 587 Hz.", text(info, R.id.description_text));
    }
}
