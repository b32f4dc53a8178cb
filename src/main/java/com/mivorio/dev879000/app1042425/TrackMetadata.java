package com.mivorio.dev879000.app1042425;

/**
 * The tags TrackMetadataFetcher read from a track. A tag the track does not carry stays null.
 */
class TrackMetadata {
    /**
     * Filled field by field after construction.
     */
    String artist;
    String album;
    String year;
}
