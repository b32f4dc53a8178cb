package com.mivorio.dev879000.app1042425;

import android.widget.Toast;

final class Audio601724$19 implements Runnable {
  final Audio601724 this$0;
  
  Audio601724$19(Audio601724 paramAudio601724)
  {
    this.this$0 = paramAudio601724;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
