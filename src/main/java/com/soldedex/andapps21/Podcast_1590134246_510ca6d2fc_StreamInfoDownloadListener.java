/*
 * Receives a StreamInfoTask's callbacks for one audio item on the screen's behalf: downloaded
 * metadata goes to prepareTrackInfo with that item, and only the two listed error types record the
 * failing url in lastBadUrl.
 */
package com.soldedex.andapps21;

final class Podcast_1590134246_510ca6d2fc_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener{
    final  Podcast_1590134246_510ca6d2fc screen;
    final  AudioItem item;
    
    @Override
    public final void onDownloadError(final String url, final int type)
    {
        // Only types -3 and -1 keep the url in lastBadUrl. Other error types are ignored.
        if(type == StreamInfoTask.ERROR_NO_PAGE || type == StreamInfoTask.ERROR_NOT_STATS)
        {
            screen.lastBadUrl = url;
        }
    }
    
    @Override
    public final void onMetadataDownloaded(StreamMetadata metadata) {
    	screen.prepareTrackInfo(this.item, metadata);
    }
    
    Podcast_1590134246_510ca6d2fc_StreamInfoDownloadListener(Podcast_1590134246_510ca6d2fc screen, AudioItem item)
    {
        this.screen = screen;
        this.item = item;
    }
}
