package com.soldedex.andapps21;

/**
 * Receives the tags of an audio file looked up by AssetInfoTask or HttpInfoTask.
 */
public interface InfoListener {
    /**
     * Called on the UI thread with the file's tags, or null if the file has none or could not be
     * read.
     */
    void onInfoLoaded(EpisodeInfo info);
}
