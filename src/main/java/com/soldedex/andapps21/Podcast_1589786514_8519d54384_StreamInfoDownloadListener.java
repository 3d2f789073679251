package com.soldedex.andapps21;

/**
 * Passes metadata fetched for the item captured at construction to the outer screen.
 */
final class Podcast_1589786514_8519d54384_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener{
	final Podcast_1589786514_8519d54384 outer;
	final AudioItem item;
	
	Podcast_1589786514_8519d54384_StreamInfoDownloadListener(Podcast_1589786514_8519d54384 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataDownloaded(StreamMetadata metaData){
		outer.showTrackInfo(this.item, metaData);
	}

	@Override
	public final void onDownloadError(String baseUrl, int httpResponseCode){
		// Codes -3 and -1 record the URL in lastBadHtml; any other code leaves it unchanged.
		if(httpResponseCode == -3 ||
				httpResponseCode == -1){
			outer.lastBadHtml = baseUrl;
		}
	}
}
