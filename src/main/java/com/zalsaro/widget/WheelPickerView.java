/*
 * Shows a list of strings on a NumberPicker wheel. setItems maps the list onto the values 0 to
 * size minus one and labels them, and the scroll listener turns a value back into its index and
 * string through that same list, so setItems has to run before setSelectedItem or any scroll.
 */
package com.zalsaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/** A wheel of strings. */
public class WheelPickerView extends NumberPicker {
    private List<String> items;

    public interface OnScrollListener {
        void onScrolled(int i, String item);
    }

    public WheelPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps focus out of the picker's inner text field, so the wheel is changed by scrolling
        // and not by typing.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setItems(List<String> items) {
        this.items = items;
        // Drops the old labels before the range changes, so the picker never labels the new range
        // from an older, shorter array; the list needs at least one entry, since the maximum is
        // its size minus one.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.size() - 1);
        setDisplayedValues(items.toArray(new String[0]));
        setWrapSelectorWheel(false);
    }

    /** Turns the wheel to item; an item that is not on the wheel leaves it where it is. */
    public void setSelectedItem(String item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            setValue(index);
        }
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // With a minimum of 0 the new value is also the list index, e.g. value 2 reports
                // items.get(2).
                listener.onScrolled(newVal, items.get(newVal));
            }
        });
    }
}
