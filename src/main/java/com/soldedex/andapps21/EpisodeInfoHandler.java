package com.soldedex.andapps21;

/**
 * Removes dialog 3 and shows dialog 2 with the item's title and description. Artist, album and
 * year come from the episode info, or are left blank when it is null.
 */
final class EpisodeInfoHandler implements InfoListener {
    final Podcast_1589786458_cdd21333b1 outer;

    EpisodeInfoHandler(Podcast_1589786458_cdd21333b1 activity, AudioItem audioitem) {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(EpisodeInfo episodeinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (episodeinfo != null) {
            outer.trackInfoArtist = episodeinfo.artist;
            outer.trackInfoAlbum = episodeinfo.album;
            outer.trackInfoYear = episodeinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }

    final AudioItem item;
}
