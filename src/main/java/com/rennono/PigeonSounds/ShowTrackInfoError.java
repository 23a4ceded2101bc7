/*
 * Ends a failed track-info lookup for the activity: it removes the wait dialog, then shows a long
 * toast saying the info could not be read.
 */
package com.rennono.PigeonSounds;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio73914 activity;

    ShowTrackInfoError(Audio73914 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio73914.DIALOG_TRACK_INFO_WAIT);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
