// Stand-in for outside code: the AppCompat AlertDialog (c) and its Builder (c.a) as the app calls
// them under their obfuscated names. Only the called members, handing on to the framework's
// android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Cancelable dialog. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** Positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Message. */
        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** Negative button, labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }
    }
}
