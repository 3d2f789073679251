/*
 * Passes the outcome of a stream-info download back to the owning Podcast_1590133769_40e0e134d5
 * instance, which shows the metadata for the given item or records a bad URL.
 */
package com.soldedex.andapps21;

final class Podcast_1590133769_40e0e134d5_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1590133769_40e0e134d5 outer;
    final AudioItem item;

    Podcast_1590133769_40e0e134d5_StreamInfoDownloadListener(Podcast_1590133769_40e0e134d5 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata streamMetadata) {
        // The item given at construction is passed along so that the metadata is shown for that
        // track.
        this.outer.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        // Keep the URL for the error codes ERROR_NO_PAGE and ERROR_NOT_STATS
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_NOT_STATS) {
            // Any other error code leaves lastBadUrl unchanged.
            this.outer.lastBadUrl = url;
        }
    }
}
