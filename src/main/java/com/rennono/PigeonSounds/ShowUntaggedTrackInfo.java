/*
 * Shows the track-info dialog for a sound whose tags could not be read. It first removes the wait
 * dialog and the loading state. It then fills the activity's track-info fields from the item's own
 * title and description, sets the tag fields to empty strings, binds them, and marks the dialog as
 * shown before opening it.
 */
package com.rennono.PigeonSounds;

final class ShowUntaggedTrackInfo implements Runnable {
    final Audio73914 activity;
    final AudioItem item;

    ShowUntaggedTrackInfo(Audio73914 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio73914.DIALOG_TRACK_INFO_WAIT);
        Audio73914.dismissLoadingState(this.activity);
        Audio73914.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio73914.bindTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio73914.DIALOG_TRACK_INFO);
    }
}
