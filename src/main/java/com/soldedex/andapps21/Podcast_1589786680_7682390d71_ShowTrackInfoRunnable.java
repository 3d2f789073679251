/*
 * Shows the track-info dialog for the captured item using only its title and description: it
 * closes the progress dialog, clears the old lookup, fills the outer screen's fields and blanks
 * the rest, then opens the dialog.
 */
package com.soldedex.andapps21;

final class Podcast_1589786680_7682390d71_ShowTrackInfoRunnable implements Runnable {
    
final Podcast_1589786680_7682390d71 outer;
    
final AudioItem item;

Podcast_1589786680_7682390d71_ShowTrackInfoRunnable(Podcast_1589786680_7682390d71 outer, AudioItem item) {
                super();
                this.outer = outer;
                this.item = item;
            }

@Override
public final void run() {
                outer.removeDialog(Podcast_1589786680_7682390d71.DIALOG_GETTING_TRACK_INFO);
                outer.clearTrackInfoLookup();
                // This runs before showingTrackInfo is set to true, which is the reverse of the
                // load listener's order.
                outer.refreshTrackInfoMenu();
                outer.trackInfoTitle = item.title;
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
                outer.trackInfoShoutcast = "";
                outer.trackInfoDescription = item.description;
                outer.resetTrackInfoScroll();
                outer.showingTrackInfo = true;
                outer.showDialog(Podcast_1589786680_7682390d71.DIALOG_TRACK_INFO);
            }
}
