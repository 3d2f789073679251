package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1589786822_2893e26132_TrackInfoErrorRunnable implements Runnable {
  final Podcast_1589786822_2893e26132 this$0;

  Podcast_1589786822_2893e26132_TrackInfoErrorRunnable(final Podcast_1589786822_2893e26132 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
