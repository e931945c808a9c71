package com.elravia.super_music_2pac;

final class Audio572675$18 implements Runnable {
    final Audio572675 outer;
    final AudioItem item;

    Audio572675$18(Audio572675 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio572675.access$5300(outer);
        Audio572675.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio572675.access$5100(outer);
        // Set before showDialog(2) is called.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
