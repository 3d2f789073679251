/*
 * Fills the outer screen's track fields for the captured item, then opens dialog 2 after removing
 * dialog 3.
 */
package com.soldedex.andapps21;

/**
 * Sets the same track info fields as the TrackInfoLoadListener, except that artist, album and year
 * are always empty.
 */
final class Podcast_1590133769_40e0e134d5_ShowTrackInfoRunnable implements Runnable {

    final Podcast_1590133769_40e0e134d5 outer;
    final AudioItem item;

    Podcast_1590133769_40e0e134d5_ShowTrackInfoRunnable(Podcast_1590133769_40e0e134d5 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Here updateTrackInfoViews runs before the new title and description are assigned. The
        // load listener calls it only after filling them.
        this.outer.updateTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoMenu();
        // Set after refreshTrackInfoMenu, in the same order as the load listener.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
