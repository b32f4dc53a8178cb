package com.mivorio.dev879000.app1042425;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache index file (FILENAME, in the app's files dir) into AudioCacheService.putCacheMap
 * and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev879000.app1042425.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException, and a file holding another type throws
     * ClassCastException. The stream is closed either way.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this service for every cache file it switches to, so here the
        // application context reaches ConnectionState before any download is asked for.
        ConnectionState.context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Set when the service is destroyed, so a read that ends later is not registered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // Checked after the read, so a late result does not overwrite the map held by
            // AudioCacheService.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(this, BROADCAST + result, intent);
    }

    // The answer carries every extra of the request (FILENAME, MERGE_AND_DELETE, KEY, ...).
    static void send(Context context, String action, Intent requestIntent) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies the request's extras, so a receiver can tell which file and
        // request the answer belongs to.
        broadcast.putExtras(requestIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
