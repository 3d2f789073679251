package com.soldedex.andapps21;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Podcast_1589786940_88800d2a15 podcast;

    TrackInfoErrorRunnable(Podcast_1589786940_88800d2a15 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
