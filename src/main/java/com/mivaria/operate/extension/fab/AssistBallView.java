/*
 * Draws the assist ball: an icon in a square conf.dimen.height wide, plus either a gradient dot
 * near its top right or a gradient label pill with text. mode gives the screen edge the ball sits
 * against, and progress gives how far it is pushed past that edge; onDraw turns these into a
 * rotate and translate. Builder works out every pixel size, the icon and the colors once into a
 * shared Conf. setTextState chooses between the dot and the label and clears the cached rectangles
 * so the next draw rebuilds them.
 */
package com.mivaria.operate.extension.fab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.support.Res;

class AssistBallView extends View {
  public static final int MODE_LEFT = 1;

  public static final int MODE_RIGHT = 2;

  public static final int MODE_TOP = 3;

  public static final int MODE_BOTTOM = 4;

  public static final float ZERO = 0F;

  /**
   * Sine of 45 degrees, used to scale how far down from the top the dot's centre sits.
   */
  public static final float SQRT_HALF = 0.70710677F;

  public final Conf conf;

  public int mode = MODE_LEFT;

  public int alpha = 255;

  public final Paint dotPaint;

  public final Paint paint;

  public RectF innerRect;

  public RectF outerRect;

  public final Path path;

  public float progress;

  public int rotation;

  public boolean hasRedDot;

  public boolean hasText;

  public int lastOffset = 0;

  public boolean needsRefresh = true;

