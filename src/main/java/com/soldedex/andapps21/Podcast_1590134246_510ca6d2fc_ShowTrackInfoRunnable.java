package com.soldedex.andapps21;

/**
 * Same fields as the info listener with a null info, except refreshTrackInfoMenu runs before the fields are
 * filled.
 */
final class Podcast_1590134246_510ca6d2fc_ShowTrackInfoRunnable implements Runnable{
    final  Podcast_1590134246_510ca6d2fc this$0;
    final  AudioItem val$streamUrl;
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfoMenu();
        this$0.trackTitle = val$streamUrl.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$streamUrl.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    Podcast_1590134246_510ca6d2fc_ShowTrackInfoRunnable(Podcast_1590134246_510ca6d2fc this$0, AudioItem streamUrl)
    {
        this.this$0 = this$0;
        val$streamUrl = streamUrl;
    }
}
