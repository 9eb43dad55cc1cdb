/*
 * Sizes an ImageView so its content area follows the drawable's intrinsic aspect ratio, scaling
 * the sides chosen by the adjust flags. The space from the measure specs, less padding, may first
 * be capped by a fraction of a named ancestor's size. The adjusted sides are then passed to
 * ImageView's own measuring as EXACTLY specs. Without a drawable, flags or usable intrinsic sizes,
 * the incoming specs pass through unchanged.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/*
 * This view supports adjusting dimensions based on the drawable's actual aspect ratio
 */

public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the adjust attribute; a value of 3 sets both this and adjustHeight.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1, the default, means no ancestor cap is applied.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's width used as a cap; when both ratios are 1.0, the ancestor
     * lookup is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray is recycled only after every attribute has been read, since values cannot
        // be read once it is recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // For example, adjust=3 gives 3&1=1 and 3&2=2, so both flags become true.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The size is taken whatever the spec mode is, so w and h are content sizes that exclude
        // padding.
        double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Check whether to adjust to a parent container
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the ancestors and stops at the first one whose id matches parentId, or at
            // the root, whose parent is not a View.
            View parent = getParent() instanceof View ? (View)getParent() : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double pw;
                        double ph;
                        // Only a positive layout width is a fixed size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. For example, 400 × 0.5 − 20 padding gives pw = 180.
                        if (params.width > 0)
                            pw = params.width * widthRatio - paddingWidth;
                        else
                            pw = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                        if (params.height > 0)
                            ph = params.height * heightRatio - paddingHeight;
                        else
                            ph = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        // The cap can only shrink the available size, and is ignored when it is
                        // zero or negative.
                        if (pw > 0.0 && w > pw)
                            w = pw;
                        if (ph > 0.0 && h > ph)
                            h = ph;
                    }
                    // The search stops at the first matching ancestor, even when it has no layout
                    // params.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        if (d != null)
            if (adjustWidth && adjustHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so the incoming specs are used
                // unchanged.
                if (dw > 0.0 && dh > 0.0) {
                    // The smaller scale keeps the drawable inside both limits. For example, with
                    // 300×300 available and a 200×100 drawable, r = min(1.5, 3) = 1.5, giving
                    // 300×150 plus padding; adding 0.5 before the cast rounds to the nearest
                    // pixel.
                    double r = Math.min(Math.abs(w / dw), Math.abs(h / dh));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw * r + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(dh * r + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0.0) {
                    double dh = d.getIntrinsicHeight();
                    // The width spec is kept, and the height is derived from the possibly capped
                    // width. For example, w=300 and a 200×100 drawable give 150 plus vertical
                    // padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(w * dh / dw + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0.0) {
                    double dw = d.getIntrinsicWidth();
                    // The height spec is kept, and the width is derived from the height using the
                    // drawable's ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(h * dw / dh + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
