/*
 * Listener for StreamInfoTask that passes downloaded metadata for one AudioItem to showTrackInfo
 * on the podcast object, and records the URL of certain download failures.
 */
package com.soldedex.andapps21;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
    final Podcast_1589786940_88800d2a15 podcast;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast_1589786940_88800d2a15 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata metadata)
    {
        this.podcast.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onDownloadError(String url, int code)
    {
        // Only these two codes store the URL in lastBadUrl. All other codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_NOT_STATS)
        {
            // Each matching error overwrites the URL, so only the latest one is kept.
            this.podcast.lastBadUrl = url;
        }
    }
}
