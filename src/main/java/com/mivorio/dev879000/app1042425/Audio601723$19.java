package com.mivorio.dev879000.app1042425;

import android.widget.Toast;

final class Audio601723$19 implements Runnable {
  final Audio601723 this$0;
  
  Audio601723$19(Audio601723 paramAudio601723)
  {
    this.this$0 = paramAudio601723;
  }
  
  @Override
  public final void run()
  {
    // Removes dialog 3 and shows a long toast instead of any track info dialog.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
