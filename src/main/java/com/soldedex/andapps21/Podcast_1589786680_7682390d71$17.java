package com.soldedex.andapps21;

final class Podcast_1589786680_7682390d71$17 implements Runnable {
    
final Podcast_1589786680_7682390d71 this$0;
    
final AudioItem val$item;

Podcast_1589786680_7682390d71$17(Podcast_1589786680_7682390d71 this$0, AudioItem item) {
                super();
                this.this$0 = this$0;
                val$item = item;
            }

@Override
public final void run() {
                this$0.removeDialog(3);
                Podcast_1589786680_7682390d71.access$4700(this$0);
                Podcast_1589786680_7682390d71.access$4900(this$0);
                this$0.trackInfoTitle = val$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                Podcast_1589786680_7682390d71.access$4500(this$0);
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
            }
}
