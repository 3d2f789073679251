/*
 * Runnable for the failure path of a track-info lookup on its screen: it removes dialog 3 and
 * shows a long toast, leaving the track fields unchanged.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590134149_be4e7fd18f_TrackInfoErrorRunnable implements Runnable {
	private final Podcast_1590134149_be4e7fd18f screen;
	Podcast_1590134149_be4e7fd18f_TrackInfoErrorRunnable(Podcast_1590134149_be4e7fd18f screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		this.screen.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
