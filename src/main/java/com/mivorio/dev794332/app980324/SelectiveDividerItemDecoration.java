/*
 * Reserves gaps and draws the theme's list divider between the items of a RecyclerView laid out in
 * one direction. getItemOffsets makes room before each item past adapter position 0, plus extra
 * spacing at two edge positions, and onDraw paints the divider into that room just before each
 * attached child after the first. Both ask shouldDrawDivider, so a DividerAware view holder
 * decides per item and the offsets and the drawing agree.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by a view holder to choose, per item, whether a divider is reserved and drawn
     * before it.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }

    /**
     * Thickness comes from this drawable's intrinsic height in vertical mode and its intrinsic
     * width in horizontal mode.
     */
    private Drawable divider;
    private int orientation;

    private int padding;

    /**
     * When true, the leading spacing goes on position 1 instead of position 0; the constructor
     * sets it to true.
     */
    private boolean includeFirst;
    private int spacing;

    /**
     * Answer for view holders that don't implement DividerAware; it keeps the Java default of
     * false unless assigned.
     */
    private boolean defaultVisible;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int dir) {
        // The divider is read before the direction is checked, and the TypedArray is recycled
        // right after, so it must not be touched later.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (dir != LinearLayoutManager.HORIZONTAL && dir != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = dir;
        includeFirst = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);

        int start = 0;
        int end = 0;
        // Leading spacing and trailing spacing are exclusive because of the else. With 5 items and
        // includeFirst true, position 1 gets start = spacing, position 4 gets end = spacing, and
        // positions 0, 2 and 3 get neither.
        if (itemPosition == (includeFirst ? 1 : 0)) {
            start += spacing;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            end += spacing;
        }

        // Position 0 never reserves a divider. For a later item, the leading offset is the divider
        // thickness plus padding plus any leading spacing. For example, with a 2px divider and
        // padding and spacing of 16, position 1 in vertical mode gets a top of 2 + 16 + 16 = 34.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dHeight = divider.getIntrinsicHeight();

            // Starting at index 1 skips the first attached child, whatever its adapter position,
            // so no divider is drawn above it.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends at the child's top edge outside its margin, in the space
                    // that getItemOffsets reserves above it. It follows translationY, so it moves
                    // with item animations, and adding 0.5f rounds to the nearest pixel.
                    final int top = child.getTop() - params.topMargin - dHeight + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Mirrors the vertical case on the other axis: dividers span the padded height and sit
            // just left of each child, following translationX.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin - dWidth + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }


    /**
     * leaves the decision to the view holder via {@link DividerAware#isDividerEnabled()}
     * <p/>
     * for any other view holder {@link #defaultVisible} is used
     *
     * @param view     to check for visibility
     * @param recycler to get the {@link RecyclerView.ViewHolder}
     * @return true if divider is configured to get shown for this view
     */
    private boolean shouldDrawDivider(View view, RecyclerView recycler) {
        RecyclerView.ViewHolder holder = recycler.getChildViewHolder(view);
        if (holder instanceof DividerAware) {
            return ((DividerAware) holder).isDividerEnabled();
        } else {
            return defaultVisible;
        }
    }
}
