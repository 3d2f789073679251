package com.soldedex.andapps21;

/**
 * Listener tied to one outer screen and one item for a stream-info download.
 */
final class Podcast_1590134303_549b1f8990_StreamInfoDownloadListener
        implements StreamInfoTask.DownloadListener
{
   final Podcast_1590134303_549b1f8990 outer;
   final AudioItem item;

   Podcast_1590134303_549b1f8990_StreamInfoDownloadListener(Podcast_1590134303_549b1f8990 paramPodcast_1590134303_549b1f8990, AudioItem paramAudioItem)
{
     this.outer = paramPodcast_1590134303_549b1f8990;
     this.item = paramAudioItem;
}

   @Override
   public final void onMetadataDownloaded(StreamMetadata paramStreamMetadata)
  {
    this.outer.showTrackInfo(this.item, paramStreamMetadata);
  }

   @Override
   public final void onDownloadError(String paramString, int statusCode)
  {
    // Only codes -3 and -1 keep the text as lastErrorHtml; other errors are dropped.
    if ((statusCode == -3) || (statusCode == -1))
      this.outer.lastErrorHtml = paramString;
  }
}
