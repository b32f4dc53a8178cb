package com.mivorio.dev879000.app1042425;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one, and answers SAVED, CANCELLED or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev879000.app1042425.AudioCacheUpdater.broadcast.";

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread; requests still queued after onDestroy answer CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.PATH");
        // A missing extra or any exception while saving leaves ERROR, so every request gets
        // exactly one answer.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && key != null && path != null) {
            try {
                // The map still held for that file is updated in place; otherwise its file is read,
                // and a file not written yet starts empty.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The action is BROADCAST plus the result, e.g. BROADCAST + "SAVED"; the request's own
        // intent supplies the echoed extras.
        AudioCacheLoader.send(this, BROADCAST + result, intent);
    }
}
