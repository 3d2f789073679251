package com.soldedex.andapps21;

final class Podcast_1589786822_2893e26132_ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Podcast_1589786822_2893e26132 this$0;

  Podcast_1589786822_2893e26132_ShowTrackInfoRunnable(final Podcast_1589786822_2893e26132 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.applyTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
