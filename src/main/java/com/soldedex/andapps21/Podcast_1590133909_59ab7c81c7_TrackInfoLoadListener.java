/*
 * Listener that runs once episode info for one AudioItem has loaded. It closes the get-track-info
 * dialog and fills the outer activity's track fields from the item and the loaded EpisodeInfo. It
 * then refreshes the display and opens the track-info dialog.
 */
package com.soldedex.andapps21;

final class Podcast_1590133909_59ab7c81c7_TrackInfoLoadListener implements InfoListener {
  final Podcast_1590133909_59ab7c81c7 outer;
  final AudioItem item;

  Podcast_1590133909_59ab7c81c7_TrackInfoLoadListener(Podcast_1590133909_59ab7c81c7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(EpisodeInfo track) {
    outer.removeDialog(Podcast_1590133909_59ab7c81c7.DIALOG_GET_TRACK_INFO);
    Podcast_1590133909_59ab7c81c7.resetTrackDetails(outer);
    outer.trackInfoTitle = item.title;
    // With no track info, artist, album and year are set to empty strings, never null.
    if (track != null) {
      outer.trackInfoArtist = track.artist;
      outer.trackInfoAlbum = track.album;
      outer.trackInfoYear = track.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Podcast_1590133909_59ab7c81c7.resetTrackInfoScroll(outer);
    outer.showingTrackInfo = true;
    // updateDisplay is called only after every field and showingTrackInfo are set, unlike the
    // runnable, which calls it right after the reset.
    Podcast_1590133909_59ab7c81c7.updateDisplay(outer);
    outer.showDialog(Podcast_1590133909_59ab7c81c7.DIALOG_TRACK_INFO);
  }
}
