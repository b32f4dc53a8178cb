package com.mivorio.dev879000.app1042425;

final class Audio601723$18 implements Runnable {
  final Audio601723 this$0;
  final AudioItem item;
  
  Audio601723$18(Audio601723 paramAudio601723, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio601723;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // This is the fallback when no details are available. Here prepareTrackInfoDialog runs before
    // the fields are filled, the reverse of the listener path.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoGenre = "";
    this.this$0.infoDescription = this.item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
