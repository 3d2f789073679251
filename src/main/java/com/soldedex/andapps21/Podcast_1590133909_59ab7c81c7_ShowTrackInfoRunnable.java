/*
 * Runnable that closes the get-track-info dialog and opens the track-info dialog for one
 * AudioItem. It sets the outer activity's title and description from the item and empties the
 * artist, album, year and shoutcast fields.
 */
package com.soldedex.andapps21;

final class Podcast_1590133909_59ab7c81c7_ShowTrackInfoRunnable implements Runnable {
  final Podcast_1590133909_59ab7c81c7 outer;
  final AudioItem item;

  Podcast_1590133909_59ab7c81c7_ShowTrackInfoRunnable(Podcast_1590133909_59ab7c81c7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(Podcast_1590133909_59ab7c81c7.DIALOG_GET_TRACK_INFO);
    Podcast_1590133909_59ab7c81c7.resetTrackDetails(outer);
    // updateDisplay runs right after the reset and before the new title and description are
    // assigned.
    Podcast_1590133909_59ab7c81c7.updateDisplay(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Podcast_1590133909_59ab7c81c7.resetTrackInfoScroll(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(Podcast_1590133909_59ab7c81c7.DIALOG_TRACK_INFO);
  }
}
