/*
 * Reads a remote track's tags on the task's background call. A MediaMetadataRetriever is pointed
 * at the first url and handed to readInfo. Any runtime failure yields an empty TrackInfo.
 */
package com.mivorio.dev879000.app1042425;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its url.
 */
public class RemoteInfoTask extends InfoLoadTask<String> {

    public RemoteInfoTask(InfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            // Released on every path.
            release(retriever);
        }
    }
}
