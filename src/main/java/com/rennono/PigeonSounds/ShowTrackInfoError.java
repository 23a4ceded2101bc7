package com.rennono.PigeonSounds;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio73914 outer;

    ShowTrackInfoError(Audio73914 audio73914) {
        this.outer = audio73914;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
