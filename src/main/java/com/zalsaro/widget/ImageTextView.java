/*
 * A TextView whose icon, text and colour come from one of two stored states. Each setter stores
 * its part and calls show. show picks the focused state only when focused is set and a focused
 * icon was given, then applies that state's icon on the left, its text and, if it is not 0, its
 * colour.
 */
package com.zalsaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text with an icon on its left, in one of two states: normal or focused (for example liked), each with its
 * own icon, text and colour. Colours are given as resource ids.
 */
public class ImageTextView extends TextView {
    private int normalIcon;
    private int focusedIcon;
    private String normalText;
    private String focusedText;
    private int normalColor;
    private int focusedColor;
    /**
     * A flag of this view alone, separate from view focus; only setFocused, getFocused and show
     * use it.
     */
    private boolean focused;

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** The normal state; padding is the space in dp between icon and text. */
    public void setNormalState(int iconRes, String text, int colorRes, int padding) {
        normalIcon = iconRes;
        normalText = text;
        normalColor = colorRes;
        // padding is in dp and the fraction is dropped, not rounded: 5 dp at density 2.75 gives 13
        // pixels.
        setCompoundDrawablePadding((int) (padding * getResources().getDisplayMetrics().density));
        show();
    }

    public void setFocusedState(int iconRes, String text, int colorRes) {
        focusedIcon = iconRes;
        focusedText = text;
        focusedColor = colorRes;
        show();
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        show();
    }

    public boolean getFocused() {
        return focused;
    }

    /** Sets the text of both states. */
    public void setText(String text) {
        normalText = text;
        focusedText = text;
        show();
    }

    private void show() {
        // Without a focused icon the normal state shows even while focused, for example before
        // setFocusedState is called.
        boolean useFocused = focused && focusedIcon != 0;
        int icon = useFocused ? focusedIcon : normalIcon;
        int color = useFocused ? focusedColor : normalColor;
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // super.setText goes straight to TextView, not to the String method above, which would
        // reset both texts.
        super.setText(useFocused ? focusedText : normalText);
        // A colour of 0 means none was given, so the current text colour is kept.
        if (color != 0) {
            setTextColor(getResources().getColor(color));
        }
    }
}
