package com.soldedex.andapps21;

import android.content.Context;

/** One entry of the download cache: its status, whether a local file is kept, that file's name and the saved position. */
public class CacheItem {
    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /** The status as the screens show it. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    /** A local file is recorded for the item. */
    public boolean retained;
    /** The local file's name (path key) in the cache directory. */
    public String fileName;
    /** The saved playback position in ms, or -1 for none. */
    public int priority = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
