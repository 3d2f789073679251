/*
 * Passes the outcome of a stream-info download for one audio item to the outer activity: metadata
 * goes to showTrackInfo with that item, while an error only records the failing URL.
 */
package com.soldedex.andapps21;

final class Podcast_1589786514_8519d54384_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener{
	final Podcast_1589786514_8519d54384 outer;
	final AudioItem item;
	
	Podcast_1589786514_8519d54384_StreamInfoDownloadListener(Podcast_1589786514_8519d54384 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataDownloaded(StreamMetadata metadata){
		outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onDownloadError(String url, int errorCode){
		// Codes -3 and -1 record the URL in lastBadUrl; any other code leaves it unchanged.
		if(errorCode == StreamInfoTask.ERROR_NO_PAGE ||
				errorCode == StreamInfoTask.ERROR_NOT_STATS){
			// Only the URL is kept; no dialog or toast is shown here.
			outer.lastBadUrl = url;
		}
	}
}
