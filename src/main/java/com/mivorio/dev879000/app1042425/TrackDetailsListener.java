/*
 * Callback that is handed one TrackDetails value.
 */
package com.mivorio.dev879000.app1042425;

interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
