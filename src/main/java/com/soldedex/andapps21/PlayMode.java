package com.soldedex.andapps21;

/**
 * How a remote item that is not cached yet is played, as chosen in the preferences: streamed at once, or
 * downloaded first and played from the cache.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
