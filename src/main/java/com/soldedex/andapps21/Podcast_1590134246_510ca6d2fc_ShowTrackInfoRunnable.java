/*
 * Runnable that shows the track-info dialog for one item from nothing but its title and
 * description: it removes dialog 3 and clears the lookup, fills the screen's track fields, then
 * opens dialog 2.
 */
package com.soldedex.andapps21;

/**
 * Same fields as the info listener with a null info, except refreshTrackInfoMenu runs before the fields are
 * filled.
 */
final class Podcast_1590134246_510ca6d2fc_ShowTrackInfoRunnable implements Runnable{
    final  Podcast_1590134246_510ca6d2fc screen;
    final  AudioItem item;
    
    @Override
    public final void run()
    {
        screen.removeDialog(3);
        screen.clearTrackInfoLookup();
        screen.refreshTrackInfoMenu();
        // Artist, album, year and shoutcast are set to empty strings, so values from an earlier
        // track do not remain.
        screen.trackTitle = item.title;
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackYear = "";
        screen.trackShoutcast = "";
        screen.trackDescription = item.description;
        screen.resetTrackInfoScroll();
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }
    
    Podcast_1590134246_510ca6d2fc_ShowTrackInfoRunnable(Podcast_1590134246_510ca6d2fc screen, AudioItem item)
    {
        this.screen = screen;
        this.item = item;
    }
}
