/*
 * Static lookups against R.array.activity_000_classes: from an activity to its index, and from an
 * index back to a title through the package manager.
 */
package com.mivorio.dev450419.app798359;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A screen's place in the app's navigation, R.array.activity_000_classes.
 */
public class NavigationIndexer {

    /**
     * The activity's index in R.array.activity_000_classes, -1 when it is not listed.
     */
    public static int getIndex(Activity activity) {
        String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            // Names are compared as exact class names, so a subclass of a listed screen is not
            // found, and if a name is listed twice the first match wins.
            if (activity.getClass().getName().equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title of the screen at the index: its manifest label, which is the application label
     * when the screen has none. An index outside the list gives the application label.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // The -1 that getIndex returns for an unlisted screen skips this branch and gives the
        // application label.
        if (index >= 0 && index < names.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, names[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
