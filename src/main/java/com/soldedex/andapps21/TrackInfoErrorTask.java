/*
 * A runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * on the owner.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast_1589786886_675ba1de0a owner;

    TrackInfoErrorTask(final Podcast_1589786886_675ba1de0a owner) { this.owner = owner; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
