/*
 * Shows the track info dialog for one item using only the item's own title and description, with
 * the artist, album, year and shoutcast fields left empty. It first removes the progress dialog
 * and any old track info dialog, so the rebuilt dialog picks up the new field values.
 */
package com.soldedex.andapps21;

final class Podcast_1589786762_b31b2a74a3_ShowTrackInfoRunnable implements Runnable {
    final Podcast_1589786762_b31b2a74a3 podcast;
	final AudioItem item;
    
    Podcast_1589786762_b31b2a74a3_ShowTrackInfoRunnable(final Podcast_1589786762_b31b2a74a3 podcast, final AudioItem item) {
        super();
    	this.podcast = podcast;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		// shows the track info dialog without episode info
		this.podcast.removeDialog(Podcast_1589786762_b31b2a74a3.GETTING_TRACK_INFO_DIALOG);
		this.podcast.clearTrackInfoLookup();
	    this.podcast.removeTrackInfoDialog();
	    this.podcast.trackInfoTitle = this.item.title;
	    this.podcast.trackInfoArtist = "";
	    this.podcast.trackInfoAlbum = "";
	    this.podcast.trackInfoYear = "";
	    this.podcast.trackInfoShoutcast = "";
	    this.podcast.trackInfoDescription = this.item.description;
	    this.podcast.resetTrackInfoScroll();
	    this.podcast.showingTrackInfo = true;
	    // The fields and the showingTrackInfo flag are set before this call, so the dialog is
	    // built from this item's values.
	    this.podcast.showDialog(Podcast_1589786762_b31b2a74a3.TRACK_INFO_DIALOG);
	}
}
