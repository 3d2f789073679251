/*
 * Fills the outer activity's track-info fields once episode info has loaded, then shows dialog 2.
 * Dialog 3 is removed and the lookup cleared first; title and description come from the item,
 * artist, album and year from the episode info.
 */
package com.soldedex.andapps21;

final class Podcast_1590134303_549b1f8990_TrackInfoLoadListener
        implements InfoListener
{
   final Podcast_1590134303_549b1f8990 outer;
   final AudioItem item;

   Podcast_1590134303_549b1f8990_TrackInfoLoadListener(Podcast_1590134303_549b1f8990 outer, AudioItem item)
{
     this.outer = outer;
     this.item = item;
}

   @Override
   public final void onInfoLoaded(EpisodeInfo episodeInfo)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoLookup();
    this.outer.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with those three fields blank.
    if (episodeInfo != null)
    {
      this.outer.trackInfoArtist = episodeInfo.artist;
      this.outer.trackInfoAlbum = episodeInfo.album;
      this.outer.trackInfoYear = episodeInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.resetTrackInfoScroll();
    this.outer.showingTrackInfo = true;
    // Runs after showingTrackInfo and all fields are set.
    this.outer.refreshTrackInfoMenu();
    this.outer.showDialog(2);
  }
}
