/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590134351_9bc330dec7_TrackInfoErrorRunnable implements Runnable
{

    final Podcast_1590134351_9bc330dec7 podcast;

    Podcast_1590134351_9bc330dec7_TrackInfoErrorRunnable(Podcast_1590134351_9bc330dec7 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
