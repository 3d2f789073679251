/*
 * Opens dialog 2 for the captured item with only its title and description. Before that it removes
 * dialog 3, clears the lookup and calls removeTrackInfoDialog.
 */
package com.soldedex.andapps21;

final class Podcast_1589786822_2893e26132_ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Podcast_1589786822_2893e26132 podcast;

  Podcast_1589786822_2893e26132_ShowTrackInfoRunnable(final Podcast_1589786822_2893e26132 podcast, final AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoLookup();
    this.podcast.removeTrackInfoDialog();
    this.podcast.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so that no earlier track's values remain.
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
