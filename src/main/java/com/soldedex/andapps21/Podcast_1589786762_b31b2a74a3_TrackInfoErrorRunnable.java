package com.soldedex.andapps21;

import android.widget.Toast;

/**
 * Runs when track info could not be fetched. It closes the progress dialog and shows a toast
 * instead of the track info dialog.
 */
final class Podcast_1589786762_b31b2a74a3_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1589786762_b31b2a74a3 podcast;

    Podcast_1589786762_b31b2a74a3_TrackInfoErrorRunnable(final Podcast_1589786762_b31b2a74a3 podcast) {
        super();
    	this.podcast = podcast;
    }

	@Override
	public final void run() {
		this.podcast.removeDialog(Podcast_1589786762_b31b2a74a3.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
