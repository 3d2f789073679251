package com.soldedex.andapps21;

final class Podcast_1589786822_2893e26132_TrackInfoLoadListener implements InfoListener {
  final AudioItem item;
  final Podcast_1589786822_2893e26132 this$0;

  Podcast_1589786822_2893e26132_TrackInfoLoadListener(final Podcast_1589786822_2893e26132 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(final EpisodeInfo episodeInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    // With no episode info, artist, album and year are blanked so no values from an earlier item
    // remain. The comment is always cleared.
    if (episodeInfo != null) {
      this.this$0.trackInfoArtist = episodeInfo.artist;
      this.this$0.trackInfoAlbum = episodeInfo.album;
      this.this$0.trackInfoYear = episodeInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.applyTrackInfo();
    // This flag is set before dialog 2 is shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoViews();
    this.this$0.showDialog(2);
  }
}
