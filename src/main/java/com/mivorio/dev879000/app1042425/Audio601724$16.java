package com.mivorio.dev879000.app1042425;

final class Audio601724$16 implements TrackMetadataFetcher.Listener {
  final Audio601724 this$0;
  final AudioItem item;
  
  Audio601724$16(Audio601724 paramAudio601724, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio601724;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata paramTrackMetadata)
  {
    this.this$0.handleFetchedMetadata(this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onFetchError(String paramString, int paramInt)
  {
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.this$0.metadataError = paramString;
  }
}
