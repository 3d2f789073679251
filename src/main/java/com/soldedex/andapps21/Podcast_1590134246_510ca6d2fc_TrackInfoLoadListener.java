/*
 * Fills the screen's track fields when episode info arrives for one audio item, then shows dialog
 * 2 after removing dialog 3. Title and description always come from the item; artist, album and
 * year come from the info, or are blank when it is null, and the shoutcast field is always
 * cleared.
 */
package com.soldedex.andapps21;

final class Podcast_1590134246_510ca6d2fc_TrackInfoLoadListener implements InfoListener{
    final  Podcast_1590134246_510ca6d2fc screen;
    final  AudioItem item;
    
    @Override
    public final void onInfoLoaded(EpisodeInfo info)
    {
        screen.removeDialog(3);
        screen.clearTrackInfoLookup();
        screen.trackTitle = item.title;
        if(info != null)
        {
            screen.trackArtist = info.artist;
            screen.trackAlbum = info.album;
            screen.trackYear = info.year;
        } else
        {
            screen.trackArtist = "";
            screen.trackAlbum = "";
            screen.trackYear = "";
        }
        screen.trackShoutcast = "";
        screen.trackDescription = item.description;
        screen.resetTrackInfoScroll();
        screen.showingTrackInfo = true;
        screen.refreshTrackInfoMenu();
        screen.showDialog(2);
    }
    
    Podcast_1590134246_510ca6d2fc_TrackInfoLoadListener(Podcast_1590134246_510ca6d2fc screen, AudioItem item)
    {
        this.screen = screen;
        this.item = item;
    }
}
