/*
 * A runnable that shows dialog 2 using only the item's own title and description, after removing
 * dialog 3 and any earlier lookup or info dialog; the artist, album, year and shoutcast fields are
 * blanked because no metadata is used here.
 */
package com.soldedex.andapps21;

final class ShowTrackInfoTask implements Runnable {
    final Podcast_1589786886_675ba1de0a owner;
    final AudioItem item;

    ShowTrackInfoTask(final Podcast_1589786886_675ba1de0a owner,
                      final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoLookup();
        owner.removeTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =    "";
        owner.trackInfoAlbum =     "";
        owner.trackInfoYear =      "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
