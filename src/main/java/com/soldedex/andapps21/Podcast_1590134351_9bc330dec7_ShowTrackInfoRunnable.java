/*
 * Shows track info for an item from only its title and description, and replaces dialog 3 with
 * dialog 2.
 */
package com.soldedex.andapps21;

final class Podcast_1590134351_9bc330dec7_ShowTrackInfoRunnable implements Runnable
{

    final Podcast_1590134351_9bc330dec7 podcast;
    final AudioItem item;

    Podcast_1590134351_9bc330dec7_ShowTrackInfoRunnable(Podcast_1590134351_9bc330dec7 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoLookup();
        podcast.refreshTrackInfoMenu();
        podcast.trackInfoTitle = item.title;
        // There is no metadata on this path, so these fields are emptied rather than left over
        // from an earlier lookup.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
