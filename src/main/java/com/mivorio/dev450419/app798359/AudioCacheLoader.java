/*
 * Reads one saved audio cache file in the background and broadcasts the outcome to the app's own
 * package. The file's bytes are gathered whole, decoded as UTF-8 and parsed by
 * AudioCacheMap.fromJson. The broadcast's action ends in LOADED with the map attached, or in ERROR
 * with no map, and both carry the file name.
 */
package com.mivorio.dev450419.app798359;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map AudioCacheSaver wrote to FILENAME and reports LOADED with it as AUDIO_CACHE, or
 * ERROR, with that FILENAME. A file not yet saved loads as an empty map, so that the service
 * has a loaded file to save to later.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
        AudioCacheMap map = null;
        // A null or empty name skips reading and leaves map null, so the broadcast is ERROR.
        if (null != filename && 0 < filename.length()) {
            try {
                InputStream in = openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 only at the end of the stream, so each chunk of up to 8192
                    // bytes is appended until then.
                    while (-1 != (n = in.read(buffer))) {
                        bytes.write(buffer, 0, n);
                    }
                    map = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent notifyIntent = new Intent("com.mivorio.dev450419.app798359.AudioCacheLoader.broadcast." + (null != map ? "LOADED" : "ERROR"));
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        notifyIntent.setPackage(getPackageName());
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILENAME", filename);
        if (null != map) {
            notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(notifyIntent);
    }
}
