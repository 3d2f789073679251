package com.soldedex.andapps21;

/**
 * Removes DIALOG_GETTING_TRACK_INFO and shows DIALOG_TRACK_INFO with the item's title and
 * description. Artist, album and year come from the episode info, or are left blank when it is
 * null.
 */
final class EpisodeInfoHandler implements InfoListener {
    final Podcast_1589786458_cdd21333b1 outer;

    EpisodeInfoHandler(Podcast_1589786458_cdd21333b1 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(EpisodeInfo info) {
        outer.removeDialog(Podcast_1589786458_cdd21333b1.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(Podcast_1589786458_cdd21333b1.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
}
