package com.soldedex.andapps21;

/**
 * Download listener bound to one AudioItem. On success, the item and its metadata go to the outer
 * class.
 */
final class Podcast_1589786680_7682390d71_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    
final Podcast_1589786680_7682390d71 this$0;
    
final AudioItem val$item;

Podcast_1589786680_7682390d71_StreamInfoDownloadListener(Podcast_1589786680_7682390d71 this$0, AudioItem item) {
                super();
                this.this$0 = this$0;
                val$item = item;
            }

@Override
public final void onMetadataDownloaded(StreamMetadata m) {
                this$0.loadTrackInfo(val$item, m);
            }

@Override
public final void onDownloadError(String html, int errorType) {
                // Only error types -3 and -1 record the HTML. Any other error leaves lastBadHtml
                // unchanged.
                if (errorType == -3 || errorType == -1) {
                    this$0.lastBadHtml = html;
                }
            }
}
