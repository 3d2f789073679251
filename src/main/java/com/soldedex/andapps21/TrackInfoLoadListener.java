/*
 * InfoListener for one AudioItem that fills the track-info fields of a
 * Podcast_1589786940_88800d2a15 once episode info arrives and then shows its track info dialog.
 */
package com.soldedex.andapps21;

final class TrackInfoLoadListener implements InfoListener
{
    final Podcast_1589786940_88800d2a15 podcast;
    final AudioItem item;

    TrackInfoLoadListener(final Podcast_1589786940_88800d2a15 podcast, final AudioItem audioItem)
    {
        this.podcast = podcast;
        item = audioItem;
    }

    /**
     * Closes the progress dialog and shows the track info dialog filled from the episode info, or
     * with blanks when there is none.
     */
    @Override
    public final void onInfoLoaded(EpisodeInfo episodeInfo)
    {
        // The progress dialog is removed first, whether or not any info came back.
        podcast.removeDialog(Podcast_1589786940_88800d2a15.DIALOG_TRACK_INFO_PROGRESS);

        if (episodeInfo != null)
        {
            // Fields are reset before being set; title and description always come from the item,
            // while artist, album and year come from episodeInfo when it is present.
            Podcast_1589786940_88800d2a15.resetTrackInfo(podcast);
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = episodeInfo.artist;
            podcast.trackInfoAlbum = episodeInfo.album;
            podcast.trackInfoYear = episodeInfo.year;
            // The shoutcast field is blank in both branches.
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
        }
        else
        {
            Podcast_1589786940_88800d2a15.resetTrackInfo(podcast);
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
        }

        // Menu, flag and views are updated from the fields just set, before the track info dialog
        // is shown.
        Podcast_1589786940_88800d2a15.refreshTrackInfoMenu(podcast);
        podcast.showingTrackInfo = true;
        Podcast_1589786940_88800d2a15.updateTrackInfoViews(podcast);
        podcast.showDialog(Podcast_1589786940_88800d2a15.DIALOG_TRACK_INFO);
    }
}
