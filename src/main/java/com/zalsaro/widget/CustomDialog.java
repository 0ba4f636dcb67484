/*
 * A dialog with no title, built through its Builder. The setters collect a message, the cancelable
 * flag, and the texts and listeners of up to two buttons. create inflates a layout, fills it, and
 * returns the dialog without showing it; create(View) puts a caller's view where the message would
 * go. Every button closes the dialog before its listener runs, and a button without text is
 * hidden.
 */
package com.zalsaro.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalsaro.R;

/** The app's dialog: a message or a given view, with up to two buttons. */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // requestWindowFeature must run before any content is set, so it is called here, ahead of
        // the setContentView in create.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private String message;
        /**
         * The dialog stays cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The string is read at once through the Builder's context.
         */
        public Builder setMessageId(int messageId) {
            return setMessage(context.getString(messageId));
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(textId), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(textId), listener);
        }

        /**
         * Same as create(null), so the message is shown.
         */
        public CustomDialog create() {
            return create(null);
        }

        /** A dialog showing content (or, when content is null, the message) above the buttons. */
        public CustomDialog create(View content) {
            final CustomDialog dialog = new CustomDialog(context);
            // The layout is inflated with no parent, so its root's own layout params aren't
            // applied; setContentView below gives it its size instead.
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            TextView messageText = layout.findViewById(R.id.tv_dialog_message);
            if (content != null) {
                // The message view is hidden, not removed, and the caller's view goes into the
                // frame kept for it.
                messageText.setVisibility(View.GONE);
                ((FrameLayout) layout.findViewById(R.id.fl_dialog_content)).addView(content);
            } else {
                // A null message leaves the text view empty but still on screen.
                messageText.setText(message);
            }
            bindButton(dialog, (TextView) layout.findViewById(R.id.tv_dialog_positive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, (TextView) layout.findViewById(R.id.tv_dialog_negative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // The dialog is 80% of the screen width and as tall as its content needs: 864 pixels
            // wide on a 1080 pixel screen. Multiplying before dividing keeps the result exact.
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCancelable(cancelable);
            return dialog;
        }

        private void bindButton(final CustomDialog dialog, TextView button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // A null text hides the button; a button that has text but no listener still closes
            // the dialog.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap closes the dialog first, then calls the listener with which, so
                    // the listener can tell which button was tapped.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
