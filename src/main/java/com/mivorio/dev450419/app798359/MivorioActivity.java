/*
 * A base Activity that drives each screen through hooks. onCreate asks for the layout, then turns
 * on Up only if the shared ParentChecker resolves the first name from getParentClassNamesArray to
 * an activity in the manifest. onPostCreate fires the swatch hook with no colour.
 * onOptionsItemSelected sends Up to the same parent and finishes this screen. The ParentChecker is
 * static and has no fields, so all screens share it.
 */
package com.mivorio.dev450419.app798359;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook and sets up the
 * action bar before it returns, so a screen can look its views up right after super.onCreate.
 * The Up button shows when the screen's parent is reachable and takes the user there.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether the parent that an activity's getParentClassNamesArray() names (its first
     * entry) can be navigated to: the class exists, is an activity of this app's manifest and is
     * not the asking activity itself.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * The style names the navigation style the caller uses; every style is checked alike.
         */
        public boolean isReachable(Activity activity, String style) {
            return getParentComponent(activity) != null;
        }

        // The parent's component, or null when there is none to go to
        ComponentName getParentComponent(Activity activity) {
            // Only MivorioActivity has getParentClassNamesArray, so any other activity has no
            // parent.
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            // A missing list or entry, or a first entry naming this screen itself, gives no
            // parent, so Up never leads back onto the same screen.
            if (names == null || names.length == 0 || names[0] == null
                    || names[0].equals(activity.getClass().getName())) {
                return null;
            }
            try {
                // Class.forName throws ClassNotFoundException for a name not on the classpath, and
                // a class that is not an Activity subclass is rejected before the package manager
                // is asked.
                if (!Activity.class.isAssignableFrom(Class.forName(names[0]))) {
                    return null;
                }
                ComponentName parent = new ComponentName(activity, names[0]);
                // The result is discarded. The call is made only for its NameNotFoundException,
                // which rejects a class the manifest does not declare.
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (ClassNotFoundException e) {
                return null;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    private static final ParentChecker parentLookup = new ParentChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before isToolbarEnabled is checked. A screen that returns false still
        // gets its layout but no Up setting.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // getActionBar is null under a theme without an action bar, and the Up setting is
                // then skipped.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now. -1, -1: there is no swatch, the theme colours apply.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names of the app's screens; the first one is the parent that Up leads to.
     */
    public String[] getParentClassNamesArray() {
        // Every screen returns the same array by default, so each screen's parent is its first
        // entry, and the screen listed first has no parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * Called once the screen's views exist. -1 means no swatch colour.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * The screen has inflated its menu with the inflater; the flag is passed on unread.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reachability is checked again here. When the parent cannot be reached, the home id falls
        // through to the framework default.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = parentLookup.getParentComponent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                // CLEAR_TOP closes the screens above an existing parent in the task instead of
                // stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework's retain call is passed to the overridable hook, so a screen's returned
        // object is what getLastNonConfigurationInstance gives after the change.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The object a screen keeps across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
