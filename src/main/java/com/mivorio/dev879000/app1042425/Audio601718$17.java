package com.mivorio.dev879000.app1042425;

final class Audio601718$17 implements LoadCallback {
    final Audio601718 outer;
    final AudioItem item;

    Audio601718$17(Audio601718 pThis, AudioItem item) {
        outer = pThis;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData td) {
        // Dialog 3 is closed before dialog 2 is filled in and shown.
        outer.removeDialog(3);
        Audio601718.access$5300(outer);
        outer.infoTitle = item.title;
        if (td!=null) {
            outer.infoArtist = td.artist;
            outer.infoAlbum = td.album;
            outer.infoYear = td.year;
        } else {
            // Null track data leaves blank fields rather than old values from a previous track.
            outer.infoAlbum = outer.infoArtist = outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;

        Audio601718.access$5100(outer);

        // infoReady is set before showDialog(2), which runs after the fields are filled.
        outer.infoReady=true;
        Audio601718.access$5500(outer);
        outer.showDialog(2);
    }
}
