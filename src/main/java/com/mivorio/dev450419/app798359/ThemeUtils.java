/*
 * Reads colours and resource ids from a context's theme. Each lookup asks for one attribute and
 * falls back to 0 or to a caller's colour when the theme leaves it unset.
 */
package com.mivorio.dev450419.app798359;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute lookups for the toolbar colours.
 */
public class ThemeUtils {

    /**
     * The resource id the theme gives the attribute, 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource, so resourceId names
        // that resource; a false result means the theme does not define the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Returns a wrapper that applies themeRes over the base context; nothing is cached, so
        // each call creates a new one.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the active colour when the theme has none.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, activeColor);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            a.recycle();
        }
    }

    /**
     * The colour the theme gives the attribute (a colour or a colour state list), 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
