/*
 * Closes the screen's dialog with id 3 and shows a long toast with the unable_to_get_track_info
 * message; the screen is fixed at construction.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1590134246_510ca6d2fc_TrackInfoErrorRunnable implements Runnable{
    final  Podcast_1590134246_510ca6d2fc screen;
    
    @Override
    public final void run()
    {
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Podcast_1590134246_510ca6d2fc_TrackInfoErrorRunnable(Podcast_1590134246_510ca6d2fc screen)
    {
        this.screen = screen;
    }
}
