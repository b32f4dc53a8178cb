package com.mivorio.dev879000.app1042425;

final class Audio601724$17 implements TrackDetailsListener {
  final Audio601724 this$0;
  final AudioItem item;
  
  Audio601724$17(Audio601724 paramAudio601724, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio601724;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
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
    this.this$0.trackInfoReady = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
