package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590133972_56d731435b_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1590133972_56d731435b activity;

    Podcast_1590133972_56d731435b_TrackInfoErrorRunnable(Podcast_1590133972_56d731435b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first, so the toast is not hidden
        // behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
