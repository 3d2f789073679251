/*
 * Receives loaded episode info for the item it was built with, turns it into the activity's track
 * info fields, then shows dialog 2. Title and description always come from the item. Artist, album
 * and year come from the episode info when there is any.
 */
package com.soldedex.andapps21;

final class Podcast_1590133972_56d731435b_TrackInfoLoadListener implements InfoListener {
    final Podcast_1590133972_56d731435b activity;
    final AudioItem item;

    Podcast_1590133972_56d731435b_TrackInfoLoadListener(Podcast_1590133972_56d731435b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(EpisodeInfo episodeInfo) {
        // Whether or not info arrived, the progress UI is stopped and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        if (episodeInfo != null) {
            this.activity.trackInfoArtist = episodeInfo.artist;
            this.activity.trackInfoAlbum = episodeInfo.album;
            this.activity.trackInfoYear = episodeInfo.year;
        } else {
            // Null info blanks these fields rather than leaving values from an earlier track.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, because episode info never supplies it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.removeTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
