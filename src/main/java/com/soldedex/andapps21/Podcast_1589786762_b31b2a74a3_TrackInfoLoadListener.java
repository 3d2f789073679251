package com.soldedex.andapps21;

/** Shows the track info dialog with the loaded episode info **/
final class Podcast_1589786762_b31b2a74a3_TrackInfoLoadListener implements InfoListener {
    final Podcast_1589786762_b31b2a74a3 podcast;
    final AudioItem item;

    Podcast_1589786762_b31b2a74a3_TrackInfoLoadListener(final Podcast_1589786762_b31b2a74a3 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final EpisodeInfo info) {
		// The progress dialog is removed before the track info dialog is shown. The track fields
		// are filled first, so the rebuilt dialog shows this item's values.
		this.podcast.removeDialog(Podcast_1589786762_b31b2a74a3.GETTING_TRACK_INFO_DIALOG);
		this.podcast.clearTrackInfoLookup();
	    this.podcast.trackInfoTitle = this.item.title;
	    if (null != info) {
		    this.podcast.trackInfoArtist = info.artist;
		    this.podcast.trackInfoAlbum = info.album;
		    this.podcast.trackInfoYear = info.year;
	    } else {
		    // Without episode info, the fields are blanked rather than left with a previous
		    // track's values.
		    this.podcast.trackInfoArtist = "";
		    this.podcast.trackInfoAlbum = "";
	    	this.podcast.trackInfoYear = "";
	    }
	    this.podcast.trackInfoShoutcast = "";
	    this.podcast.trackInfoDescription = this.item.description;
	    this.podcast.resetTrackInfoScroll();
	    this.podcast.showingTrackInfo = true;
	    this.podcast.removeTrackInfoDialog();
	    this.podcast.showDialog(Podcast_1589786762_b31b2a74a3.TRACK_INFO_DIALOG);
	    
	}
}
