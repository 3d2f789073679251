package com.soldedex.andapps21;

// Listener to StreamInfoTask.
final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1589786886_675ba1de0a owner;
    final AudioItem item;

    TrackDownloadListener(final Podcast_1589786886_675ba1de0a owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(final StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadError(final String url, final int errorCode) {
        // Only these two codes keep the URL on the owner. Every other error is ignored
        // here.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE ||
            errorCode == StreamInfoTask.ERROR_NOT_STATS)
            owner.lastBadUrl = url;
    }
}
