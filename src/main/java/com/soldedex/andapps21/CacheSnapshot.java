package com.soldedex.andapps21;

/**
 * The read-only view of the download cache that the list screens hand to their rows: the status
 * and the saved position of each item.
 */
public interface CacheSnapshot {
    /** Hears every status change of an item, keyed by its remote uri. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /** The saved playback position of the item, or a negative value when there is none. */
    int getCacheIndex(String fromUri);

    CacheItem.CacheStatus getItemStatus(String fromUri);
}
