/*
 * Shows the episode info loaded for the item captured at construction in the outer screen's
 * track-info dialog. It closes the progress dialog and clears the old lookup. It then copies the
 * item's title and description and the info's artist, album and year into the outer fields, and
 * opens the dialog.
 */
package com.soldedex.andapps21;

final class Podcast_1589786680_7682390d71_TrackInfoLoadListener implements InfoListener {
    
final Podcast_1589786680_7682390d71 outer;
    
final AudioItem item;

Podcast_1589786680_7682390d71_TrackInfoLoadListener(Podcast_1589786680_7682390d71 outer, AudioItem item) {
                super();
                this.outer = outer;
                this.item = item;
            }

@Override
public final void onInfoLoaded(EpisodeInfo info) {
                 outer.removeDialog(Podcast_1589786680_7682390d71.DIALOG_GETTING_TRACK_INFO);
                 outer.clearTrackInfoLookup();
                 outer.trackInfoTitle = item.title;
                 // Null info clears artist, album and year to empty strings, so no value from a
                 // previously shown track remains.
                 if (info != null) {
                     // These fields take the info's values unchanged, so a null artist, album or
                     // year stays null.
                     outer.trackInfoArtist = info.artist;
                     outer.trackInfoAlbum = info.album;
                     outer.trackInfoYear = info.year;
                 } else {
                     outer.trackInfoArtist = "";
                     outer.trackInfoAlbum = "";
                     outer.trackInfoYear = "";
                 }
                 // This field is cleared on every call, whether or not info is null.
                 outer.trackInfoShoutcast = "";
                 outer.trackInfoDescription = item.description;
                 outer.resetTrackInfoScroll();
                 // Set before refreshTrackInfoMenu and showDialog(DIALOG_TRACK_INFO) run.
                 outer.showingTrackInfo = true;
                 outer.refreshTrackInfoMenu();
                 outer.showDialog(Podcast_1589786680_7682390d71.DIALOG_TRACK_INFO);
            }
}
