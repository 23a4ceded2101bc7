package com.rennono.PigeonSounds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes: the activity's own, or a theme overlay such as the
 * toolbar's.
 */
public final class ThemeAttributes {

    /**
     * The colour the context's theme gives attr; 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr);
    }

    /**
     * The resource id (a style, for example) the context's theme gives attr; 0 when none.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The context's theme with the style themeRes laid over it.
     */
    public static Resources.Theme themeFor(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary colour (the app's colorPrimary attr).
     */
    public static int primaryColorOf(Resources.Theme theme) {
        return colorOf(theme, R.attr.colorPrimary);
    }

    /**
     * The colour dimmed by the theme's disabled alpha, for controls shown as switched off.
     */
    public static int adjustColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(android.R.attr.disabledAlpha, value, true);
        return Color.argb(Math.round(Color.alpha(color) * value.getFloat()), Color.red(color), Color.green(color),
                Color.blue(color));
    }

    private static int colorOf(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
