package com.mivorio.dev879000.app1042425;

final class Audio601723$17 implements TrackDetailsListener {
  final Audio601723 this$0;
  final AudioItem item;
  
  Audio601723$17(Audio601723 paramAudio601723, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio601723;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together. A null
    // details object still opens the dialog, with artist, album and year left blank.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.infoTitle = this.item.title;
    if (paramTrackDetails != null)
    {
      this.this$0.infoArtist = paramTrackDetails.artist;
      this.this$0.infoAlbum = paramTrackDetails.album;
      this.this$0.infoYear = paramTrackDetails.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoGenre = "";
    this.this$0.infoDescription = this.item.description;
    this.this$0.updateTrackInfoViews();
    // The ready flag is set only after the views are filled, and prepareTrackInfoDialog runs after
    // that, so it sees complete data.
    this.this$0.trackInfoReady = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
