/*
 * Closes the progress dialog and shows a long toast of unable_to_get_track_info, leaving the track
 * fields and showingTrackInfo untouched, so no track-info dialog opens.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1589786680_7682390d71_TrackInfoErrorRunnable implements Runnable {
    
final Podcast_1589786680_7682390d71 outer;

Podcast_1589786680_7682390d71_TrackInfoErrorRunnable(Podcast_1589786680_7682390d71 outer) {
                super();
                this.outer = outer;
            }

@Override
public final void run() {
                outer.removeDialog(Podcast_1589786680_7682390d71.DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
}
