/*
 * Checks AudioService playback as the Audio317347 and Audio317345 screens drive it, and as direct
 * onStartCommand calls drive it with no screen. It covers tapping rows, the play, pause and next
 * controls, the repeat and shuffle indicators, what follows a track's end under each repeat mode,
 * and what is reported before preparation or after a failed open. Every source the shadow
 * MediaPlayer opens lasts LENGTH ms, so moving the main looper clock past LENGTH completes the
 * current track. The screens bind to the one service built in setUp, and deliver hands their start
 * requests to it.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackTest {
    /**
     * Duration of every track in ms; getDuration reports it once a track is prepared.
     */
    private static final int LENGTH = 5000;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // every track the player opens (asset fd or URL) decodes as LENGTH ms of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // bindService from any screen receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Hands the screen's startService intents to the service, then runs what they posted. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // One idle after all requests runs whatever they posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View v) {
        v.performClick();
        deliver();
    }

    private void trackEnds() {
        // LENGTH + 10 = 5010 ms; the extra 10 ms moves the clock past the end so completion is
        // handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 10));
    }

    @Test
    public void tapPlaysAndControlsFollow() {
        Audio317347 a = Robolectric.buildActivity(Audio317347.class).setup().get();
        // Runs posted start-up work, such as the binding, before the rows are used.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        click(list.findViewHolderForAdapterPosition(1).itemView);
        Playlist pl = service.getPlaylist();
        assertTrue(service.isPlaying());
        // assertSame: the service plays the very item object the playlist holds at index 1.
        assertSame(pl.getItem(1), service.getCurrentItem());
        assertEquals(LENGTH, service.getDuration());
        assertEquals(pl.getItem(1).title, ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());

        click(a.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        click(a.findViewById(R.id.next));
        assertTrue(service.isPlaying());
        assertSame(pl.getItem(2), service.getCurrentItem());

        // repeat one track from the button: the ended track plays again
        click(a.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With ONE_TRACK, the end of item 2 starts item 2 again instead of moving on.
        trackEnds();
        assertTrue(service.isPlaying());
        assertSame(pl.getItem(2), service.getCurrentItem());

        // shuffle reorders the list and lights its indicator; next plays what follows the current
        // track in the new order
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        // The filter before the click, compared after it to show the indicator changed.
        ColorFilter off = shuffle.getColorFilter();
        click(shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertNotEquals(off, shuffle.getColorFilter());
        int now = pl.getCurrentIndex();
        // The expected item is the next one in the shuffled order, wrapping: with 3 items and
        // current index 2 it is index 0.
        AudioItem expected = pl.getItem((now + 1) % pl.size());
        click(a.findViewById(R.id.next));
        assertSame(expected, service.getCurrentItem());
    }

    private static List<String> titles(Playlist pl) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pl.size(); i++) {
            titles.add(pl.getItem(i).title);
        }
        return titles;
    }

    /** Turns shuffle on until the order changes; the rows then follow it and a tap plays the row. */
    private void shuffleThenTap(Activity a, Runnable shuffleOn) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        click(list.findViewHolderForAdapterPosition(1).itemView);
        Playlist pl = service.getPlaylist();
        List<String> before = titles(pl);
        // A shuffle may leave the order unchanged, so shuffling repeats until the titles differ
        // from before.
        do {
            shuffleOn.run();
            deliver();
        } while (titles(pl).equals(before));
        for (int i = 0; i < pl.size(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(pl.getItem(i).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            // Each row shows the playlist's item at that position, and only the current one is
            // activated.
            assertEquals(i == pl.getCurrentIndex(), row.isActivated());
        }
        // Picks the row after the current track, wrapping to 0 past the end, so the tap plays a
        // different track.
        View row = list.findViewHolderForAdapterPosition((pl.getCurrentIndex() + 1) % pl.size()).itemView;
        click(row);
        // The tapped row's title must be what plays, which shows that row positions follow the
        // shuffled order.
        assertEquals(((TextView) row.findViewById(R.id.row_title)).getText().toString(), service.getCurrentItem().title);
    }

    @Test
    public void shuffledRowsShowTheNewOrder() {
        Audio317347 a = Robolectric.buildActivity(Audio317347.class).setup().get();
        shuffleThenTap(a, () -> {
            // The indicator toggles, so shuffle is switched off first when it is on, and every
            // pass turns it on afresh.
            if (service.getPlaylistMode() == Playlist.PlaylistMode.SHUFFLE) {
                click(a.findViewById(R.id.indicator_shuffle));
            }
            click(a.findViewById(R.id.indicator_shuffle));
        });
        Audio317345 b = Robolectric.buildActivity(Audio317345.class).setup().get();
        // Audio317345 turns shuffle on from its options menu instead of an indicator.
        shuffleThenTap(b, () -> shadowOf(b).clickMenuItem(R.id.shuffle_mode_on));
    }

    private Playlist twoTracks() {
        Playlist pl = new Playlist("test/list");
        pl.add(new AudioItem("file:///sdcard/a.mp3", "A", null, AudioItem.StreamType.FILE));
        pl.add(new AudioItem("file:///sdcard/b.mp3", "B", null, AudioItem.StreamType.FILE));
        // Replaces the service's playlist with two local file tracks, A and B.
        service.setPlaylist(pl);
        return pl;
    }

    private void play(int index) {
        // A play request for one track, built from the service's own play action and a TRACK_INDEX
        // extra.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.mivorio.dev450419.app798359.extra.TRACK_INDEX", index), 0, 1);
    }

    @Test
    public void completionFollowsRepeatMode() {
        Playlist pl = twoTracks();
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        // Idling prepares item 1, the last track, and starts it.
        shadowOf(Looper.getMainLooper()).idle();
        trackEnds();
        assertSame(pl.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        trackEnds();
        assertSame(pl.getItem(1), service.getCurrentItem());
        // With OFF, the end of the last track stops playback instead of wrapping.
        trackEnds();
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and the no_track text.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void positionIsUnknownUntilPrepared() {
        twoTracks();
        play(0);
        // Before the looper idles the track is still Preparing, so position and duration are both
        // -1.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("A", service.getNowPlayingText());

        // a track the player cannot open stops playback and reports an error naming it
        ShadowMediaPlayer.addException(DataSource.toDataSource("file:///sdcard/b.mp3"), new IOException());
        play(1);
        // The failure stops playback within onStartCommand, before any idle.
        assertTrue(service.isStopped());
        // The last broadcast sent is expected to carry the error message.
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getString(R.string.playback_error, "B"),
                error.getStringExtra("com.mivorio.dev450419.app798359.extra.ERROR_MESSAGE"));
    }
}
