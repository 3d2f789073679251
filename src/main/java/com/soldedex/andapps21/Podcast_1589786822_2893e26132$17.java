package com.soldedex.andapps21;

final class Podcast_1589786822_2893e26132$17 implements Runnable {
  final AudioItem item;
  final Podcast_1589786822_2893e26132 this$0;

  Podcast_1589786822_2893e26132$17(final Podcast_1589786822_2893e26132 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Podcast_1589786822_2893e26132.access$4700(this.this$0);
    Podcast_1589786822_2893e26132.access$4900(this.this$0);
    this.this$0.dialogTitle = this.item.title;
    this.this$0.dialogArtist = "";
    this.this$0.dialogAlbum = "";
    this.this$0.dialogYear = "";
    this.this$0.dialogComment = "";
    this.this$0.dialogPath = this.item.path;
    Podcast_1589786822_2893e26132.access$4500(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
