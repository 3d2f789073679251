package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590134149_be4e7fd18f_TrackInfoErrorRunnable implements Runnable {
	private final Podcast_1590134149_be4e7fd18f this$0;
	Podcast_1590134149_be4e7fd18f_TrackInfoErrorRunnable(Podcast_1590134149_be4e7fd18f this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
