/*
 * Passes the result of a stream-info download back to the podcast screen: metadata is shown for
 * the item given at construction, and two error codes record the failing URL in the podcast's
 * lastBadUrl field.
 */
package com.soldedex.andapps21;

final class Podcast_1589786822_2893e26132_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
  final AudioItem item;
  final Podcast_1589786822_2893e26132 podcast;

  Podcast_1589786822_2893e26132_StreamInfoDownloadListener(final Podcast_1589786822_2893e26132 podcast, final AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onMetadataDownloaded(final StreamMetadata streamMetadata) {
    // The item passed at construction, not anything in the metadata, decides which track the info
    // is shown for.
    this.podcast.showTrackInfo(this.item, streamMetadata);
  }

  @Override
  public final void onDownloadError(final String url, final int code) {
    // only the URLs for these two codes are kept
    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_NOT_STATS) {
      this.podcast.lastBadUrl = url;
    }
  }
}
