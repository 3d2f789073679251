/*
 * Callback for a stream info download tied to one podcast screen and one item. Downloaded metadata
 * is passed on to showTrackInfo for that item. On error, only lastBadUrl may change.
 */
package com.soldedex.andapps21;

final class Podcast_1589786762_b31b2a74a3_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1589786762_b31b2a74a3 podcast;
    final AudioItem item;

    Podcast_1589786762_b31b2a74a3_StreamInfoDownloadListener(final Podcast_1589786762_b31b2a74a3 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(final StreamMetadata metadata) {
        podcast.showTrackInfo(item, metadata);
    }

	@Override
	public final void onDownloadError(String url, int reason) {
		// Only these two reasons record the URL; any other reason is ignored.
		switch (reason) {
		case StreamInfoTask.ERROR_NO_PAGE:
		case StreamInfoTask.ERROR_NOT_STATS:
			podcast.lastBadUrl = url;
			break;

		default:
			break;
		}
	}
}
