/*
 * Shows track info for an AudioItem using only the item's own title and description. It removes
 * dialog 3, clears any lookup and old info dialog, blanks artist, album, year and shoutcast,
 * resets scrolling, then shows dialog 2.
 */
package com.soldedex.andapps21;

final class TrackInfoRunnable implements Runnable {
  final Podcast_1590134063_0e0a4c27cb owner;
  final AudioItem item;

  TrackInfoRunnable(Podcast_1590134063_0e0a4c27cb owner,  AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoLookup();
    owner.removeTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
