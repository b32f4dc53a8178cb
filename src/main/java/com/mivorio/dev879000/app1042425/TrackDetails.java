/*
 * Immutable holder for a track's artist, album and year strings.
 */
package com.mivorio.dev879000.app1042425;

class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
