/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast_1589786458_cdd21333b1 outer;

    TrackInfoErrorRunnable(Podcast_1589786458_cdd21333b1 activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
