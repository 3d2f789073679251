package com.soldedex.andapps21;

final class InfoCallback implements InfoListener {
  final Podcast_1590134063_0e0a4c27cb owner;
  final AudioItem item;

  InfoCallback(Podcast_1590134063_0e0a4c27cb owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  /**
   * Fields are set before resetTrackInfoScroll. When episodeInfo is null,
   * artist, album and year are blanked so the previous track's values do not remain.
   */
  @Override
  public final void onInfoLoaded(EpisodeInfo episodeInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfoLookup();
    owner.trackInfoTitle = item.title;
    if (episodeInfo != null) {
      owner.trackInfoArtist = episodeInfo.artist;
      owner.trackInfoAlbum = episodeInfo.album;
      owner.trackInfoYear = episodeInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.removeTrackInfoDialog();
    owner.showDialog(2);
  }

}
