package com.soldedex.andapps21;

/**
 * Passes downloaded stream metadata for one item to the activity. Status -1 or -3 keeps the
 * returned HTML in lastBadHtml.
 */
final class StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1589786458_cdd21333b1 outer;

    StreamInfoDownloadListener(Podcast_1589786458_cdd21333b1 activity, AudioItem audioitem) {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata streammetadata) {
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onDownloadError(String html, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = html;
        }
    }

    final AudioItem item;
}
