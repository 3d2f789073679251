/*
 * Fills the podcast's track-info fields when episode info finishes loading, then shows the info
 * dialog. The title and description always come from the item. Artist, album and year come from
 * the loaded info, or become empty strings when none arrived. Dialog 3 and the pending lookup are
 * cleared first, and dialog 2 is shown last with showingTrackInfo already set.
 */
package com.soldedex.andapps21;

final class Podcast_1589786822_2893e26132_TrackInfoLoadListener implements InfoListener {
  final AudioItem item;
  final Podcast_1589786822_2893e26132 podcast;

  Podcast_1589786822_2893e26132_TrackInfoLoadListener(final Podcast_1589786822_2893e26132 podcast, final AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(final EpisodeInfo episodeInfo) {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoLookup();
    this.podcast.trackInfoTitle = this.item.title;
    if (episodeInfo != null) {
      this.podcast.trackInfoArtist = episodeInfo.artist;
      this.podcast.trackInfoAlbum = episodeInfo.album;
      this.podcast.trackInfoYear = episodeInfo.year;
    }
    else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.removeTrackInfoDialog();
    this.podcast.showDialog(2);
  }
}
