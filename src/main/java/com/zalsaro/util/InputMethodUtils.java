/*
 * Two static helpers for the soft keyboard. hideSoftInput closes the keyboard for an activity's
 * window, using the window token of the focused view or of the decor view. setSoftKeyBoardListener
 * adds a global-layout listener to the decor view. On each layout it compares the window's visible
 * height with the last remembered height and reports a change of more than 200 pixels as the
 * keyboard showing or hiding.
 */
package com.zalsaro.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/** The soft keyboard: hiding it, and hearing when it shows or hides. */
public class InputMethodUtils {

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int keyBoardHeight);

        void keyBoardHide(int keyBoardHeight);
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view gives the same window token, so the keyboard can
        // still be hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Tells the listener when the window's visible height shrinks (keyboard shown) or grows back (hidden). */
    public static void setSoftKeyBoardListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The last height that was reported, or the first height seen; 0 means no layout has
            // run yet.
            private int visibleHeight;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = frame.height();
                // The first layout only records the starting height and reports nothing. Example:
                // 1800 then 1100 reports keyBoardShow(700) and remembers 1100; going back to 1800
                // reports keyBoardHide(700).
                if (visibleHeight == 0) {
                    visibleHeight = height;
                } else if (visibleHeight - height > 200) {
                    listener.keyBoardShow(visibleHeight - height);
                    visibleHeight = height;
                } else if (height - visibleHeight > 200) {
                    listener.keyBoardHide(height - visibleHeight);
                    visibleHeight = height;
                }
            }
        });
    }
}
