/*
 * Lays out child views as wrapping rows of tags, placing each one left to right and starting a new
 * row when the next would pass the right edge. onMeasure pads and measures every child at its
 * natural size and counts rows to get the height. onLayout repeats the same row walk to position
 * the children.
 */
package cool.pang.running_router.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cool.pang.running_router.util.DensityUtil;

public class TextViewGroup extends ViewGroup {

    /**
     * Spacing in pixels, converted from dp at construction.
     */
    private final int horizontalGap = DensityUtil.dip2px(getContext(), 7);
    private final int verticalGap = DensityUtil.dip2px(getContext(), 10);
    private final int sidePadding = DensityUtil.dip2px(getContext(), 10);
    private int tagPaddingH = DensityUtil.dip2px(getContext(), 8);
    private int tagPaddingV = DensityUtil.dip2px(getContext(), 15);


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // childR is the right edge of the current child. The first child is shifted right by
        // sidePadding, and a wrapped row restarts at sidePadding. Example with width 300, children
        // 100 wide and a 7 gap: childR goes 107, 214, then 321 > 300, so it wraps to 10 + 100 =
        // 110 on row 2.
        int count = this.getChildCount();
        int childR = 0;
        int row = 1;
        int width = right - left;
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            childR = childR + childWidth + horizontalGap;
            if (childR > width) {
                childR = sidePadding + childWidth;
                row++;
            }
            // The bottom is row × (gap + this child's height), which assumes all children are the
            // same height.
            int tempBottom = (verticalGap + childHeight) * row;
            if (i == 0) {
                child.layout(childR - childWidth - horizontalGap + sidePadding, tempBottom - childHeight, childR - horizontalGap + sidePadding, tempBottom);

            } else {
                child.layout(childR - childWidth, tempBottom - childHeight, childR, tempBottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        int count = this.getChildCount();
        int maxValidWidth = MeasureSpec.getSize(widthMeasureSpec) - sidePadding * 2;
        int childR = 0;
        int row = 1;
        int currentH = 0;


        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            // Each child gets the same inner padding, which its measured size then includes.
            child.setPadding(tagPaddingH, tagPaddingV, tagPaddingH, tagPaddingV);
            // A spec of 0 is UNSPECIFIED in both directions, so each child takes its content size.
            child.measure(0, 0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            childR = childR + childWidth + horizontalGap;
            if (childR > maxValidWidth) {
                childR = sidePadding + childWidth;
                row++;
            }
            currentH = (childHeight + verticalGap) * row;

            //记录高度
        }
        // The height is the last child's height plus the gap, times the number of rows; it is 0
        // with no children.
        setMeasuredDimension(maxValidWidth, currentH);
    }

    public TextViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
