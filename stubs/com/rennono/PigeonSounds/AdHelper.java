package com.rennono.PigeonSounds;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ads are loaded, the ad layout stays empty.
 */
public final class AdHelper {

    public static void load(Context context, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
