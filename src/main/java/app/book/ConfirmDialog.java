/*
 * Two thin subclasses of CustomDialog.Builder; only Builder adds anything, a build() that simply
 * returns create().
 */
package app.book;

import android.content.Context;

/**
 * Confirmation dialogs: both builders make the project's CustomDialog.
 */
public class ConfirmDialog {

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public CustomDialog build() {
            return create();
        }
    }

    public static class ConfirmDialogBuilder extends CustomDialog.Builder {

        public ConfirmDialogBuilder(Context context) {
            super(context);
        }
    }
}
