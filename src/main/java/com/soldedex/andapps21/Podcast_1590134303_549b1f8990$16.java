package com.soldedex.andapps21;

/**
 * Takes the episode info for one item and fills the outer screen's track fields from it.
 */
final class Podcast_1590134303_549b1f8990$16
        implements InfoListener
{
   final Podcast_1590134303_549b1f8990 outer;
   final AudioItem item;

   Podcast_1590134303_549b1f8990$16(Podcast_1590134303_549b1f8990 paramPodcast_1590134303_549b1f8990, AudioItem paramAudioItem)
{
     this.outer = paramPodcast_1590134303_549b1f8990;
     this.item = paramAudioItem;
}

   @Override
   public final void onInfo(EpisodeInfo paramEpisodeInfo)
  {
    this.outer.removeDialog(3);
    Podcast_1590134303_549b1f8990.access$4700(this.outer);
    this.outer.trackTitle = this.item.title;
    // With no episode info, artist, album and year are blanked so values from the previous track
    // do not remain.
    if (paramEpisodeInfo != null)
    {
      this.outer.trackArtist = paramEpisodeInfo.artist;
      this.outer.trackAlbum = paramEpisodeInfo.album;
      this.outer.trackYear = paramEpisodeInfo.year;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Podcast_1590134303_549b1f8990.access$4500(this.outer);
    this.outer.showingTrackInfo = true;
    Podcast_1590134303_549b1f8990.access$4900(this.outer);
    // Every track field is assigned before showDialog(2) runs.
    this.outer.showDialog(2);
  }
}
