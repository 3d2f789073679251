package com.soldedex.andapps21;

/**
 * Passes downloaded stream metadata for one item to the activity. Status -1 or -3 keeps the
 * stream's URL in lastBadUrl.
 */
final class StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1589786458_cdd21333b1 outer;

    StreamInfoDownloadListener(Podcast_1589786458_cdd21333b1 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_NOT_STATS) {
            outer.lastBadUrl = url;
        }
    }

    final AudioItem item;
}
