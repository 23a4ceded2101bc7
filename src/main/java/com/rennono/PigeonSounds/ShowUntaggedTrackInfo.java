package com.rennono.PigeonSounds;

final class ShowUntaggedTrackInfo implements Runnable {
    final Audio73914 outer;
    final AudioItem item;

    ShowUntaggedTrackInfo(Audio73914 audio73914, AudioItem audioItem) {
        this.outer = audio73914;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio73914.dismissLoadingState(this.outer);
        Audio73914.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio73914.bindTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
