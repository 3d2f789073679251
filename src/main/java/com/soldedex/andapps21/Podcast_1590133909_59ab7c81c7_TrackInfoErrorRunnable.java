package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590133909_59ab7c81c7_TrackInfoErrorRunnable implements Runnable {
  final Podcast_1590133909_59ab7c81c7 outer;

  Podcast_1590133909_59ab7c81c7_TrackInfoErrorRunnable(Podcast_1590133909_59ab7c81c7 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // DIALOG_GET_TRACK_INFO is removed, and no track dialog is opened, so the toast is the only feedback.
    outer.removeDialog(Podcast_1590133909_59ab7c81c7.DIALOG_GET_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
