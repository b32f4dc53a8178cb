package com.mivorio.dev879000.app1042425;

final class Audio601718$18 implements Runnable {
    final Audio601718 outer;
    final AudioItem item;

    Audio601718$18(Audio601718 pThis, AudioItem item) {
        outer = pThis;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback used when no track data is available: shows the title and location only.
        outer.removeDialog(3);

        Audio601718.access$5300(outer);

        Audio601718.access$5500(outer);
        outer.infoTitle = item.title;
        // Every other field is blanked so no values from an earlier track remain.
        outer.infoAlbum = outer.infoArtist = outer.infoYear = outer.infoComment = "";
        outer.infoLocation = item.location;

        Audio601718.access$5100(outer);

        outer.infoReady=true;
        outer.showDialog(2);
    }
}
