package com.soldedex.andapps21;

final class Podcast_1589786514_8519d54384_ShowTrackInfoRunnable implements Runnable{
	final Podcast_1589786514_8519d54384 outer;
	final AudioItem item;
	
	Podcast_1589786514_8519d54384_ShowTrackInfoRunnable(Podcast_1589786514_8519d54384 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Used when no lookup result exists: only the item's title and description are shown, and the
	 * other fields are blank.
	 */
	@Override
	public final void run(){
		//dismiss the progress dialog
		outer.removeDialog(Podcast_1589786514_8519d54384.DIALOG_PROGRESS_ID);
		//clear track info
		outer.clearTrackInfoLookup();
		// Here the menu is refreshed before showingTrackInfo is set, the reverse of the lookup
		// listener.
		outer.refreshTrackInfoMenu();
		//get title from the audio item
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		//get description from the audio item
		outer.trackInfoDescription = this.item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		//show the track info dialog
		outer.showDialog(Podcast_1589786514_8519d54384.DIALOG_TRACK_INFO_ID);
	}
}
