/*
 * Removes dialog 3 and shows a long toast instead of opening dialog 2. No track field is changed.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590133769_40e0e134d5_TrackInfoErrorRunnable implements Runnable {

    final Podcast_1590133769_40e0e134d5 outer;

    Podcast_1590133769_40e0e134d5_TrackInfoErrorRunnable(Podcast_1590133769_40e0e134d5 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
