/*
 * Handles each intent on IntentService's worker thread. It reads the AudioItem, its asset folder
 * and the sound type from the extras, then opens the track from assets, the web or a file path.
 * store copies the track into the shared folder and media store, and the stored sound becomes the
 * default for that type. The outcome goes out as a local broadcast whose action is the prefix plus
 * RINGTONE_SET or ERROR.
 */
package com.mivorio.dev794332.app980324;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that kind of sound, adds it to the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra names and result actions all begin with this prefix, so senders and receivers must
     * build them the same way.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app980324.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing item extra makes item null, which throws inside the try below and is reported
        // as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        // An asset path is prefixed with the folder only when the folder is non-empty. An http or
        // https address is opened as a URL, and anything else is treated as a file path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.uri.matches("https?://.*") ? new URL(item.uri).openStream()
                : new FileInputStream(item.uri)) {
            Uri uri = store(in, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Copies the sound to the shared folder of its kind and adds it to the media store. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Notification and alarm sounds go to their own folders; every other type goes to the
        // ringtone folder.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment: "sounds/bell.mp3" gives "bell.mp3".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // From Android Q on, a row is inserted with a relative path and the bytes are written
        // through the resolver. Before Q the file is written directly and its absolute path is
        // registered in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("media store refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        File folder = Environment.getExternalStoragePublicDirectory(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KB chunks until read returns -1. Neither stream is closed here, because the
        // callers own both.
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }
}
