/*
 * Runs on the IntentService worker thread, handling one intent at a time. It reads the track,
 * folder and type extras, picks the public directory and media-store flag for the type, copies the
 * track bytes into a new media-store entry, then makes that entry the default sound for the type.
 * Any IOException or RuntimeException, including one caused by a missing extra or an unknown type,
 * ends in the ERROR result, so every intent produces exactly one broadcast.
 */
package com.mivorio.dev450419.app798359;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset under
 * AUDIO_FOLDER, or a file fetched from its URL) is copied into the matching public folder of
 * external storage (Ringtones, Notifications, Alarms), registered with the media store as that kind
 * of sound and made the default.
 * RINGTONE_SET is broadcast on success, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev450419.app798359.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev450419.app798359.SetRingtoneService.AUDIO_FOLDER");
        // The -1 default matches none of the RingtoneManager types, so a missing extra ends in the
        // IllegalArgumentException and an ERROR broadcast.
        int type = intent.getIntExtra("com.mivorio.dev450419.app798359.SetRingtoneService.RINGTONE_TYPE", -1);
        // The result switches to RINGTONE_SET only after the default has been set, so any earlier
        // exception leaves ERROR.
        String result = "ERROR";
        try {
            String directory;
            String kind;
            if (RingtoneManager.TYPE_RINGTONE == type) {
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            } else if (RingtoneManager.TYPE_ALARM == type) {
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
            } else {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            // Strips query and fragment, then keeps the last path segment: "sounds/bell.mp3?x=1#t"
            // gives "bell.mp3". A url with no slash is kept whole.
            String name = item.url.replaceAll("[?#].*$", "");
            name = name.substring(name.lastIndexOf('/') + 1);

            // Asset tracks are opened relative to the playlist folder when it is set, as the
            // screens open them.
            String asset = (null != folder && 0 < folder.length()) ? folder + "/" + item.url : item.url;
            // The source is opened before the inner try, so a failed open has nothing to close.
            InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream();
            OutputStream out = null;
            Uri uri;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The MIME type comes from the name's extension and may be null when the extension
                // is unknown.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
                values.put(kind, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store makes the file in the public folder itself,
                    // and refuses a DATA path.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = null != uri ? getContentResolver().openOutputStream(uri) : null;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The mkdirs result is ignored: an existing directory is fine, and a real
                    // failure surfaces when the FileOutputStream is opened.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                // A null uri or stream becomes an IOException, so no bytes are copied and the
                // ERROR broadcast follows.
                if (null == uri || null == out) {
                    throw new IOException("The media store did not take " + name);
                }
                byte[] buffer = new byte[8192];
                int n;
                while (-1 != (n = in.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // out is null when the media store gave no stream, so only the streams that were
                // actually opened get closed.
                if (null != out) {
                    out.close();
                }
                in.close();
            }
            // Runs only after the whole track has been copied and both streams closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent notifyIntent = new Intent("com.mivorio.dev450419.app798359.SetRingtoneService." + result);
        // Broadcast intents match only filters that list all of their categories, so receivers
        // must declare the default category. setPackage limits delivery to this app.
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.setPackage(getPackageName());
        sendBroadcast(notifyIntent);
    }
}
