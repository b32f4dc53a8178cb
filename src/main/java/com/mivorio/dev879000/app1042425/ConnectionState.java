package com.mivorio.dev879000.app1042425;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage, as the cache sees them. Until a context has been handed over
 * nothing counts as connected or available.
 */
public final class ConnectionState {

    // The application context, handed over by AudioCacheLoader, which AudioCacheService starts for
    // every cache file it switches to.
    static Context context;

    private ConnectionState() {
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network counts as disconnected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // The cache directory lives on external storage, so the cache is usable while it is mounted.
    public static boolean isCacheAvailable() {
        // Only a fully mounted volume counts; read-only storage does not.
        return context != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        // Downloads need both a network and writable external storage.
        return isConnected() && isCacheAvailable();
    }
}
