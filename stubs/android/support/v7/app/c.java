package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated appcompat AlertDialog (android.support.v7.app.c) that no package
 * serves. Its builder {@link a} hands on to the framework's AlertDialog.Builder.
 */
public class c {

    /** The dialog builder: message, title, view, positive and negative button, cancel listener. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public Dialog c() {
            return builder.create();
        }
    }
}
