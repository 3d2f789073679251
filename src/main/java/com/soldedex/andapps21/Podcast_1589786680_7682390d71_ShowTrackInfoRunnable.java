package com.soldedex.andapps21;

final class Podcast_1589786680_7682390d71_ShowTrackInfoRunnable implements Runnable {
    
final Podcast_1589786680_7682390d71 this$0;
    
final AudioItem val$item;

Podcast_1589786680_7682390d71_ShowTrackInfoRunnable(Podcast_1589786680_7682390d71 this$0, AudioItem item) {
                super();
                this.this$0 = this$0;
                val$item = item;
            }

@Override
public final void run() {
                this$0.removeDialog(3);
                this$0.clearTrackInfo();
                this$0.refreshTrackInfoMenu();
                this$0.trackInfoTitle = val$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                this$0.updateTrackInfoViews();
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
            }
}
