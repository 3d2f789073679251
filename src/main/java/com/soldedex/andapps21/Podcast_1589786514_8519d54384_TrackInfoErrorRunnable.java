/*
 * Ends a failed track-info lookup on the outer activity by removing the progress dialog, then
 * showing a long toast that track info is unavailable.
 */
package com.soldedex.andapps21;

import android.widget.Toast;

final class Podcast_1589786514_8519d54384_TrackInfoErrorRunnable implements Runnable{
	final Podcast_1589786514_8519d54384 outer;
	
	Podcast_1589786514_8519d54384_TrackInfoErrorRunnable(Podcast_1589786514_8519d54384 outer){
		this.outer = outer;
	}
	@Override
	public final void run(){
		outer.removeDialog(Podcast_1589786514_8519d54384.DIALOG_PROGRESS_ID);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
