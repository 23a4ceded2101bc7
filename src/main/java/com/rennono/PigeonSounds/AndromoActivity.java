package com.rennono.PigeonSounds;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

/**
 * Base of the app's screens: lays out the content, sets the layout's toolbar up as the action
 * bar, and hands its colours to the screen once the views exist.
 */
public abstract class AndromoActivity extends FragmentActivity {

    private Toolbar toolbar;

    /**
     * Sets the screen's layout, which holds a Toolbar with id toolbar when isToolbarEnabled().
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names (relative to the package) of the screens that lead here.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Gets the toolbar's background (-1 when it is no plain colour) and title colours.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The swatch goes out after the subclass's onCreate, so its views exist and its theme colours
     * are set before the toolbar's replace them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(backgroundColor, titleColorOf(toolbar));
        }
    }

    /**
     * The colour of the toolbar's title view; -1 (none known) without a title.
     */
    private static int titleColorOf(Toolbar bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), bar.getTitle())) {
                return ((TextView) child).getCurrentTextColor();
            }
        }
        return -1;
    }

    /**
     * The screen's title, which the toolbar (as the action bar) shows.
     */
    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu: the menu shows unless it is empty and hideEmpty.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideEmpty) {
        return super.onCreateOptionsMenu(menu) && (!hideEmpty || menu.hasVisibleItems());
    }

    /**
     * Loads ads once the screen is up; the app shows none, so there is nothing to do here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up goes back to the screen below, the parent that made it reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent that Up can go to.
     */
    public static class ParentLookup {

        /**
         * True when the screen's parent list names a screen other than itself. navigationStyle
         * names the app's navigation ("material"); every style reaches parents the same way.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String self = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
