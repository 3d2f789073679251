/*
 * Fills the owner's track-info fields from loaded episode info and then shows dialog 2. A null
 * info still shows the dialog with the item's title and description.
 */
package com.soldedex.andapps21;

final class TrackInfoListener implements InfoListener {
    final Podcast_1589786886_675ba1de0a owner;
    final AudioItem item;

    TrackInfoListener(final Podcast_1589786886_675ba1de0a owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final EpisodeInfo info) {
        // The owner's fields are filled before resetTrackInfoScroll and showDialog(2) run.
        owner.removeDialog(3);
        owner.clearTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // With no info, empty strings rather than nulls go into artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum =  info.album;
            owner.trackInfoYear =   info.year;

        } else {
            owner.trackInfoArtist =    "";
            owner.trackInfoAlbum =     "";
            owner.trackInfoYear =      "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.removeTrackInfoDialog();
        owner.showDialog(2);
    }
}
