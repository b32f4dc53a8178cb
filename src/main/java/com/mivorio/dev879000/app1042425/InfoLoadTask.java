package com.mivorio.dev879000.app1042425;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks: loads a TrackInfo in the background and reports to its listener.
 */
public abstract class InfoLoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    /** Only onResult is required: Audio601723's listeners implement just that one. */
    public interface InfoLoadListener {
        default void preExecute() {
        }

        void onResult(TrackInfo trackInfo);

        default void postExecute() {
        }

        default void onCancelled() {
        }
    }

    final InfoLoadListener listener;

    InfoLoadTask(InfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.preExecute();
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Both run on the main thread; a cancelled task gets only onCancelled.
        listener.onResult(trackInfo);
        listener.postExecute();
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    /**
     * Title and bitrate (kbit/s, as a stream server gives it) of the retriever's source; empty()
     * when it has neither.
     */
    static TrackInfo readInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // A title or a bitrate alone is enough; a bitrate with an empty title keeps the empty
        // title.
        if ((title == null || title.length() == 0) && bitrate == null) {
            return TrackInfo.empty();
        }
        TrackInfo trackInfo = new TrackInfo(title);
        if (bitrate != null) {
            // "128000" bit/s gives 128; a non-numeric value throws NumberFormatException.
            trackInfo.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return trackInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is logged, not thrown to the task.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
