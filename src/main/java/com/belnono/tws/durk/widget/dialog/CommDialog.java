/*
 * Builds plain dialogs without a title from a content view, a window gravity and a cancelable
 * flag. The constructor is private, so a dialog is made only through Builder. Its setters each
 * return the builder for chaining, and create applies all the collected settings to a new dialog
 * in one go.
 */
package com.belnono.tws.durk.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class CommDialog extends Dialog {

    private CommDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private View contentView;
        /**
         * The defaults are a centred window that the back key can close.
         */
        private int gravity = Gravity.CENTER;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setContentView(int layoutRes) {
            // The view is inflated with no parent, so the layout_width and layout_height of the
            // layout's root are ignored.
            this.contentView = LayoutInflater.from(context).inflate(layoutRes, null);
            return this;
        }

        public Builder setDialogGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CommDialog create() {
            CommDialog dialog = new CommDialog(context);
            // The no-title feature must be requested before content is set, because requesting a
            // window feature after content has been added throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            dialog.setCancelable(cancelable);
            dialog.getWindow().setGravity(gravity);
            return dialog;
        }
    }
}
