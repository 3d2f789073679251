package com.soldedex.andapps21;

/**
 * Same steps as the onInfo listener without episode info: only title and description come from the
 * item, and the rest are blanked. Here refreshTrackInfoMenu runs before the fields are set.
 */
final class Podcast_1590134303_549b1f8990_ShowTrackInfoRunnable
        implements Runnable
{
   final Podcast_1590134303_549b1f8990 outer;
   final AudioItem item;

   Podcast_1590134303_549b1f8990_ShowTrackInfoRunnable(Podcast_1590134303_549b1f8990 outer, AudioItem item)
{
     this.outer = outer;
     this.item = item;
}

   @Override
   public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoLookup();
    this.outer.refreshTrackInfoMenu();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.resetTrackInfoScroll();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
