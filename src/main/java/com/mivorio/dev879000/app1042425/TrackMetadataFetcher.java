package com.mivorio.dev879000.app1042425;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever on a background thread. The listener is called
 * on the main thread: onFetchError first when the track could not be read (code -1), then always
 * onMetadataFetched, with null after an error.
 */
class TrackMetadataFetcher extends AsyncTask<String, Void, TrackMetadata> {

    interface Listener {
        void onMetadataFetched(TrackMetadata metadata);

        void onFetchError(String message, int code);
    }

    private final Listener listener;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private String errorMessage;

    TrackMetadataFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map selects the overload that reads remote urls.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            errorMessage = e.toString();
            return null;
        } finally {
            try {
                // release() declares IOException here; it is logged and not passed to the
                // listener.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // After an error the listener gets both calls, the second with null.
        if (errorMessage != null) {
            listener.onFetchError(errorMessage, -1);
        }
        listener.onMetadataFetched(metadata);
    }
}
