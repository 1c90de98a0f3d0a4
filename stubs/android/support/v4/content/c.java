// Stand-in for outside code: the support library's ContextCompat as the app calls it under its
// obfuscated name android.support.v4.content.c. Only the called member, handing on to ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class c {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
