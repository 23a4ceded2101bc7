package com.rennono.PigeonSounds;

import android.text.Html;

/**
 * A SHOUTcast server's status as its v1 status page (7.html) gives it. unknown() is the one
 * instance meaning "no status".
 */
final class ShoutcastStatus {
    private static final ShoutcastStatus UNKNOWN = new ShoutcastStatus(new int[6], "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    private ShoutcastStatus(int[] values, String title) {
        currentListeners = values[0];
        online = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.title = title;
    }

    static ShoutcastStatus unknown() {
        return UNKNOWN;
    }

    String getTitle() {
        return title;
    }

    /**
     * Parses the page, whose text is "current listeners,stream status,peak,max,unique,bitrate,song
     * title" (the title may hold commas); null when the page does not hold that.
     */
    static ShoutcastStatus parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastStatus(values, fields[6].trim());
    }
}
