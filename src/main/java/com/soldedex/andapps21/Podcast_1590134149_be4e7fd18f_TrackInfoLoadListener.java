package com.soldedex.andapps21;

final class Podcast_1590134149_be4e7fd18f_TrackInfoLoadListener implements InfoListener {
	private final Podcast_1590134149_be4e7fd18f this$0;
	private final AudioItem item;
	Podcast_1590134149_be4e7fd18f_TrackInfoLoadListener(Podcast_1590134149_be4e7fd18f this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(EpisodeInfo episodeInfo) {
		// A null episodeInfo still shows dialog 2, with empty artist, album and year. Dialog 3 is
		// removed first, and the view updates only after showingTrackInfo is set.
		this.this$0.removeDialog(3);
		Podcast_1590134149_be4e7fd18f.resetTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		if (episodeInfo != null) {
			this.this$0.trackInfoArtist = episodeInfo.artist;
			this.this$0.trackInfoAlbum = episodeInfo.album;
			this.this$0.trackInfoYear = episodeInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		Podcast_1590134149_be4e7fd18f.refreshItem(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast_1590134149_be4e7fd18f.updateView(this.this$0);
		this.this$0.showDialog(2);
	}
}
