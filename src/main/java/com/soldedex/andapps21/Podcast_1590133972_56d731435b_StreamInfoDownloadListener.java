package com.soldedex.andapps21;

/**
 * Records the URL as the activity's lastBadUrl on error codes -3 and -1. Other codes are ignored.
 */
final class Podcast_1590133972_56d731435b_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1590133972_56d731435b activity;
    final AudioItem item;

    Podcast_1590133972_56d731435b_StreamInfoDownloadListener(Podcast_1590133972_56d731435b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata streamMetadata) {
        this.activity.showTrackInfoDialog(this.item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
