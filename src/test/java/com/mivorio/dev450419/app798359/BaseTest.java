/*
 * Checks behaviour shared by the MivorioActivity screens: the action bar's Up entry leads to
 * Audio317345, a declared parent must name another activity in the manifest, and the main screen's
 * paused time label blinks. Probe is a bare MivorioActivity whose parent name a test sets in a
 * static field before each check. A real AudioService is bound before each test so the screens can
 * reach it.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    /**
     * Package prefix for action and extra names, e.g. P + "broadcast.STATE_CHANGED".
     */
    private static final String P = "com.mivorio.dev450419.app798359.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A screen whose parent entry the test sets. */
    public static class Probe extends MivorioActivity {
        /**
         * Static, so it keeps the last value set across instances and tests until it is changed.
         */
        static String parent;

        @Override
        protected void setContentView() {
            // A plain view, so the probe needs no layout resource.
            setContentView(new View(this));
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] { parent };
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "";
        }
    }

    /** Held here: the binder keeps only a weak reference to it. */
    private AudioService service;

    @Before
    public void bindAudioService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private static boolean showsUp(Activity screen) {
        // The Up arrow shows exactly when DISPLAY_HOME_AS_UP is set in the display options
        // bitmask.
        return (screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upLeadsToTheFirstScreen() {
        assertFalse(showsUp(Robolectric.buildActivity(Audio317345.class).setup().get()));
        Activity[] screens = { Robolectric.buildActivity(Audio317347.class).setup().get(),
                Robolectric.buildActivity(Custompage649732.class).setup().get() };
        for (int i = 0; i < screens.length; i++) {
            assertTrue(showsUp(screens[i]));
            // Clicking android.R.id.home is how the action bar reports Up; the screen must handle
            // it, start the first screen and finish.
            assertTrue(shadowOf(screens[i]).clickMenuItem(android.R.id.home));
            assertEquals(Audio317345.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screens[i].isFinishing());
        }
    }

    @Test
    public void theParentMustBeAnotherActivityOfTheManifest() {
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();
        // Only the first entry is valid; the others are a class that does not exist, a class that
        // is not an activity, a platform activity class, and the probe itself.
        String[] parents = { Audio317345.class.getName(), P + "Missing", String.class.getName(),
                android.app.ListActivity.class.getName(), Probe.class.getName() };
        for (int i = 0; i < parents.length; i++) {
            Probe.parent = parents[i];
            // The parent name doubles as the failure message, so a failing case names itself; only
            // i equal to 0 expects true.
            assertEquals(parents[i], i == 0, new MivorioActivity.ParentChecker().isReachable(probe, "material"));
        }
    }

    private void send(Intent intent) {
        // setPackage keeps delivery inside this app, and idling runs the receivers before the
        // caller asserts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()).addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePausedTimeLabelBlinksAndShowsMinutesAndSeconds() {
        Audio317345 screen = Robolectric.buildActivity(Audio317345.class).setup().get();
        // Lets the screen's start-up work posted to the main looper run before the first
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        TextView time = (TextView) screen.findViewById(R.id.time_current);
        // 65000 ms is 65 s, one minute and 5 seconds, shown as 1:05.
        send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 65000));
        assertEquals("1:05", time.getText().toString());
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Paused"));
        // Pausing hides the label at once; each TICK_MILLIS then flips it, so it is visible after
        // one tick and hidden after two.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.TICK_MILLIS));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.TICK_MILLIS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Playing"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkController.TICK_MILLIS));
        assertEquals(View.VISIBLE, time.getVisibility());
        send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals("0:00", time.getText().toString());
    }
}
