/*
 * Runnable for the failure path of a track-info lookup on its outer screen: it removes dialog 3
 * and shows a long toast, leaving the track fields unchanged.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590134303_549b1f8990_TrackInfoErrorRunnable
        implements Runnable
{
   final Podcast_1590134303_549b1f8990 outer;

   Podcast_1590134303_549b1f8990_TrackInfoErrorRunnable(Podcast_1590134303_549b1f8990 outer)
{
     this.outer = outer;
}

   @Override
   public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
