/*
 * Reads a track's tags on the background thread that InfoLoadTask provides. The retriever is given
 * the asset's byte range inside the descriptor's file, and readInfo turns it into a TrackInfo.
 */
package com.mivorio.dev879000.app1042425;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled track through its asset file descriptor, which it closes.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can sit inside a larger file, so the start offset and length mark where it
            // begins and ends.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A data source the retriever rejects gives an empty TrackInfo rather than an
            // exception.
            return TrackInfo.empty();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
