/*
 * Saves an audio cache map, passed in the intent as a Parcel, to a private file as UTF-8 JSON from
 * toJson. It then broadcasts to the app's own package an action ending in SAVED or ERROR, carrying
 * the file name.
 */
package com.mivorio.dev450419.app798359;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map, as JSON text, to the file FILENAME in the app's own storage and
 * reports SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev450419.app798359.extra.AUDIO_CACHE");
        String result = "ERROR";
        // Without a map or a non-empty name nothing is written, and the result stays ERROR.
        if (null != map && null != filename && 0 < filename.length()) {
            try {
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(map.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only when both the write and the close succeed; any failure along the
                // way leaves ERROR.
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent notifyIntent = new Intent("com.mivorio.dev450419.app798359.AudioCacheSaver.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.setPackage(getPackageName());
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILENAME", filename);
        sendBroadcast(notifyIntent);
    }
}