  public AssistBallView(Context context, Conf conf) {
    super(context);
    this.conf = conf;

    dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    dotPaint.setTextAlign(Paint.Align.CENTER);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(conf.dimen.textSize);

    path = new Path();
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public void setAlpha(int alpha) {
    if (this.alpha != alpha) {
      this.alpha = alpha;
      // Layout is requested as well as a redraw, because onMeasure's width depends on alpha when
      // the ball is docked on the right.
      requestLayout();
      invalidate();
    }
  }

  public int getSize() {
    return conf.dimen.height;
  }

  public void refresh() {
    // A true needsRefresh stops onDraw from shifting a right-docked label's icon by hiddenOffset.
    // Only that case is redrawn immediately.
    needsRefresh = true;
    if (mode == MODE_RIGHT && hasText) {
      invalidate();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    Conf.Dimen dimen = conf.dimen;
    int size = dimen.height;
    int radius = size / 2;
    int dotOffsetX = 0;

    if (hasText) {
      // Matched by the restore in the label branch, so the label is drawn without the icon's
      // rotation and translation.
      canvas.save();
    }
    // The icon is rotated about a point moved radius*progress toward its edge and then shifted by
    // the same amount, so at progress 1 half the icon lies past the edge. MODE_BOTTOM only shifts.
    if (progress > ZERO) {
      if (mode == MODE_TOP) {
        canvas.rotate(rotation, radius, radius * (1 - progress));
        canvas.translate(0, -radius * progress);
      } else if (mode == MODE_LEFT) {
        canvas.rotate(rotation, radius * (1 - progress), radius);
        canvas.translate(-radius * progress, 0);
      } else if (mode == MODE_RIGHT) {
        canvas.rotate(rotation, radius * (1 + progress), radius);
        canvas.translate(radius * progress, 0);
      } else {
        canvas.translate(0, radius * progress);
      }
    } else if (!needsRefresh && mode == MODE_RIGHT && hasText) {
      // For a right-docked label with no refresh pending, the icon is shifted by hiddenOffset
      // instead.
      canvas.translate(dimen.hiddenOffset, 0);
    }

    Conf.Res res = conf.res;
    Drawable drawable = res.icon;
    drawable.setBounds(0, 0, size, size);
    drawable.setAlpha(alpha);
    drawable.draw(canvas);

    if (hasRedDot) {
      dotOffsetX = dimen.dotRadius;
      // At density 3, radius 82 and dotRadius 12 give cy = 82 - 70*0.7071, about 32.5, and left =
      // 32.5 + 12 + 82 = 126.5.
      float cy = radius - (radius - dotOffsetX) * SQRT_HALF;
      float left = cy + dotOffsetX + radius;
      dotPaint.setColor(Color.WHITE);
      dotPaint.setShader(null);
      canvas.drawCircle(left, cy, dimen.outerRadius, dotPaint);

      // The dot gradient is built once and cached in the shared Res.
      if (res.dotGradient == null) {
        res.dotGradient = new LinearGradient(left - dotOffsetX, cy, left + dotOffsetX, cy,
            res.colors, dimen.gradientStops, Shader.TileMode.CLAMP);
      }
      dotPaint.setShader(res.dotGradient);
      canvas.drawCircle(left, cy, dotOffsetX, dotPaint);
    } else if (hasText) {
      canvas.restore();

      // 计算对齐偏移
      float offsetLeft, offsetTop;
      float textWidth = paint.measureText(res.text);
      if (mode == MODE_TOP) {
        offsetLeft = dimen.inset;
        offsetTop = -dimen.offsetY;
      } else if (mode == MODE_LEFT) {
        offsetLeft = -radius * progress + dimen.offsetLeft;
        offsetTop = -dimen.inset;
      } else if (mode == MODE_RIGHT) {
        // Up to half progress uses hiddenOffset; above half it moves left by half the border
        // width.
        int alignOffset = progress <= 0.5 ? dimen.hiddenOffset : -(dimen.borderWidth / 2);

        if (progress >= 0) {
          offsetTop = -dimen.dotRadius;
          offsetLeft = radius * progress - textWidth - dimen.inset + alignOffset;
        } else {
          // Negative progress moves the pill by hiddenOffset. Because that changes dotOffsetX from
          // its last value, the rectangles and gradient are rebuilt.
          dotOffsetX = dimen.hiddenOffset;
          offsetLeft = radius * progress - textWidth - dimen.inset + alignOffset;
          offsetTop = -dimen.inset;
        }
      } else {
        offsetLeft = dimen.inset;
        offsetTop = radius * progress - dimen.dotRadius;
      }
      canvas.translate(offsetLeft, offsetTop);

      float width = dimen.textPadding + textWidth;
      int left = radius - dimen.inset;
      int borderWidth = dimen.borderWidth;
      // Rebuilt only when missing or when dotOffsetX differs from the previous draw, which
      // lastOffset records at the end.
      if (outerRect == null || dotOffsetX != lastOffset) {
        outerRect = new RectF(
            left - borderWidth + dotOffsetX, dimen.rectTop - borderWidth,
            left + width + borderWidth + dotOffsetX,
            dimen.rectTop + dimen.rectHeight + borderWidth);
      }
      path.reset();
      path.addRoundRect(outerRect, mode == MODE_RIGHT ? dimen.radiiRight : dimen.radiiDefault,
          Path.Direction.CW);
      paint.setColor(Color.WHITE);
      paint.setShader(null);
      canvas.drawPath(path, paint);

      if (innerRect == null || dotOffsetX != lastOffset) {
        innerRect = new RectF(
            left + dotOffsetX, dimen.rectTop,
            left + width + dotOffsetX, dimen.rectTop + dimen.rectHeight);
      }
      path.reset();
      path.addRoundRect(innerRect, mode == MODE_RIGHT ? dimen.radiiRight : dimen.radiiDefault,
          Path.Direction.CW);

      // Spans the inner rectangle horizontally, so the two colors run from the pill's left edge to
      // its right edge.
      if (res.rectGradient == null  || dotOffsetX != lastOffset) {
        res.rectGradient = new LinearGradient(
            innerRect.left, innerRect.top, innerRect.right,
            innerRect.top, res.colors, dimen.gradientStops,
            Shader.TileMode.CLAMP);
      }
      paint.setShader(res.rectGradient);
      canvas.drawPath(path, paint);

      paint.setColor(Color.WHITE);
      paint.setShader(null);
      canvas.drawText(res.text,
          radius + (dotOffsetX == 0 ? 0 : dotOffsetX - dimen.inset),
          dimen.textBaseline, paint);

      lastOffset = dotOffsetX;
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = conf.dimen.height;
    // Text widens the view to the label width, except when the ball is docked right at the docked
    // alpha. At density 3 that is 213 px against 165 px.
    if (hasText && (mode != MODE_RIGHT || alpha != AssistScrollerView.DOCKED_ALPHA)) {
      width = conf.dimen.width;
    }
    setMeasuredDimension(width, conf.dimen.height);
  }

  public void setProgress(int rotation, float progress) {
    // Any rotation other than 360 clears needsRefresh, even when progress has not changed.
    if (rotation != 360) {
      needsRefresh = false;
    }

    if (progress == this.progress) {
      return;
    }

    this.progress = progress;
    if (rotation != this.rotation) {
      this.rotation = rotation;
    }

    // Negative progress is stored but not redrawn at once.
    if (progress >= 0) {
      invalidate();
    }
  }

  public void setTextState(boolean reset, String text) {
    if (reset) {
      hasText = false;
      hasRedDot = false;
      RedDotProvider.getInstance().setReadReported(true);
    } else {
      // Empty or null text shows a red dot instead of a label, any other text the label alone.
      if (TextUtils.isEmpty(text)) {
        hasRedDot = true;
        hasText = false;
      } else {
        hasText = true;
        hasRedDot = false;
        conf.res.text = text;
      }

      RedDotProvider.getInstance().setReadReported(false);
      // The cached rectangles depend on the old text width, so they are cleared for onDraw to
      // rebuild.
      innerRect = null;
      outerRect = null;
      requestLayout();
      invalidate();
    }
  }

  /**
   * 配置类
   */
  public static class Conf {
    public final Dimen dimen = new Dimen();

    public final Res res = new Res();

    public class Dimen {
      public int width;

      public int height;

      public int textSize;

      public int dotRadius;

      public int outerRadius;

      public int borderWidth;

      public int textBaseline;

      public int textPadding;

      public int rectHeight;

      public int rectTop;

      public int inset;

      public int offsetLeft;

      public int offsetY;

      public int hiddenOffset;

      public float[] radiiRight;

      public float[] radiiDefault;

      public float[] gradientStops;
    }

    public class Res {
      public Drawable icon;

      public LinearGradient dotGradient;

      public LinearGradient rectGradient;

      public String text;

      public int[] colors;
    }
  }

  public static class Builder {
    public final Conf conf;

    public final Context context;

    private Builder(Context context) {
      this.context = context;
      conf = new Conf();
      initConfig();
    }

    public final void initConfig() {
      Resources res = context.getResources();
      DisplayMetrics dm = res.getDisplayMetrics();

      // Pixels per dp and per sp; text size is in sp, so it follows the user font scale.
      // At density 3, width = 213 px and height = 165 px.
      float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
      float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, dm);
      Conf.Dimen dimen = conf.dimen;
      dimen.width = (int) (dp * 71);
      dimen.height = (int) (dp * 55);
      dimen.textSize = (int) (sp * 8);
      dimen.dotRadius = (int) (dp * 4);
      dimen.outerRadius = (int) (dp * 5.5D);
      dimen.borderWidth = (int) (dp * 1.5D);
      dimen.textBaseline = (int) (dp * 19);
      dimen.textPadding = (int) (dp * 9);
      dimen.rectHeight = (int) (dp * 12);
      dimen.inset = (int) (dp * 5);
      dimen.offsetY = (int) (dp * 1);
      dimen.offsetLeft = (int) (dp * 6.5D);

      dimen.rectTop = (int) (dp * 10);

      Conf.Res confRes = conf.res;
      confRes.icon = Res.getDrawable(Res.drawable("thee_ope_pop_logo_normal"));
      confRes.colors = new int[]{
          Res.getColor(Res.color("thee_ope_color_fab_fe4e5a")),
          Res.getColor(Res.color("thee_ope_color_fab_ff8e4f"))
      };

      dimen.hiddenOffset = (int) (dp * 16);

      // r is truncated to whole pixels. Radii come as x,y pairs for top-left, top-right,
      // bottom-right and bottom-left, so the default shape squares only the bottom-left corner and
      // radiiRight only the bottom-right.
      float r = (int) (dp * 6);
      dimen.radiiDefault = new float[]{
          r, r, r, r, r, r, ZERO, ZERO
      };
      dimen.radiiRight = new float[]{r, r, r, r, ZERO, ZERO, r, r};
      dimen.gradientStops = new float[]{ZERO, 1.0F};
    }

    public AssistScrollerView createView() {
      // Each call builds a new AssistScrollerView that is handed this builder's Conf.
      return new AssistScrollerView(context, conf);
    }
  }
}
