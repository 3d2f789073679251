package com.soldedex.andapps21;

final class Podcast_1589786514_8519d54384_TrackInfoLoadListener implements InfoListener{
	final Podcast_1589786514_8519d54384 outer;
	final AudioItem item;
	
	Podcast_1589786514_8519d54384_TrackInfoLoadListener(Podcast_1589786514_8519d54384 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Title and description always come from the item. If info is null, artist, album and
	 * year are set to empty strings.
	 */
	@Override
	public final void onInfoLoaded(EpisodeInfo info){
		//dismiss the progress dialog
		outer.removeDialog(Podcast_1589786514_8519d54384.DIALOG_PROGRESS_ID);
		outer.clearTrackInfoLookup();
		outer.trackInfoTitle = this.item.title;
		if(info != null){
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}else{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this source.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoMenu();
		outer.showDialog(Podcast_1589786514_8519d54384.DIALOG_TRACK_INFO_ID);
	}
}
