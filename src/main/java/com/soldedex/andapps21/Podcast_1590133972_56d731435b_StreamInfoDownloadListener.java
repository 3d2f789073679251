/*
 * Receives the result of a stream info download for the item it was built with. Metadata goes to
 * the activity's track info dialog, and errors can at most record the failing URL.
 */
package com.soldedex.andapps21;

/**
 * Records the URL as the activity's lastBadUrl on error codes ERROR_NO_PAGE and ERROR_NOT_STATS.
 * Other codes are ignored.
 */
final class Podcast_1590133972_56d731435b_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1590133972_56d731435b activity;
    final AudioItem item;

    Podcast_1590133972_56d731435b_StreamInfoDownloadListener(Podcast_1590133972_56d731435b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata streamMetadata) {
        // The stored item, not anything in the metadata, decides which track the dialog describes.
        this.activity.showTrackInfoDialog(this.item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_NOT_STATS) {
            this.activity.lastBadUrl = url;
        }
    }
}
