/*
 * Shows track info built from the audio item alone. It drops dialog 3 and the pending lookup and
 * refreshes the screen. It then sets the title and description from the item, blanks the other
 * info fields, resets the scroll and opens dialog 2.
 */
package com.soldedex.andapps21;

final class Podcast_1590134149_be4e7fd18f_ShowTrackInfoRunnable implements Runnable {
	private final Podcast_1590134149_be4e7fd18f screen;
	private final AudioItem item;
	Podcast_1590134149_be4e7fd18f_ShowTrackInfoRunnable(Podcast_1590134149_be4e7fd18f screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void run() {
		this.screen.removeDialog(3);
		Podcast_1590134149_be4e7fd18f.clearTrackInfoLookup(this.screen);
		// The view is refreshed before the fields below are filled, unlike the episode listener,
		// which refreshes after them.
		Podcast_1590134149_be4e7fd18f.updateView(this.screen);
		this.screen.trackInfoTitle = item.title;
		this.screen.trackInfoArtist = "";
		this.screen.trackInfoAlbum = "";
		this.screen.trackInfoYear = "";
		this.screen.trackInfoShoutcast = "";
		this.screen.trackInfoDescription = item.description;
		Podcast_1590134149_be4e7fd18f.resetTrackInfoScroll(this.screen);
		this.screen.showingTrackInfo = true;
		this.screen.showDialog(2);
	}
}
