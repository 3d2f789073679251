/*
 * Removes dialog 3 and shows a long toast. The track fields stay as they were, and dialog 2 is not
 * opened.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1589786822_2893e26132_TrackInfoErrorRunnable implements Runnable {
  final Podcast_1589786822_2893e26132 podcast;

  Podcast_1589786822_2893e26132_TrackInfoErrorRunnable(final Podcast_1589786822_2893e26132 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
