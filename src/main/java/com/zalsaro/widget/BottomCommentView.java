/*
 * A horizontal bar inflated from a layout holding a hint text, a count text and a switch image.
 * Callers add SwitchImage entries, each an image with a click callback, and setItemIndex chooses
 * which entry the switch image shows. A click on the switch image runs the callback of the entry
 * at the current index. A click on the hint runs the listener given to setOnEditClickListener.
 */
package com.zalsaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsaro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment bar under a page: a hint that opens the comment form, a count, and a switch image (one of those
 * added, chosen by setItemIndex) with its own click.
 */
public class BottomCommentView extends LinearLayout {

    public interface OnBottomClickListener {
        void onClick();
    }

    /**
     * One choice for the switch image: imageRes is its drawable, and listener is what a click
     * runs; the listener may be null.
     */
    public static class SwitchImage {
        public int imageRes;
        public OnBottomClickListener listener;
    }

    private final TextView hintView;
    private final TextView countView;
    private final ImageView switchView;
    private final List<SwitchImage> switchImages = new ArrayList<>();
    /**
     * Index into switchImages of the entry shown. It may point past the end of the list, and then
     * the switch image is hidden.
     */
    private int itemIndex;

    public BottomCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_bottom_comment, this);
        hintView = (TextView) findViewById(R.id.tv_comment_hint);
        countView = (TextView) findViewById(R.id.tv_comment_count);
        switchView = (ImageView) findViewById(R.id.iv_comment_switch);
        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check covers an index that was set before enough entries were added.
                if (itemIndex < switchImages.size() && switchImages.get(itemIndex).listener != null) {
                    switchImages.get(itemIndex).listener.onClick();
                }
            }
        });
    }

    public void setCommentHint(String hint) {
        hintView.setText(hint);
    }

    public void setCommentCount(String count) {
        countView.setText(count);
    }

    public void addSwitchImage(SwitchImage switchImage) {
        switchImages.add(switchImage);
        // Applies the current index again, so an index chosen before its entry existed takes
        // effect once it does. Example: setItemIndex(1) with one entry hides the image; adding a
        // second entry shows that entry's image.
        setItemIndex(itemIndex);
    }

    /** Shows the switch image at index. */
    public void setItemIndex(int index) {
        itemIndex = index;
        boolean shown = index < switchImages.size();
        switchView.setVisibility(shown ? VISIBLE : GONE);
        if (shown) {
            switchView.setImageResource(switchImages.get(index).imageRes);
        }
    }

    public void setOnEditClickListener(final OnBottomClickListener listener) {
        hintView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }
}
