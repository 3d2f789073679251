/*
 * Closes dialog 3, clears the activity's pending track-info lookup and fills its track-info
 * fields. The item's title and description are used, and artist, album, year and shoutcast are set
 * blank. The runnable then marks the info as showing and opens dialog 2.
 */
package com.soldedex.andapps21;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast_1589786458_cdd21333b1 outer;

    ShowTrackInfoRunnable(Podcast_1589786458_cdd21333b1 activity, AudioItem audioitem) {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoLookup();
        outer.updateTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
