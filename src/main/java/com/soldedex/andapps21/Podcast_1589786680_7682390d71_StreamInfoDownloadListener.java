package com.soldedex.andapps21;

/**
 * Download listener bound to one AudioItem. On success, the item and its metadata go to the outer
 * class.
 */
final class Podcast_1589786680_7682390d71_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    
final Podcast_1589786680_7682390d71 outer;
    
final AudioItem item;

Podcast_1589786680_7682390d71_StreamInfoDownloadListener(Podcast_1589786680_7682390d71 outer, AudioItem item) {
                super();
                this.outer = outer;
                this.item = item;
            }

@Override
public final void onMetadataDownloaded(StreamMetadata m) {
                outer.loadTrackInfo(item, m);
            }

@Override
public final void onDownloadError(String html, int errorType) {
                // Only error types -3 and -1 record the HTML. Any other error leaves lastBadHtml
                // unchanged.
                if (errorType == -3 || errorType == -1) {
                    outer.lastBadHtml = html;
                }
            }
}
