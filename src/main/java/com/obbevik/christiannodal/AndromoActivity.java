/*
 * Base activity that every screen extends. onCreate lets the subclass inflate its layout through
 * the abstract setContentView hook, then sets up the AppCompat action bar from isToolbarEnabled,
 * isParentReachable and the parent class list. The up item in onOptionsItemSelected reads that
 * same parent list, so one array decides both whether the arrow shows and where it leads. The
 * other abstract hooks supply analytics names, window and detail flags and a toolbar colour
 * callback, all answered by subclasses.
 */
package com.obbevik.christiannodal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It runs in the app's AppCompat theme (the manifest's), sets the
 * screen's layout through the setContentView() hook, shows or hides the action bar that serves as
 * the toolbar, and offers up navigation to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a named app theme is in use.
     */
    public static class ThemeChecker {

        /**
         * The app's themes are AppCompat themes, which are drawn as "material" on Android 5.0
         * and later; no other theme name is active.
         */
        public boolean isThemeActive(Context context, String themeName) {
            return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /**
     * Sets the screen's layout. onCreate calls it before it returns, so a subclass can look its
     * views up right after super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * The screen's title as analytics reports it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The kind of screen as analytics reports it, for example "Audio".
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * True if the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a screen that shows one item of a parent screen's list.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True if up navigation to the parent screen is offered.
     */
    protected abstract boolean isParentReachable();

    /**
     * True if the screen shows its toolbar (the action bar).
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the screen's parent screens, the first being the one up navigation opens;
     * empty when the screen has no parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the colours picked for the toolbar: a light and a dark one, -1 for a colour
     * that was not found.
     */
    protected abstract void onToolbarSwatchReady(int lightColor, int darkColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate and before the action bar is read, so a subclass's
        // layout is always inflated before any action bar setup happens.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and then neither the up arrow nor hiding
        // is attempted.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Both conditions are needed. A subclass that offers up navigation but returns an
                // empty parent array gets no arrow, because the first array entry is what the up
                // item opens.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
            } else {
                // With the toolbar disabled the bar is hidden rather than configured, so the up
                // arrow setting is never touched.
                actionBar.hide();
            }
        }
    }

    /**
     * Shows the title in the toolbar.
     */
    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Completes a menu the screen has inflated. The base adds no items of its own, so the flag,
     * which asks for them, has no effect; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the first parent screen, or just closes the screen when it has none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent();
                // The parent is named by a class string resolved against this app's package, so
                // each entry must be a fully qualified activity class of the app.
                intent.setClassName(this, parents[0]);
                // With CLEAR_TOP, an instance of the parent already in the task comes to the front
                // and the screens above it are removed, instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // finish runs in both branches, so with no parent the up item simply closes this
            // screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded after the screen is up. The base shows no ad of its own.
     */
    public void onDelayedAdLoad() {
    }
}
