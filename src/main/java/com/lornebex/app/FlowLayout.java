/*
 * Lays children out left to right and wraps to a new row when the next child would pass the padded
 * width, with a fixed gap between items and between rows. onMeasure and onLayout run the same
 * wrapping walk, so the rows placed in layout match the height that was measured.
 */
package com.lornebex.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    private final int spacing;

    public FlowLayout(Context context) {
        super(context);
        // Eight times the density, truncated to whole pixels; at density 2.625 it is 21.
        spacing = (int) (context.getResources().getDisplayMetrics().density * 8);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The x > 0 test lets a child wider than the row sit alone on a row rather than leave
            // an empty one above it. With 100 available, a spacing of 8 and widths of 40, x goes
            // 0, 48, 96, and the third child wraps because 96 + 40 > 100.
            if (x > 0 && x + childWidth > available) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            x += childWidth + spacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // Height is the sum of the row heights, plus one spacing between each pair of rows, plus
        // the vertical padding; width takes the spec size whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), y + lineHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int available = right - left - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same wrap test as onMeasure, shifted by the left padding.
            if (x > getPaddingLeft() && x - getPaddingLeft() + childWidth > available) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + spacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
