package com.soldedex.andapps21;

final class Podcast_1590134149_be4e7fd18f_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
	private final Podcast_1590134149_be4e7fd18f screen;
	private final AudioItem item;
	Podcast_1590134149_be4e7fd18f_StreamInfoDownloadListener(Podcast_1590134149_be4e7fd18f screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(StreamMetadata streamInfo) {
		Podcast_1590134149_be4e7fd18f.showTrackInfo(this.screen, item, streamInfo);
	}

	@Override
	public final void onDownloadError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastBadUrl. Other errors are dropped and
		// no track info is shown.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_NOT_STATS) {
			this.screen.lastBadUrl = url;
		}
	}
}
