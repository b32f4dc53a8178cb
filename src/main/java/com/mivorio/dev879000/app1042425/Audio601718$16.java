package com.mivorio.dev879000.app1042425;

/**
 * Forwards loaded track info to the activity; only some error codes are recorded.
 */
final class Audio601718$16 implements MetadataTask.InfoListener {
    final Audio601718 outer;
    final AudioItem item;

    Audio601718$16(Audio601718 pThis, AudioItem item) {
        outer = pThis;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo ti) {
        Audio601718.access$3300(outer, item, ti);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 store the message; other errors are dropped silently.
        if (code==-3 || code==-1) {
            outer.trackInfoError = msg;
        }
    }
}
