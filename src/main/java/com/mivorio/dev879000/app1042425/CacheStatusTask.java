package com.mivorio.dev879000.app1042425;

/**
 * Implemented by AudioCacheService. A StatusListener hears every change of a cache item, keyed by
 * the track's uri.
 */
public interface CacheStatusTask {

    interface StatusListener {
        /**
         * key is the track's uri; state is the item's new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
