/*
 * Abstract base for the app's screens. onCreate calls the subclass's setContentView first; then,
 * if the subclass enables the toolbar, it installs R.id.toolbar as the support action bar and lets
 * isParentReachable decide the Up arrow. Pressing that arrow (android.R.id.home) finishes the
 * screen instead of navigating to a parent. The remaining non-abstract hooks are empty or
 * pass-through defaults that subclasses may override.
 */
package com.mivorio.dev442089.app508799;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the content, sets the toolbar up as the action bar and
 * shows the Up arrow when the screen is listed by the launcher.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, the launcher, lists it.
     */
    public static class NavigationHelper {
        /**
         * Null until the first isReachable call, then holds the cached answer, so later calls
         * return it whatever activity they pass.
         */
        private Boolean reachable;

        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null)
                reachable = Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because findViewById for the toolbar only finds views of a layout that
        // is already set.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar (toolbar disabled), the title goes to the window instead.
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
