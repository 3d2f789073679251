package com.soldedex.andapps21;

/**
 * Records the URL as the activity's lastBadUrl on error codes -3 and -1. Other codes are ignored.
 */
final class Podcast_1590133972_56d731435b_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1590133972_56d731435b activity;
    final AudioItem item;

    Podcast_1590133972_56d731435b_StreamInfoDownloadListener(Podcast_1590133972_56d731435b main, AudioItem audioItem) {
        this.activity = main;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(StreamMetadata streamMetadata) {
        this.activity.showTrackInfoDialog(this.item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String str, int i) {
        if (i == -3 || i == -1) {
            this.activity.lastBadUrl = str;
        }
    }
}
