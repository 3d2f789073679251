package com.soldedex.andapps21;

final class Podcast_1590134246_510ca6d2fc_TrackInfoLoadListener implements InfoListener{
    final  Podcast_1590134246_510ca6d2fc this$0;
    final  AudioItem val$streamUrl;
    
    @Override
    public final void onInfoLoaded(EpisodeInfo info)
    {
        // Dialog 3 is removed first, and dialog 2 is shown only after the track fields and
        // showingTrackInfo are set.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Title and description always come from the AudioItem, never from info.
        this$0.trackTitle = val$streamUrl.title;
        // A null info clears artist, album and year to empty strings, so no values from the
        // previous track remain.
        if(info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$streamUrl.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoMenu();
        this$0.showDialog(2);
    }
    
    Podcast_1590134246_510ca6d2fc_TrackInfoLoadListener(Podcast_1590134246_510ca6d2fc this$0, AudioItem streamUrl)
    {
        this.this$0 = this$0;
        val$streamUrl = streamUrl;
    }
}
