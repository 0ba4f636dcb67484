/*
 * An item decoration that paints a copy of the pinned row heading the section at the top of the
 * list, after the list itself is drawn. onDrawOver walks back from the first visible row to the
 * nearest position the adapter marks as pinned. It binds that row into its own view holder,
 * measures and lays it out at the list's inner width, and draws it at the top. The copy moves up
 * when the next pinned row reaches it. The rect, position and view holder of the last draw are
 * kept for callers to read.
 */
package com.zalsaro.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseViewHolder;
import com.zalsaro.common.BaseRvNoTypeAdapter;

/**
 * Draws, on top of a list shown by a BaseRvNoTypeAdapter with pinning enabled, the pinned row (a chapter title) of
 * the section that the top row belongs to; the next pinned row pushes it up. The drawn copy is a view holder of its
 * own: getPinnedRect() is where it is drawn (null while none is), getPinnedPosition() the row it shows.
 */
public class PinedItemDecoration extends RecyclerView.ItemDecoration {
    private BaseViewHolder pinnedViewHolder;
    /**
     * -1 until a pinned row has been drawn. Unlike pinnedRect, it keeps its last value when a
     * later draw shows nothing.
     */
    private int pinnedPosition = -1;
    private Rect pinnedRect;

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Cleared at the start of each draw, so getPinnedRect is null whenever this draw shows no
        // pinned row.
        pinnedRect = null;
        if (!(parent.getAdapter() instanceof BaseRvNoTypeAdapter) || parent.getChildCount() == 0) {
            return;
        }
        BaseRvNoTypeAdapter adapter = (BaseRvNoTypeAdapter) parent.getAdapter();
        // Child 0 is the first laid-out child, which is the top row of a vertical list.
        int position = parent.getChildAdapterPosition(parent.getChildAt(0));
        // Example: if rows 0 and 5 are pinned and row 7 is at the top, the walk stops at 5. If no
        // row at or above the top one is pinned, nothing is drawn.
        while (position >= 0 && !adapter.isPinnedPosition(position)) {
            position--;
        }
        if (position < 0) {
            return;
        }
        int viewType = adapter.getItemViewType(position);
        // The holder is kept across draws and made again only when the pinned row's view type
        // changes; the bind below refreshes its content on every draw.
        if (pinnedViewHolder == null || pinnedViewHolder.getItemViewType() != viewType) {
            pinnedViewHolder = (BaseViewHolder) adapter.createViewHolder(parent, viewType);
        }
        adapter.bindViewHolder(pinnedViewHolder, position);
        pinnedPosition = position;
        View view = pinnedViewHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // A holder view without layout params is measured as wrap content.
        int height = view.getLayoutParams() == null ? ViewGroup.LayoutParams.WRAP_CONTENT : view.getLayoutParams().height;
        // The row's height rule decides its size: a fixed height is used exactly, while wrap or
        // match parent lets the row take the height it needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, height));
        view.layout(0, 0, width, view.getMeasuredHeight());

        // the next pinned row, once it reaches the bottom of the drawn copy, pushes it up
        int top = parent.getPaddingTop();
        // Starts at 1, so the top row never pushes the copy up.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (adapter.isPinnedPosition(parent.getChildAdapterPosition(child))) {
                // Example: with a copy 40 pixels high and no top padding, a next pinned row whose
                // top is at 25 puts the copy at -15, sliding it up. While that row's top is at 40
                // or lower, the copy stays at 0.
                top = Math.min(top, child.getTop() - view.getHeight());
                break;
            }
        }
        // The rect is in the list's coordinates, where the copy is really drawn, so it includes
        // the push-up.
        pinnedRect = new Rect(parent.getPaddingLeft(), top, parent.getPaddingLeft() + width, top + view.getHeight());
        c.save();
        // The view was laid out at 0,0, so the canvas is moved to the rect's corner before
        // drawing.
        c.translate(pinnedRect.left, pinnedRect.top);
        view.draw(c);
        c.restore();
    }

    public Rect getPinnedRect() {
        return pinnedRect;
    }

    public int getPinnedPosition() {
        return pinnedPosition;
    }

    public BaseViewHolder getPinnedViewHolder() {
        return pinnedViewHolder;
    }
}
