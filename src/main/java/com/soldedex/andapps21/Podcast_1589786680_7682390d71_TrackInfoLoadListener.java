package com.soldedex.andapps21;

final class Podcast_1589786680_7682390d71_TrackInfoLoadListener implements InfoListener {
    
final Podcast_1589786680_7682390d71 this$0;
    
final AudioItem val$item;

Podcast_1589786680_7682390d71_TrackInfoLoadListener(Podcast_1589786680_7682390d71 this$0, AudioItem item) {
                super();
                this.this$0 = this$0;
                val$item = item;
            }

@Override
public final void onInfoLoaded(EpisodeInfo info) {
                 this$0.removeDialog(3);
                 this$0.clearTrackInfo();
                 this$0.trackInfoTitle = val$item.title;
                 // Null info clears artist, album and year to empty strings, so no value from a
                 // previously shown track remains.
                 if (info != null) {
                     this$0.trackInfoArtist = info.artist;
                     this$0.trackInfoAlbum = info.album;
                     this$0.trackInfoYear = info.year;
                 } else {
                     this$0.trackInfoArtist = "";
                     this$0.trackInfoAlbum = "";
                     this$0.trackInfoYear = "";
                 }
                 this$0.trackInfoShoutcast = "";
                 this$0.trackInfoDescription = val$item.description;
                 this$0.updateTrackInfoViews();
                 // Set before refreshTrackInfoMenu and showDialog(2) run.
                 this$0.showingTrackInfo = true;
                 this$0.refreshTrackInfoMenu();
                 this$0.showDialog(2);
            }
}
