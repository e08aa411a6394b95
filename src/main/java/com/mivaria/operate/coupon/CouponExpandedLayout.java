package com.mivaria.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mivaria.operate.support.component.MaxHeightScrollView;

/**
 * The frame around the coupon grid: it grows with its content up to {@link #setMaxHeight(int)}
 * pixels (no cap while 0), so a long list scrolls inside the dialog instead of stretching it.
 */
public class CouponExpandedLayout extends FrameLayout {
    public int maxHeight;

    public CouponExpandedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int px) {
        maxHeight = px;
        // The layout is requested so the new cap takes effect without waiting for another change.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec is capped; the width is measured as given.
        super.onMeasure(widthMeasureSpec, MaxHeightScrollView.capped(heightMeasureSpec, maxHeight));
    }
}
