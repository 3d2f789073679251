package com.soldedex.andapps21;

final class Podcast_1590134246_510ca6d2fc_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener{
    final  Podcast_1590134246_510ca6d2fc this$0;
    final  AudioItem val$streamUrl;
    
    @Override
    public final void onDownloadError(final String html, final int type)
    {
        // Only types -3 and -1 keep the HTML in lastErrorHtml. Other error types are ignored.
        if(type == -3 || type == -1)
        {
            this$0.lastErrorHtml = html;
        }
    }
    
    @Override
    public final void onMetadataDownloaded(StreamMetadata metadata) {
    	// Passes the loaded metadata on together with the AudioItem captured at construction.
    	this$0.prepareTrackInfo(this.val$streamUrl, metadata);
    }
    
    Podcast_1590134246_510ca6d2fc_StreamInfoDownloadListener(Podcast_1590134246_510ca6d2fc this$0, AudioItem streamUrl)
    {
        this.this$0 = this$0;
        this.val$streamUrl = streamUrl;
    }
}
