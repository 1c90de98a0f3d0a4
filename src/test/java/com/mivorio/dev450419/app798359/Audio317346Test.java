/*
 * Runs the Audio317346 screen against a real AudioService and Audio317346_PlaylistManager. The
 * screen lists three tracks, plays a tapped row, shows a track-info dialog from a row's context
 * menu, and keeps its list in a file across launches. The tests route every started-service intent
 * by hand in deliver and idle the main looper in between, so each reply reaches the screen before
 * the next request is handled.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio317346Test {
    private Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    /**
     * Hands the screen's started intents to the playlist manager and the audio service, then runs
     * what they posted. Returns the manager's actions, by their last word.
     */
    private List<String> deliver() {
        List<String> actions = new ArrayList<String>();
        Intent intent;
        // Loops until the queue is empty, because handling one intent can start another: a LOAD
        // that finds nothing makes the screen start EXPAND.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                // Keeps the text after the last dot, so an action ending in ".LOAD" is recorded as
                // "LOAD".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // A new manager is built for every intent and its onHandleIntent runs on the test
                // thread, so its file work is done before the idle.
                Robolectric.buildService(Audio317346_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling after each intent delivers what that intent posted, which may queue the next
            // started service for the loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    @Before
    public void bindService() {
        // Every track reports 5000 ms and no preparation delay, so a started track is prepared as
        // soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AsyncTask work, such as the track-info lookup, runs inline on the thread that executes
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService receives this instance's binder, so assertions on service see
        // what the screen asked for.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensListsPlaysAndShowsTrackInfo() {
        Audio317346 a = Robolectric.buildActivity(Audio317346.class).setup().get();

        // Nothing is saved yet: LOAD reports not loaded, the screen asks for EXPAND, which lists the tracks.
        deliver();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // The list builds view holders only after measure and layout; without them the lookups
        // below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone E", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.row_title));
        assertEquals("Tone G", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.row_title));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // The row's context menu offers track info; the asset's tags are read and the dialog shows.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        a.onContextItemSelected(menu.getItem(0));
        // Idling runs the posted result of the tag lookup, which shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone G", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short tone at 392 Hz.", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aSavedListIsLoadedAgainAndAStaleOneIsExpandedAnew() throws Exception {
        ActivityController<Audio317346> first = Robolectric.buildActivity(Audio317346.class).setup();
        // A first launch finds no saved list, so LOAD is followed by EXPAND.
        assertEquals("[LOAD, EXPAND]", deliver().toString());
        first.pause().stop().destroy();
        // Destroying the screen is what sends SAVE.
        assertEquals("[SAVE]", deliver().toString());

        ActivityController<Audio317346> second = Robolectric.buildActivity(Audio317346.class).setup();
        // The saved list is fresh, so LOAD alone fills the three rows.
        assertEquals("[LOAD]", deliver().toString());
        assertEquals(3, ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        second.pause().stop().destroy();
        // Drains the second SAVE so it is not counted by the last launch's deliver.
        deliver();

        File file = app.getFileStreamPath("Audio317346_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp 25 hours back, making the list old enough that the next LOAD
        // is followed by EXPAND again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Robolectric.buildActivity(Audio317346.class).setup();
        assertEquals("[LOAD, EXPAND]", deliver().toString());
    }
}
