package com.soldedex.andapps21;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base class of the app's screens. It sets the screen's content view and title, shows the
 * toolbar with an up button when the screen has a parent, and navigates up to that parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent activity it can navigate up to.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True if the activity has a parent in the app's activity structure and the given
         * navigation style shows an up button ("material": the toolbar's up arrow).
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && (activity.getParentActivityIntent() != null);
        }
    }

    /** The title shown for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The activity type shown for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** True to handle window coloring to match the primary dark color. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Parent activity class names used for constructing hierarchical navigation. */
    public abstract String[] getParentClassNamesArray();

    /** True to behave as a detail activity in hierarchical navigation. */
    protected abstract boolean isDetailActivity();

    /** True if considered to have a parent activity in the activity structure of the application. */
    protected abstract boolean isParentReachable();

    /** True if the toolbar is shown. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called when the toolbar colors are known.
     *
     * @param swatch Background color for the controls and header, or -1 if none
     * @param swatchTextColor Color for the control buttons and texts, or -1 for the toolbar
     *            theme's text color
     */
    protected abstract void onToolbarSwatchReady(int swatch, int swatchTextColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }

            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // The delayed ad load is triggered once the screen has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // No toolbar image gives a swatch, so the screens use their theme colors.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the title shown in the toolbar.
     */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes creating the options menu after the screen has added its own items.
     *
     * @param showMenu true if the menu is to be shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Event handler called after the delayed ad is loaded. Screens load their content ad here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Intent parent = getParentActivityIntent();

            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The parent named by getParentClassNamesArray: a detail screen's parent is the listed class
     * whose name starts its own; a listed screen's parent is the launcher that lists them.
     */
    @Override
    public Intent getParentActivityIntent() {
        String[] classNames = getParentClassNamesArray();
        String name = getClass().getName();

        if (classNames == null) {
            return null;
        }

        if (isDetailActivity()) {
            for (String className : classNames) {
                if (name.startsWith(className) && !name.equals(className)) {
                    return new Intent().setComponent(new ComponentName(this, className));
                }
            }

            return null;
        }

        if (Arrays.asList(classNames).contains(name)) {
            return getPackageManager().getLaunchIntentForPackage(getPackageName());
        }

        return null;
    }
}
