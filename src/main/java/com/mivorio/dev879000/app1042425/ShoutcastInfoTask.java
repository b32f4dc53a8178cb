/*
 * Fetches a stream server's /7.html page on a background thread and turns its comma-separated
 * figures into a TrackInfo. doInBackground reads the whole body as UTF-8 and hands it to parse.
 * parse strips the tags and fills the seven fields. A read failure or any malformed field gives
 * the shared TrackInfo.empty() rather than a half-filled result.
 */
package com.mivorio.dev879000.app1042425;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's 7.html: "current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastInfoTask extends InfoLoadTask<String> {

    public ShoutcastInfoTask(InfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // read returns -1 only at end of stream, so a short read just loops again.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
        return parse(html);
    }

    /**
     * The page's text without its tags, split into the seven fields; empty() when it does not parse.
     */
    static TrackInfo parse(String html) {
        // The split limit of 7 keeps commas in the song title inside the last field:
        // "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                // Built before the numbers are parsed, so one bad number discards it and falls
                // through to empty().
                TrackInfo trackInfo = new TrackInfo(fields[6].trim());
                trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
                trackInfo.streamStatus = Integer.parseInt(fields[1].trim());
                trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
                trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
                trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
                trackInfo.bitrate = Integer.parseInt(fields[5].trim());
                return trackInfo;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }
}
