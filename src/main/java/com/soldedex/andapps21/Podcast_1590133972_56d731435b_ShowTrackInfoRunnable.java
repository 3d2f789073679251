/*
 * Shows track info for one item without fetched metadata. On run it closes dialog 3, ends the
 * lookup, fills the activity's track info fields from the item's title and description, resets the
 * scroll and shows dialog 2.
 */
package com.soldedex.andapps21;

final class Podcast_1590133972_56d731435b_ShowTrackInfoRunnable implements Runnable {
    final Podcast_1590133972_56d731435b activity;
    final AudioItem item;

    Podcast_1590133972_56d731435b_ShowTrackInfoRunnable(Podcast_1590133972_56d731435b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoLookup();
        this.activity.removeTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Blanked, so no values from an earlier track remain.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
