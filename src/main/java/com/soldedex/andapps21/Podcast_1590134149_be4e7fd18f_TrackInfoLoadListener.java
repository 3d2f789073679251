/*
 * Fills the screen's track info when an episode lookup returns. The title and description come
 * from the audio item, while artist, album and year come from the episode info. The view is
 * refreshed after the fields are set and before dialog 2 opens.
 */
package com.soldedex.andapps21;

final class Podcast_1590134149_be4e7fd18f_TrackInfoLoadListener implements InfoListener {
	private final Podcast_1590134149_be4e7fd18f screen;
	private final AudioItem item;
	Podcast_1590134149_be4e7fd18f_TrackInfoLoadListener(Podcast_1590134149_be4e7fd18f screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(EpisodeInfo episodeInfo) {
		this.screen.removeDialog(3);
		Podcast_1590134149_be4e7fd18f.clearTrackInfoLookup(this.screen);
		this.screen.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (episodeInfo != null) {
			this.screen.trackInfoArtist = episodeInfo.artist;
			this.screen.trackInfoAlbum = episodeInfo.album;
			this.screen.trackInfoYear = episodeInfo.year;
		} else {
			this.screen.trackInfoArtist = "";
			this.screen.trackInfoAlbum = "";
			this.screen.trackInfoYear = "";
		}
		this.screen.trackInfoShoutcast = "";
		this.screen.trackInfoDescription = item.description;
		Podcast_1590134149_be4e7fd18f.resetTrackInfoScroll(this.screen);
		this.screen.showingTrackInfo = true;
		Podcast_1590134149_be4e7fd18f.updateView(this.screen);
		this.screen.showDialog(2);
	}
}
