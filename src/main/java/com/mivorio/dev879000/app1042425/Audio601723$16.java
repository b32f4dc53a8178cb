package com.mivorio.dev879000.app1042425;

final class Audio601723$16 implements TrackMetadataFetcher.Listener {
  final Audio601723 this$0;
  final AudioItem item;
  
  Audio601723$16(Audio601723 paramAudio601723, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio601723;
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
    // Only error codes -3 and -1 record a message in metadataError; every other code is dropped
    // without any visible effect.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.this$0.metadataError = paramString;
  }
}
