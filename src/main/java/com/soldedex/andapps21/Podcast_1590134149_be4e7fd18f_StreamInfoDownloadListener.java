package com.soldedex.andapps21;

final class Podcast_1590134149_be4e7fd18f_StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
	private final Podcast_1590134149_be4e7fd18f this$0;
	private final AudioItem item;
	Podcast_1590134149_be4e7fd18f_StreamInfoDownloadListener(Podcast_1590134149_be4e7fd18f this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(StreamMetadata streamInfo) {
		Podcast_1590134149_be4e7fd18f.showTrackInfo(this.this$0, item, streamInfo);
	}

	@Override
	public final void onDownloadError(String outputJson, int code) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other errors are dropped and
		// no track info is shown.
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = outputJson;
		}
	}
}
