/*
 * Drives the Audio317347 screen's context menu to set a track as ringtone, notification or alarm
 * sound, then checks the system default and the copied file. setUp mounts external storage, grants
 * the write permissions, binds a real AudioService through the shadow application and opens the
 * screen. pick runs the menu selection and then the SetRingtoneService it starts, synchronously,
 * and sent searches the recorded broadcasts. A refusal shows up as no started service plus a
 * toast.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's extras and broadcast actions.
     */
    static final String P = "com.mivorio.dev450419.app798359.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();
    Audio317347 screen;
    AudioService player;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        player = Robolectric.buildService(AudioService.class).create().get();
        // Bind requests for AudioService are answered with this player's binder, so the screen
        // connects without a real bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        screen = Robolectric.buildActivity(Audio317347.class).setup().get();
    }

    /** Picks a context menu item (group = sound type, id = track index) and runs the service it starts. */
    Intent pick(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // Cleared so a service started by an earlier pick is never returned.
        shadowOf(app).clearStartedServices();
        screen.onContextItemSelected(item);
        Intent request = shadowOf(app).getNextStartedService();
        // A null request means the screen refused before starting the service, and the caller
        // checks the toast instead.
        if (null != request) {
            Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
            // Runs any work posted to the main thread while the service ran.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    boolean sent(String what) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + what).equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setsTrackAsEachKindOfSound() {
        // Menu groups 1, 2 and 3 map in order to these sound types and to the public directories
        // the copy is placed in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            Intent request = pick(group, 0);
            assertEquals(types[group - 1], request.getIntExtra(P + "RINGTONE_TYPE", 0));
            assertEquals("Audio317347", request.getStringExtra(P + "AUDIO_FOLDER"));
            // The new default is read back from the settings and resolved through the content
            // resolver to its DATA path, which proves a media row exists for the copy.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            row.close();
            // Track 0 is copied into the type's directory as track_01, with an optional suffix and
            // .wav; its size is checked against a fixed byte count.
            assertTrue(file.getPath(), file.getPath().matches(".*/" + dirs[group - 1] + "/track_01[^/]*\\.wav"));
            assertEquals(4044, file.length());
        }
        assertTrue(sent("RINGTONE_SET"));
        assertFalse(sent("ERROR"));
    }

    @Test
    public void refusesLiveStreamAndRingtoneWithoutTelephony() {
        // Group 2 on track 2, the live stream, starts no service and shows a toast naming the
        // notification sound.
        assertNull(pick(2, 2));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // With no phone type the ringtone group is refused with its own message.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(pick(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCopyBroadcastsError() {
        // Pointing the screen's playlist at a folder without the asset makes the copy fail after
        // the service has started.
        ReflectionHelpers.<Playlist>getField(screen, "playlist").folder = "missing";
        assertNotNull(pick(3, 0));
        assertTrue(sent("ERROR"));
        // After a failure no default alarm is written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
