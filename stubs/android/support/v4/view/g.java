// Stand-in for outside code: the support library's MenuItemCompat as the app calls it under its
// obfuscated name android.support.v4.view.g. Only the called members.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
