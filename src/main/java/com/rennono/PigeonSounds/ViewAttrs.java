package com.rennono.PigeonSounds;

/**
 * Attribute sets of the app's custom views, for obtainStyledAttributes: ids in ascending order.
 */
public final class ViewAttrs {

    public static final class Styleable {

        // 0 match flags, 1 height ratio, 2 ancestor id, 3 width ratio (attrs.xml declares them
        // in this order, so aapt gives them ascending ids)
        public static final int[] AspectRatioImageView = {
            R.attr.aspectMatch, R.attr.aspectRatioHeight, R.attr.aspectRatioParent, R.attr.aspectRatioWidth
        };
    }
}
