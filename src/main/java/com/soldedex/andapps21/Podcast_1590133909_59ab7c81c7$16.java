package com.soldedex.andapps21;

final class Podcast_1590133909_59ab7c81c7$16 implements InfoListener {
  final Podcast_1590133909_59ab7c81c7 outer;
  final AudioItem item;

  Podcast_1590133909_59ab7c81c7$16(Podcast_1590133909_59ab7c81c7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(EpisodeInfo track) {
    outer.removeDialog(3);
    Podcast_1590133909_59ab7c81c7.resetTrackDetails(outer);
    outer.infoTitle = item.title;
    // With no track info, artist, album and genre are set to empty strings, never null.
    if (track != null) {
      outer.infoArtist = track.artist;
      outer.infoAlbum = track.album;
      outer.infoGenre = track.genre;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    // The comment is always empty; the description always comes from the item.
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Podcast_1590133909_59ab7c81c7.prepareTrackDialog(outer);
    outer.trackInfoShown = true;
    Podcast_1590133909_59ab7c81c7.updateDisplay(outer);
    outer.showDialog(2);
  }
}
