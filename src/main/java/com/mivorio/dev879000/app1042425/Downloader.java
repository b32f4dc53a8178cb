package com.mivorio.dev879000.app1042425;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL into a file with a plain HTTP GET.
 */
public final class Downloader {

    public interface DownloadListener {
        // Called after each chunk with the bytes read so far; true stops the download.
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private Downloader() {
    }

    /**
     * A status other than 2xx, or a content type listed in unacceptableMimeTypes, throws
     * IOException. A download stopped by the listener or broken off leaves no partial file.
     */
    public static void download(String uri, File out, String accept, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // A redirect that HttpURLConnection does not follow itself also ends here as an error.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the listed types must be lower
                // case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // The listener's buffer size must be positive, since chunks end only on a short or
            // stopped read.
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream output = new FileOutputStream(out);
            boolean complete = false;
            try {
                long total = 0;
                int filled;
                do {
                    // Each chunk fills the buffer unless the stream ends first.
                    filled = 0;
                    int read;
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += read;
                    }
                    output.write(buffer, 0, filled);
                    total += filled;
                    if (listener.onProgress(total)) {
                        // Returning before complete is set makes the finally below delete the
                        // file.
                        return;
                    }
                } while (filled == buffer.length);
                complete = true;
            } finally {
                output.close();
                in.close();
                if (!complete) {
                    // An exception anywhere in the copy also leaves no partial file.
                    out.delete();
                }
            }
        } finally {
            // Runs also for the status and type errors thrown before the body is read.
            connection.disconnect();
        }
    }
}
