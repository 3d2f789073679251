/*
 * Listener for StreamInfoTask downloads on behalf of the owning activity. Downloaded metadata is
 * shown through showTrackInfo together with the AudioItem fixed at construction. Only two error
 * codes record the failing URL in lastBadUrl.
 */
package com.soldedex.andapps21;

import com.soldedex.andapps21.StreamInfoTask.DownloadListener;

final class StreamInfoCallback implements DownloadListener {
  final Podcast_1590134063_0e0a4c27cb owner;
  final AudioItem item;

  StreamInfoCallback(Podcast_1590134063_0e0a4c27cb owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataDownloaded(StreamMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onDownloadError(String url, int errorCode) {
    // Only error codes ERROR_NO_PAGE and ERROR_NOT_STATS keep the URL. Other codes are ignored.
    if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_NOT_STATS)
      owner.lastBadUrl = url;
  }
}
