package com.soldedex.andapps21;

final class Podcast_1590134149_be4e7fd18f_ShowTrackInfoRunnable implements Runnable {
	private final Podcast_1590134149_be4e7fd18f this$0;
	private final AudioItem item;
	Podcast_1590134149_be4e7fd18f_ShowTrackInfoRunnable(Podcast_1590134149_be4e7fd18f this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		// Here updateView runs before the fields are filled and before showingTrackInfo is set.
		// Only the title and description come from the item.
		this.this$0.removeDialog(3);
		Podcast_1590134149_be4e7fd18f.resetTrackInfo(this.this$0);
		Podcast_1590134149_be4e7fd18f.updateView(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		Podcast_1590134149_be4e7fd18f.refreshItem(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
