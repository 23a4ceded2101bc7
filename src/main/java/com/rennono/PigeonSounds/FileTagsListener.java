/*
 * Receives the tags read for one audio item, fills the Audio73914 activity's track-info fields
 * from them and from the item, and shows the track-info dialog in place of the wait dialog.
 */
package com.rennono.PigeonSounds;

final class FileTagsListener implements TrackInfoListener {
    final Audio73914 activity;
    final AudioItem item;

    FileTagsListener(Audio73914 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audio73914.DIALOG_TRACK_INFO_WAIT);
        Audio73914.dismissLoadingState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null info gives empty strings, so no values from a previous track remain.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are bound and the dialog prepared before showDialog, so the dialog opens with
        // the new values.
        Audio73914.bindTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio73914.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio73914.DIALOG_TRACK_INFO);
    }
}
