package com.mivorio.dev879000.app1042425;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio601718$19 implements Runnable {
    final Audio601718 outer;

    Audio601718$19(Audio601718 pThis) {
        outer = pThis;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
