package com.soldedex.andapps21;

final class Podcast_1589786822_2893e26132$16 implements InfoListener {
  final AudioItem item;
  final Podcast_1589786822_2893e26132 this$0;

  Podcast_1589786822_2893e26132$16(final Podcast_1589786822_2893e26132 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onInfo(final EpisodeInfo episodeInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Podcast_1589786822_2893e26132.access$4700(this.this$0);
    this.this$0.dialogTitle = this.item.title;
    // With no episode info, artist, album and year are blanked so no values from an earlier item
    // remain. The comment is always cleared.
    if (episodeInfo != null) {
      this.this$0.dialogArtist = episodeInfo.artist;
      this.this$0.dialogAlbum = episodeInfo.album;
      this.this$0.dialogYear = episodeInfo.year;
    }
    else {
      this.this$0.dialogArtist = "";
      this.this$0.dialogAlbum = "";
      this.this$0.dialogYear = "";
    }
    this.this$0.dialogComment = "";
    this.this$0.dialogPath = this.item.path;
    Podcast_1589786822_2893e26132.access$4500(this.this$0);
    // This flag is set before dialog 2 is shown.
    this.this$0.infoDialogShown = true;
    Podcast_1589786822_2893e26132.access$4900(this.this$0);
    this.this$0.showDialog(2);
  }
}
