/*
 * Fills the owning Podcast_1590133769_40e0e134d5 track-info fields from the loaded episode details
 * and the item's own title and description, then refreshes the menu and views and shows a dialog.
 */
package com.soldedex.andapps21;

final class Podcast_1590133769_40e0e134d5_TrackInfoLoadListener implements InfoListener {

    final Podcast_1590133769_40e0e134d5 outer;
    final AudioItem item;

    Podcast_1590133769_40e0e134d5_TrackInfoLoadListener(Podcast_1590133769_40e0e134d5 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(EpisodeInfo episodeInfo) {
        this.outer.removeDialog(3);
        // Reset first, so no field from an earlier track survives the assignments below.
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (episodeInfo != null) {
            this.outer.trackInfoArtist = episodeInfo.artist;
            this.outer.trackInfoAlbum = episodeInfo.album;
            this.outer.trackInfoYear = episodeInfo.year;
        } else {
            // With no episode details, the artist, album and year are blanked rather than left
            // unset.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always emptied for an episode.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoMenu();
        // The flag and views are updated before showDialog is called, so the dialog shows the new
        // values.
        this.outer.showingTrackInfo = true;
        this.outer.updateTrackInfoViews();
        this.outer.showDialog(2);
    }
}
