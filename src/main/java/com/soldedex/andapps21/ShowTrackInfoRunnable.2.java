package com.soldedex.andapps21;

final class ShowTrackInfoRunnable implements Runnable
{
    final Podcast_1589786940_88800d2a15 podcast;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast_1589786940_88800d2a15 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        this.item = audioItem;
    }


    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast_1589786940_88800d2a15.resetTrackInfo(this.podcast);
        // updateTrackInfoViews runs before the fields below are filled, so it sees the values left
        // by resetTrackInfo.
        Podcast_1589786940_88800d2a15.updateTrackInfoViews(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast_1589786940_88800d2a15.refreshTrackInfoMenu(podcast);
        podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
