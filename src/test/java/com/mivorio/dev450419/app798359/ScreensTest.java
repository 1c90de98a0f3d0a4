/*
 * Opens each screen under Robolectric with AudioService bound through the shadow application. It
 * checks each screen's title and main view, the music control colours and visibility, list
 * teardown, texture limit recording and the interstitial receiver. Several checks read static
 * fields in TextureLimits and InterstitialHelperBase that the code under test writes as a side
 * effect. Colour checks compare the relative luminance of text and background.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private AudioService service;

    @Before
    public void bindAudioService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService call for AudioService is answered with this binder, so screens connect
        // without starting the service themselves.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    }

    /**
     * Sets the activity up through resume, then requires the action bar title to equal the given
     * string and the main view id to be present.
     */
    private static <T extends Activity> T open(Class<T> type, int titleRes, int mainViewId) {
        T activity = Robolectric.buildActivity(type).setup().get();
        assertEquals(activity.getString(titleRes), activity.getActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(mainViewId));
        return activity;
    }

    @Test
    public void eachScreenOpensWithItsTitleAndMainView() {
        open(Audio317345.class, R.string.Audio317345_activity_title, R.id.recycler);
        open(Audio317346.class, R.string.Audio317346_activity_title, R.id.recycler);
        open(Audio317347.class, R.string.Audio317347_activity_title, R.id.recycler);
        assertNotNull((WebView) open(Custompage649732.class, R.string.Custompage649732_activity_title, R.id.webView1)
                .findViewById(R.id.webView1));
    }

    /**
     * Contrast ratio from relative luminance: the lighter value over the darker, with 0.05 added
     * to each, and 3 is the lowest accepted. White on black gives (1 + 0.05) / (0 + 0.05) = 21,
     * while two equal colours give 1.
     */
    private static boolean readableOn(int color, int background) {
        float light = Math.max(Color.luminance(color), Color.luminance(background));
        float dark = Math.min(Color.luminance(color), Color.luminance(background));
        return (light + 0.05f) / (dark + 0.05f) >= 3;
    }

    @Test
    public void theMusicControlsTakeTheToolbarLookAndShowOnlyPlay() {
        for (Class<? extends Activity> type : new Class[] { Audio317345.class, Audio317346.class, Audio317347.class }) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            // The controls bar must be a plain colour drawable equal to the primary colour, and
            // the texts on it are checked against that same colour.
            int bar = ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor();
            assertEquals(a.getColor(R.color.primary), bar);
            for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
                assertTrue(readableOn(((TextView) a.findViewById(id)).getCurrentTextColor(), bar));
            }
            // Before anything plays, only the play button shows.
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
            if (type == Audio317346.class) {
                // this screen does not tint its controls: the art itself must stand out
                for (int id : new int[] { R.id.prev, R.id.next }) {
                    BitmapDrawable art = (BitmapDrawable) ((ImageButton) a.findViewById(id)).getDrawable();
                    // One pixel of each button bitmap is sampled and must contrast with the bar
                    // colour.
                    assertTrue(readableOn(art.getBitmap().getPixel(12, 12), bar));
                }
            }
        }
    }

    @Test
    public void theListDropsItsAdapterWhenTheScreenGoesAway() {
        ActivityController<Audio317347> controller = Robolectric.buildActivity(Audio317347.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // Runs the full teardown; the list reference is taken beforehand so its adapter can still
        // be checked after destroy.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void aHardwareAcceleratedDrawRecordsTheTextureLimits() {
        Activity activity = Robolectric.buildActivity(Audio317345.class).setup().get();
        // The recycler's parent on this screen is the MaxTextureSizeLinearLayout, and its onDraw
        // is called directly.
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) activity.findViewById(R.id.recycler).getParent();
        // The canvas claims hardware acceleration and fixed maximum bitmap sizes, which onDraw
        // must copy into the static TextureLimits fields.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
    }

    @Test
    public void theInterstitialReceiverRecordsTheItemOfTheFirstPausedBroadcast() {
        AudioItem first = new AudioItem();
        first.title = "first";
        AudioItem second = new AudioItem();
        second.title = "second";
        // A new receiver is registered for the state-change action, and restorePending is set
        // before any broadcast arrives.
        InterstitialHelperBase.receiver = new InterstitialHelperBase.AudioServiceReceiver();
        RuntimeEnvironment.getApplication().registerReceiver(InterstitialHelperBase.receiver,
                new IntentFilter("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED"));
        InterstitialHelperBase.restorePending = true;
        for (AudioItem item : new AudioItem[] { first, second }) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED")
                    .putExtra("com.mivorio.dev450419.app798359.extra.STATE", AudioService.PlaybackState.Paused.name())
                    .putExtra("com.mivorio.dev450419.app798359.extra.CURRENT_ITEM", item));
            // Idling after each send delivers that broadcast before the next one goes out, so the
            // order is fixed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second paused broadcast must not replace the item recorded from the first.
        assertEquals("first", InterstitialHelperBase.currentItem.title);
    }
}
