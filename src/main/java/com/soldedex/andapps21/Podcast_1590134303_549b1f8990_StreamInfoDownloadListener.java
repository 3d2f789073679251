/*
 * Routes a stream-metadata download's outcome back to the outer activity: success shows track info
 * for the stored item using the downloaded metadata, and some errors record the failing url in the
 * outer's lastBadUrl.
 */
package com.soldedex.andapps21;

final class Podcast_1590134303_549b1f8990_StreamInfoDownloadListener
        implements StreamInfoTask.DownloadListener
{
   final Podcast_1590134303_549b1f8990 outer;
   final AudioItem item;

   Podcast_1590134303_549b1f8990_StreamInfoDownloadListener(Podcast_1590134303_549b1f8990 outer, AudioItem item)
{
     this.outer = outer;
     this.item = item;
}

   @Override
   public final void onMetadataDownloaded(StreamMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

   @Override
   public final void onDownloadError(String url, int statusCode)
  {
    // Only codes -3 and -1 keep the url as lastBadUrl; other errors are dropped.
    if ((statusCode == StreamInfoTask.ERROR_NO_PAGE) || (statusCode == StreamInfoTask.ERROR_NOT_STATS))
      this.outer.lastBadUrl = url;
  }
}
