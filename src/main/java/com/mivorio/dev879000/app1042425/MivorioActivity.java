package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen through setContentView(), sets up its toolbar as
 * the action bar, and tells the screen the toolbar's colours and when to load its ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether one of the screen's parent screens is an activity of this app. */
    public static class ParentActivityChecker {

        /** The style names the look of the parent screens; this app has one look only. */
        public boolean isReachable(Activity activity, String style) {
            // Only screens built on this class can name parent screens; any other activity has no
            // reachable parent.
            if (!(activity instanceof MivorioActivity))
                return false;
            String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            if (classNames == null)
                return false;
            // The first name that the package manager knows as a declared activity wins, and the
            // rest are not looked up.
            for (String className : classNames) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared as an activity, so reaching this line proves the parent exists.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The up arrow shows only when the screen wants a toolbar and its layout has R.id.toolbar.
        // Otherwise no support action bar is set.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // A view's posted task runs after the window's first layout.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's own onCreate, so its views (the music controls) exist.
        int accent = -1;
        // A resource id of 0 means the theme has no toolbar_theme, so accent stays -1.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), accent);
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screen's menu is already inflated; the app adds no menu items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addAppItems) {
        // The inflater and addAppItems are not used; the result is the platform's own.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once, after the screen's first layout. */
    public void onDelayedAdLoad() {
    }

    /** Lays out the screen (calls setContentView with its layout). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's background colour and the colour of its text; -1 where the theme gives none. */
    protected abstract void onToolbarSwatchReady(int swatch, int accent);
}
