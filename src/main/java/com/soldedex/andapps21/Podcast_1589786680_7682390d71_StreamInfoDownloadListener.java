/*
 * Receives the outcome of a stream info download for one audio item and passes it back to the
 * object that owns it. Metadata goes to loadTrackInfo together with the item. Certain errors
 * record the failing URL in the owner's lastBadUrl field.
 */
package com.soldedex.andapps21;

final class Podcast_1589786680_7682390d71_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    
final Podcast_1589786680_7682390d71 outer;
    
final AudioItem item;

Podcast_1589786680_7682390d71_StreamInfoDownloadListener(Podcast_1589786680_7682390d71 outer, AudioItem item) {
                super();
                this.outer = outer;
                this.item = item;
            }

@Override
public final void onMetadataDownloaded(StreamMetadata metadata) {
                // The stored item tells the owner which track the downloaded metadata belongs to.
                outer.loadTrackInfo(item, metadata);
            }

@Override
public final void onDownloadError(String url, int errorCode) {
                // Only error codes -3 and -1 record the URL. Any other error leaves lastBadUrl
                // unchanged.
                if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_NOT_STATS) {
                    outer.lastBadUrl = url;
                }
            }
}
