/*
 * Download listener tied to one AudioItem. Downloaded metadata is passed with that item to the
 * outer activity's showTrackInfo, and some error codes store the failing URL in the outer
 * lastBadUrl field.
 */
package com.soldedex.andapps21;

final class Podcast_1590133909_59ab7c81c7_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
  final Podcast_1590133909_59ab7c81c7 outer;
  final AudioItem item;

  Podcast_1590133909_59ab7c81c7_StreamInfoDownloadListener(Podcast_1590133909_59ab7c81c7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataDownloaded(StreamMetadata data) {
    // The item given at construction is passed along with the downloaded metadata.
    outer.showTrackInfo(item, data);
  }

  @Override
  public final void onDownloadError(String url, int errorCode) {
    // Only codes ERROR_NO_PAGE and ERROR_NOT_STATS record the URL. Any other error code is ignored.
    if ((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_NOT_STATS)) {
      outer.lastBadUrl = url;
    }
  }
}
