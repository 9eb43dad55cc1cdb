/*
 * Keeps a RecyclerView grid's column count in step with the view's measured width. Attaching
 * stores a weak reference to the view and recomputes the span. If the view has no width yet, a
 * one-shot global-layout listener waits for layout and recomputes then. The spanCount field
 * mirrors the last count passed to setSpanCount, and each recomputation starts from it.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Dynamically adapts columns to screen size.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak so that this manager does not keep a detached RecyclerView alive. Detaching clears it,
     * which makes calculateSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Recorded so that later recomputations start from the current column count.
        spanCount = count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns a suggested count without applying it; callers pass the result to setSpanCount.
     */
    protected final int calculateSpanCount(int spanCount) {

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        int spanDelta = 9;  // number of column counts to try

        int width = recyclerView.getWidth();
        if (width == 0) {
            // wait until width is established then recalc spanCount.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));
            // Returning the input keeps the current count until the listener runs.
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.isPortrait(context)) {

            // Try increasing column counts and pick the one whose cell width
            // is closest to the cell width for the given count on the full width,
            // stopping once the difference starts growing.

            int bestSpanCount = spanCount;
            int bestRows = Integer.MAX_VALUE;
            int prevRows = Integer.MAX_VALUE;

            int dim = ThemeUtils.getScreenWidth(context);
            // With a 1080-pixel screen and spanCount 2, cellWidth is 540. A 1080-wide view then
            // scores 0 at 2 columns and 180 at 3, so the loop breaks and keeps 2.
            int cellWidth = dim / spanCount;

            for (int i = 0; i < spanDelta; ++i) {

                int tries = spanCount + i;
                // Despite its name, rows holds the gap in pixels between a column's width at this
                // count and cellWidth.
                int rows = Math.abs((width / tries) - cellWidth);

                if (rows < bestRows) {
                    bestSpanCount = tries;
                    bestRows = rows;
                } else if (rows > prevRows) {
                    break;
                }

                prevRows = rows;
            }

            spanCount = bestSpanCount;
        } else { // landscape
            // Landscape keeps the incoming count.
            recyclerView.getWidth();
        }

        return spanCount;
    }

    protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanRefreshListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // The listener is removed before recomputing, so it fires once per registration. If
            // the width is still zero, calculateSpanCount registers a fresh listener.
            View view = this.recyclerView;

            // Before API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // refresh layout manager to calculate columns from new dimensions
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));

        }

    }

}
