/*
 * Reserves a strip of thickness pixels after each RecyclerView item in getItemOffsets and paints
 * it in onDraw, beneath the items. The theme's listDivider drawable fills the strip. The
 * three-argument constructor adds a solid whitef4 paint, which is drawn over the drawable when
 * both exist. Insets shorten the strip only in vertical lists.
 */
package com.drarozo.authenticator.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drarozo.authenticator.R;

/**
 * <code>ItemDecoration</code> implementation that draws a divider between the items of a
 * {@link RecyclerView}: below each item for VERTICAL, to the right of each item otherwise.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Index 0 of the resulting TypedArray is the theme's listDivider drawable, which may be null.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    private Paint dividerPaint;

    private int orientation;

    /**
     * Height of a vertical divider or width of a horizontal one, in pixels. The drawable is
     * stretched to this size instead of using its intrinsic size.
     */
    private int thickness = 1;

    private int startInset = 0;
    private int endInset = 0;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} for the given orientation.
     *
     * @param context the current context.
     * @param orientation the divider orientation: VERTICAL for vertical lists, any other value for horizontal ones.
     */
    public DividerItemDecoration(Context context, int orientation) {

        this.orientation = orientation;

        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray must be recycled once the drawable is taken from it.
        a.recycle();

    }

    public DividerItemDecoration(Context context, int orientation,int width) {
        this(context,orientation);

        // width replaces the default 1-pixel thickness, and getItemOffsets also uses it for the
        // reserved space.
        thickness = width;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(context.getResources().getColor(R.color.whitef4));
        dividerPaint.setStyle(Paint.Style.FILL);


    }

    private void drawVertical(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        // One less than the attached children, so the last attached child gets no divider even
        // though space was reserved under it. With 5 children, dividers go under the first 4; with
        // a single child, none is drawn.
        int childCount = parent.getChildCount() - 1;
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The strip starts below the child's bottom margin, inside the space
                // getItemOffsets added.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + thickness;

                if (divider != null) {
                    divider.setBounds(left + startInset, top, right - endInset, bottom);
                    divider.draw(canvas);
                }

                // When both a theme drawable and a paint exist, they fill the same rectangle and
                // the paint ends up on top.
                if (dividerPaint != null) {
                    canvas.drawRect(left + startInset, top, right - endInset, bottom, dividerPaint);
                }
            }
        }

    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        // As in drawVertical, the last attached child gets no divider.
        int childCount = parent.getChildCount() - 1;

        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int left = child.getRight() + params.rightMargin;
                int right = left + thickness;

                if (divider != null) {
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }

                if (dividerPaint != null) {
                    canvas.drawRect(left, top, right, bottom, dividerPaint);
                }
            }
        }

    }

    public void setStartInset(int startInset) {
        this.startInset = startInset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // VERTICAL reserves space below each item, and any other value reserves space to the
        // right. This must match the branch in onDraw().
        if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, thickness);
        } else {
            outRect.set(0, 0, thickness, 0);
        }

    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
            drawVertical(canvas, parent, state);
        } else {
            drawHorizontal(canvas, parent, state);
        }
    }

}
