/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * sound type from extras and leaves the work to setSound. It answers with exactly one local
 * broadcast: success by default, or ERROR when setSound throws an IOException or RuntimeException.
 * setSound opens the source and describes the sound in ContentValues. It writes the copy through
 * the media store from Android 10 on, or as a plain file before that, then points the default of
 * the type at the resulting uri.
 */
package com.mivorio.dev879000.app1042425;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (a bundled asset, or the cached download) into the shared folder for its sound
 * type, makes it known to the media store and sets it as the default sound of that type. Answers
 * with the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and broadcast actions are named with this prefix, so senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev879000.app1042425.SetRingtoneService.";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev879000.app1042425.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Assumes success; replaced only when setSound throws.
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        try {
            setSound(audioItem, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = new Intent(PREFIX + "ERROR");
            // A null item fails inside setSound and is caught here; the message then carries an
            // empty title.
            answer.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_save_sound, audioItem != null ? audioItem.title : ""));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void setSound(AudioItem audioItem, String folder, int type) throws IOException {
        InputStream in;
        if (audioItem.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri);
        } else {
            // A screen's cache index is registered under its own file, "<folder>_cache.dat".
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(folder + "_cache.dat");
            // A track that is not in the screen's cache fails as FileNotFoundException, which
            // becomes the ERROR answer.
            if (cacheMap == null || !cacheMap.isCached(audioItem.uri)) {
                throw new FileNotFoundException(audioItem.uri);
            }
            in = new FileInputStream(cacheMap.getPath(audioItem.uri));
        }
        // NOTIFICATION goes to the notifications folder and ALARM to the alarms folder; any other
        // type goes to ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's file name; for example, "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(audioItem.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        // The MIME type is looked up from the name's extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        File file = null;
        OutputStream out;
        // The branch sets either uri or file, and out in both cases; file stays null from Android
        // 10 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the shared folders are written through the media store only.
            String relativePath = directory + "/";
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // An earlier copy of the same file is replaced rather than kept beside the new one.
            Cursor earlier = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{relativePath, name}, null);
            if (earlier != null) {
                while (earlier.moveToNext()) {
                    // Removes each earlier row so that the insert below does not add a second
                    // entry with the same name.
                    getContentResolver().delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
                }
                earlier.close();
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            uri = getContentResolver().insert(table, values);
            // The copy is written into the row that the insert created.
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the shared folder if it is missing.
            dir.mkdirs();
            file = new File(dir, name);
            out = new FileOutputStream(file);
        }
        try {
            // Nested finally blocks: the output is closed before the input, and both are closed
            // even when copying fails.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // Only before Android 10 is the copy a plain file, which still has to be registered with
        // the media store.
        if (file != null) {
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            try {
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // Removes any row that already points at this path, so the insert does not
                // duplicate it.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = getContentResolver().insert(table, values);
            } catch (IllegalArgumentException e) {
                // No media store on this device: the file itself is the sound.
            }
            // Without a media store row, the default points straight at the file.
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
        }
        // Makes the copy the default sound for the type that was asked for.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
