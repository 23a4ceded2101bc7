/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the sound, its asset
 * folder and the ringtone type from extras, then copies the bytes into the matching public
 * directory. It replaces any MediaStore row for that path with a new one flagged for the type and
 * makes that row the system default. Any exception leaves the result at ERROR, and either outcome
 * goes out as a local broadcast whose action is the result string.
 */
package com.rennono.PigeonSounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a sound into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the default sound of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.example.PigeonSounds.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.example.PigeonSounds.SetRingtoneService.AUDIO_FOLDER";
    // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4)
    private static final String RINGTONE_TYPE = "com.example.PigeonSounds.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The two result strings are used as whole broadcast actions; the broadcast carries no extras.
     */
    private static final String RINGTONE_SET = "com.example.PigeonSounds.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.example.PigeonSounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // result changes to RINGTONE_SET only after the default has been set, so any earlier
        // failure, such as a missing item extra, still ends in the ERROR broadcast.
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type extra means ringtone; then 4 picks Alarms, 2 Notifications, and every
            // other value Ringtones.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The return of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws and the ERROR broadcast follows.
            dir.mkdirs();
            String name = AudioItem.fileNameOf(item.uri);
            // The copy keeps the source's file name, so setting the same sound again overwrites
            // the earlier copy in that folder.
            File file = new File(dir, name);
            // assets sit at folder/uri, like the track info dialog opens them; file paths are read as files
            InputStream in = item.isAsset() && !item.uri.startsWith("/")
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(Uri.parse(item.uri).getPath());
            try {
                // The nested try/finally blocks close the output before the input, and close both
                // even when a read or write throws.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // A blocking read into a non-empty buffer returns at least one byte or -1, so
                    // the loop ends only at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // a copy set before is registered again, not twice
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(table, values);
            // A null row uri is turned into an exception so it reaches the same catch and ERROR
            // broadcast as the other failures.
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent after the try so that each intent yields exactly one broadcast, whichever way it
        // ended.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
