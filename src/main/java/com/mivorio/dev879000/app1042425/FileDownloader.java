/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage as a local
 * broadcast. onHandleIntent reads the request extras, and downloadFile resolves the destination,
 * holds a Wi-Fi lock and calls Downloader.download with a DownloadProgressReporter. A cancel
 * intent is handled in onStartCommand on the main thread and sets the cancelled flags, which the
 * worker sees through the reporter's return value and after the download returns. Every broadcast
 * carries the request's extras so receivers can match it to its request.
 */
package com.mivorio.dev879000.app1042425;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Intents with this action are handled in onStartCommand and never reach the onHandleIntent
     * queue.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev879000.app1042425.FileDownloader.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev879000.app1042425.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev879000.app1042425.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev879000.app1042425.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev879000.app1042425.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev879000.app1042425.FileDownloader.broadcast.ERROR";

    /**
     * Keys read from the request intent and reused for the extras written into outgoing
     * broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev879000.app1042425.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev879000.app1042425.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev879000.app1042425.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev879000.app1042425.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev879000.app1042425.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev879000.app1042425.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev879000.app1042425.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev879000.app1042425.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE ="com.mivorio.dev879000.app1042425.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate; every broadcast helper uses it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker thread,
     * hence volatile; fromUri and timestamp describe the request now running, so a cancel can be
     * matched against it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * One reporter per download; its plain cancelled flag is set from the main thread by
     * onStartCommand and onDestroy.
     */
    private final class DownloadProgressReporter implements Downloader.DownloadListener {
        private long totalBytes;
        private Intent requestIntent;
        private String fromUri;
        boolean cancelled;

        DownloadProgressReporter(String fromUri, Intent requestIntent) {
            super();
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress is broadcast, and the returned flag reports the
            // cancel to Downloader.
            if (!cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Asks for 5% of the total size but at least 2097152 bytes: a 100,000,000-byte file
            // gives 5,000,000, a 10,000,000-byte file gives 500,000 and so gets 2097152, as does a
            // total of 0 before setTotalBytes is called.
            return Math.max((int) (this.totalBytes*0.05), 2097152);
        }
    }

    /**
     * Holds the reporter of the latest download so that a cancel can flag it; it stays set after
     * the download ends.
     */
    DownloadProgressReporter listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded file, an existing file left in place, or null when an argument is
     * missing or an IOException was broadcast as an error; throws IllegalArgumentException when a
     * directory target yields no file name.
     */
    private File downloadFile(String fromUri, String toPath, String withAccept,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            // Error out w/o proper information
            return null;
        }
        // A directory target takes its file name from the URI, so "/sdcard/Download" with
        // ".../a/report.pdf" becomes "/sdcard/Download/report.pdf".
        File outputFile = new File(toPath);
        if (outputFile.isDirectory()) {
            toPath = URLUtil.guessFileName(fromUri, null, null);
            if (toPath != null) {
                outputFile = new File(outputFile, toPath);
            } else {
                throw new IllegalArgumentException(FileDownloader.this.getString(R.string.unable_to_determine_filename));
            }
        }
        // With overwrite off an existing file is returned without network access or a DOWNLOADING
        // broadcast, and onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }
        WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock keeps Wi-Fi on for the transfer; with reference counting off, one
        // release frees it, and a failed acquire is only logged so the download still runs.
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        boolean success = true;
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            toPath = outputFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPath, requestIntent);
            // The reporter gets its own copy of the request intent for the progress broadcasts.
            listener = new DownloadProgressReporter(fromUri, new Intent(requestIntent));
            Downloader.download(fromUri, outputFile, withAccept, unacceptableMimeTypes, listener);
        } catch (IOException err) {
            err.printStackTrace();
            success = false;
            broadcastError(fromUri, err.getMessage(), requestIntent);
        } finally {
            // Checking isHeld covers an acquire that threw.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return (success? outputFile:null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both cancel flags so a download still running on the worker thread stops reporting.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one request at a time; overwrite defaults to true and
        // timestamp to 0.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String withAccept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Recorded before the download so onStartCommand can tell whether a cancel targets this
        // request.
        this.fromUri = fromUri;
        this.timestamp = timestamp;
        if (fromUri != null && toPath != null) {
            File outputFile = downloadFile(fromUri, toPath, withAccept, unacceptableMimeTypes, overwrite, intent);
            // A cancel turns the outcome into a CANCELLED broadcast instead of DOWNLOADED; a
            // cancel through onStartCommand has already sent one as well.
            if (this.cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // Null here means the IOException path, which has already broadcast the error.
            if (outputFile != null) {
                broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampValid = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)
                        && timestampValid)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Reports the URI of the running request, not the one in the cancel intent;
                    // stopSelf then ends the service, which also runs onDestroy.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
                // Returned for matched and unmatched cancels alike, so a cancel intent is never
                // queued as a download.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each helper copies the request's extras first, so the keys written after it replace any
     * values the request had under them.
     */
    private void broadcastDownloading(String whatUri, String withDestination, Intent requestIntent) {
        Intent downloading = new Intent();
        downloading.setAction(BROADCAST_DOWNLOADING);
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            downloading.putExtras(requestIntent.getExtras());
        }
        downloading.putExtra(EXTRA_FROM_URI, whatUri);
        downloading.putExtra(EXTRA_TO_PATH, withDestination);
        broadcastManager.sendBroadcast(downloading);
    }

    /**
     * Sent once for each onProgress call that is not cancelled.
     */
    private void broadcastProgress(String whatUri, long atBytes, long ofTotal, Intent requestIntent) {
        Intent progress = new Intent();
        progress.setAction(BROADCAST_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            progress.putExtras(requestIntent.getExtras());
        }
        progress.putExtra(EXTRA_FROM_URI, whatUri);
        progress.putExtra(EXTRA_PROGRESS_BYTES, atBytes);
        progress.putExtra(EXTRA_TOTAL_BYTES, ofTotal);
        broadcastManager.sendBroadcast(progress);
    }

    private void broadcastDownloaded(String whatUri, String atPath, Intent requestIntent) {
        Intent downloaded = new Intent();
        downloaded.setAction(BROADCAST_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            downloaded.putExtras(requestIntent.getExtras());
        }
        downloaded.putExtra(EXTRA_FROM_URI, whatUri);
        downloaded.putExtra(EXTRA_TO_PATH, atPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    private void broadcastCancelled(String whatUri, Intent requestIntent) {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Takes the request's extras if it has any; a cancel of whatever runs may carry none.
            cancelled.putExtras(requestIntent);
        }
        cancelled.putExtra(EXTRA_FROM_URI, whatUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    private void broadcastError(String whatUri, String withMessage, Intent requestIntent) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            error.putExtras(requestIntent.getExtras());
        }
        error.putExtra(EXTRA_FROM_URI, whatUri);
        error.putExtra(EXTRA_ERROR_MESSAGE, withMessage);
        broadcastManager.sendBroadcast(error);
    }
}
