/*
 * Forwards stream status to Audio73914.showTrackInfo for one item and records the URL on certain
 * error codes.
 */
package com.rennono.PigeonSounds;

final class StreamStatusListener implements StreamUrlTask.Listener {
    final Audio73914 activity;
    final AudioItem item;

    StreamStatusListener(Audio73914 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(ShoutcastStatus status) {
        Audio73914.showTrackInfo(this.activity, this.item, status);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 set lastBadUrl. Other codes are ignored.
        if(code == -3 || code == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
