package com.rennono.PigeonSounds;

final class FileTagsListener implements TrackInfoListener {
    final Audio73914 outer;
    final AudioItem item;

    FileTagsListener(Audio73914 audio73914, AudioItem audioItem) {
        this.outer = audio73914;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio73914.dismissLoadingState(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year blank.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This field is always cleared here, whatever info holds.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Fields must be set and bound before showDialog reads them.
        Audio73914.bindTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        Audio73914.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
