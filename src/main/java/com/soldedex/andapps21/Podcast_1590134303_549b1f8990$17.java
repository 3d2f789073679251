package com.soldedex.andapps21;

/**
 * Same steps as the onInfo listener without episode info: only title and description come from the
 * item, and the rest are blanked. Here access$4900 runs before the fields are set.
 */
final class Podcast_1590134303_549b1f8990$17
        implements Runnable
{
   final Podcast_1590134303_549b1f8990 outer;
   final AudioItem item;

   Podcast_1590134303_549b1f8990$17(Podcast_1590134303_549b1f8990 paramPodcast_1590134303_549b1f8990, AudioItem paramAudioItem)
{
     this.outer = paramPodcast_1590134303_549b1f8990;
     this.item = paramAudioItem;
}

   @Override
   public final void run()
  {
    this.outer.removeDialog(3);
    Podcast_1590134303_549b1f8990.access$4700(this.outer);
    Podcast_1590134303_549b1f8990.access$4900(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Podcast_1590134303_549b1f8990.access$4500(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
