package com.soldedex.andapps21;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Podcast_1590134063_0e0a4c27cb owner;

  TrackInfoErrorRunnable(Podcast_1590134063_0e0a4c27cb owner) {
    super();
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
