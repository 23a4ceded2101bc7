package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for an obfuscated support-library class (android.support.v4.view.g) that no package
 * serves: shows or hides a menu item's action view through the real MenuItemCompat.
 */
public final class g {

    /** Hides the action view (the refresh progress). */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the action view (the refresh progress). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
