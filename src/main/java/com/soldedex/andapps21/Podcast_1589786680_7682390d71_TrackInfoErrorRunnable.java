package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1589786680_7682390d71_TrackInfoErrorRunnable implements Runnable {
    
final Podcast_1589786680_7682390d71 this$0;

Podcast_1589786680_7682390d71_TrackInfoErrorRunnable(Podcast_1589786680_7682390d71 this$0) {
                super();
                this.this$0 = this$0;
            }

@Override
public final void run() {
                this$0.removeDialog(3);
                Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
}
