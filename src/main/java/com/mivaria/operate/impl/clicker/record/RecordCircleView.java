/*
 * Draws a numbered marker: a filled disc on top of a larger outline disc, with the count centred
 * in white text at a point in the view's own coordinates. Sizes come from the clicker's current
 * Scheme when the marker is built, so later Scheme changes don't resize an existing marker. The
 * marker starts in the pressed outline colour. applyTheme switches all three paints to the normal
 * theme colours and redraws.
 */
package com.mivaria.operate.impl.clicker.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

class RecordCircleView extends View {
    public final Paint circlePaint;
    /**
     * Radii in pixels, converted from the Scheme's dp values. The inner disc is drawn over the
     * outer one, which leaves a ring outerRadius - innerRadius wide in the outline colour.
     */
    public final int innerRadius;
    public final int outerRadius;
    public final Paint outlinePaint;
    public final Paint textPaint;
    public int count;
    public float centerX;
    public float centerY;
    public final Paint largeTextPaint;

    public RecordCircleView(Context context) {
        super(context);
        this.count = 0;
        this.centerX = 0.0F;
        this.centerY = 0.0F;

        circlePaint = new Paint();
        circlePaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
        circlePaint.setAntiAlias(true);
        outlinePaint = new Paint();
        outlinePaint.setColor(DLLRes.getColor(Res.color("thee_ope_clicker_view_circle_press_out_color")));
        outlinePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The scheme is dereferenced here, so a marker can only be built while the event provider
        // has one. Its text sizes are in sp and its radii in dp.
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        textPaint.setTextSize(spToPx(scheme.textSize));
        innerRadius = DLLRes.dip2px(scheme.innerRadius);
        outerRadius = DLLRes.dip2px(scheme.outerRadius);
        largeTextPaint = new Paint();
        largeTextPaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
        largeTextPaint.setAntiAlias(true);
        largeTextPaint.setTextAlign(Paint.Align.CENTER);
        largeTextPaint.setTextSize(spToPx(scheme.largeTextSize));
    }

    public void setCount(int count) {
        this.count = count;
    }

    public final int spToPx(int sp) {
        // The size follows the user's font scale; the result is truncated to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                DLLRes.resource().getDisplayMetrics());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline is placed so the text box from top to bottom is centred on centerY. For
        // example, top -30 and bottom 8 give h 38 and a baseline at centerY + 11, so the glyphs
        // span centerY - 19 to centerY + 19.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float bottom = fontMetrics.bottom;
        float h = bottom - fontMetrics.top;
        canvas.drawCircle(centerX, centerY, outerRadius, outlinePaint);
        canvas.drawCircle(centerX, centerY, innerRadius, circlePaint);
        canvas.drawText(String.valueOf(count), centerX, centerY + h / 2 - bottom, textPaint);
        // From three characters on (a count of 100 or more), both discs are drawn again and the
        // number is drawn a second time in the large text paint, over the first drawing.
        if (String.valueOf(count).length() > 2) {
            Paint.FontMetrics fontMetrics2 = largeTextPaint.getFontMetrics();
            float bottom2 = fontMetrics2.bottom;
            float h2 = bottom2 - fontMetrics2.top;
            canvas.drawCircle(centerX, centerY, outerRadius, outlinePaint);
            canvas.drawCircle(centerX, centerY, innerRadius, circlePaint);
            canvas.drawText(String.valueOf(count), centerX, centerY + h2 / 2 - bottom2, largeTextPaint);
        }
    }

    public void setPosition(float x, float y) {
        this.centerX = x;
        this.centerY = y;
    }

    /**
     * Called once a stroke ends. invalidate makes the new colours show without waiting for another
     * draw.
     */
    public void applyTheme() {
        this.outlinePaint.setColor(DLLRes.getColor(Res.color("thee_ope_clicker_view_circle_out_color")));
        this.circlePaint.setColor(DLLRes.getColor(Res.color("thee_ope_clicker_view_circle_color")));
        this.textPaint.setColor(DLLRes.getColor(Res.color("thee_ope_clicker_view_text_color")));
        this.invalidate();
    }
}
