/*
 * Passes stream metadata from a StreamInfoTask to the podcast screen for the given item, and on
 * two specific errors records the failing URL in lastBadUrl.
 */
package com.soldedex.andapps21;

final class Podcast_1590134351_9bc330dec7_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener
{

    final Podcast_1590134351_9bc330dec7 podcast;
    final AudioItem item;

    Podcast_1590134351_9bc330dec7_StreamInfoDownloadListener(Podcast_1590134351_9bc330dec7 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata streamMetadata)
    {
        podcast.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String url, int error)
    {
        // Only error codes -3 and -1 keep the url. Other errors are ignored.
        if(error == StreamInfoTask.ERROR_NO_PAGE || error == StreamInfoTask.ERROR_NOT_STATS)
            podcast.lastBadUrl = url;
    }
}
