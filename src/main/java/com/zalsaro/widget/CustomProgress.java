/*
 * A dialog with no title that holds only a spinning ProgressBar. Its Builder sets whether the back
 * key can cancel it, and a touch outside doesn't close it.
 */
package com.zalsaro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** A progress dialog: a spinner over the page while work runs. */
public class CustomProgress extends Dialog {

    public CustomProgress(Context context) {
        super(context);
        // Has to come before the setContentView on the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomProgress create() {
            CustomProgress dialog = new CustomProgress(context);
            // Only the cancel-by-back setting comes from the Builder; touches outside stay off
            // whatever is chosen.
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
