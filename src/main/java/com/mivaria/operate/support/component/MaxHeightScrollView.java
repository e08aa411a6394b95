package com.mivaria.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose height never exceeds {@link #setMaxHeightIntValue(int)} (no cap while 0).
 */
public class MaxHeightScrollView extends ScrollView {
    public int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param px the highest height in pixels
     */
    public void setMaxHeightIntValue(int px) {
        maxHeight = px;
        // Asks for a new measure so the new cap applies right away.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec is capped; the width passes through unchanged.
        super.onMeasure(widthMeasureSpec, capped(heightMeasureSpec, maxHeight));
    }

    /**
     * The height spec limited to at most maxHeight pixels (unchanged while maxHeight is 0).
     */
    public static int capped(int heightMeasureSpec, int maxHeight) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // UNSPECIFIED, as inside another scroll view, would let the content set the height, so it
        // is capped too. Example: AT_MOST 900 with maxHeight 600 gives AT_MOST 600; EXACTLY 400
        // stays.
        if (maxHeight > 0 && (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightMeasureSpec) > maxHeight)) {
            return MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        return heightMeasureSpec;
    }
}
