/*
 * Fills the podcast's track-info fields when episode info arrives, then replaces dialog 3 with
 * dialog 2. The title and description come from the item; artist, album and year come from the
 * episode info.
 */
package com.soldedex.andapps21;

final class Podcast_1590134351_9bc330dec7_TrackInfoLoadListener implements InfoListener
{

    final Podcast_1590134351_9bc330dec7 podcast;
    final AudioItem item;

    Podcast_1590134351_9bc330dec7_TrackInfoLoadListener(Podcast_1590134351_9bc330dec7 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(EpisodeInfo episodeInfo)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoLookup();
        podcast.trackInfoTitle = item.title;
        if(episodeInfo != null)
        {
            podcast.trackInfoArtist = episodeInfo.artist;
            podcast.trackInfoAlbum = episodeInfo.album;
            podcast.trackInfoYear = episodeInfo.year;
        } else
        {
            // A null result still opens the dialog, with artist, album and year left blank.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // On this path the Shoutcast field is blank in both cases.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoMenu();
        podcast.showDialog(2);
    }
}
