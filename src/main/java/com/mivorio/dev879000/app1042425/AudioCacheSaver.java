/*
 * Requests are handled one at a time on IntentService's worker thread, in arrival order. For each,
 * the map is looked up in AudioCacheService's registry by file name, serialized whole into the
 * app's private files, and the outcome is broadcast locally. On Android O and later, the service
 * posts its notification as soon as it is created.
 */
package com.mivorio.dev879000.app1042425;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file and
 * answers SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev879000.app1042425.AudioCacheSaver.broadcast.";

    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile. A
     * request that sees it set is answered CANCELLED without writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeObject(map);
        } finally {
            // Closing the object stream flushes the buffer and closes the file stream under it.
            out.close();
        }
    }

    // AudioCacheService starts the saver and the updater with startForegroundService, so they
    // must enter the foreground; the "audio_cache" channel is the one AudioCacheService creates.
    static void enterForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default: both a name with no registered map and a failed write end here.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.send(this, BROADCAST + result, intent);
    }
}
