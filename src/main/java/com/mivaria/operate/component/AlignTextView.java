package com.mivaria.operate.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * A justified text view for HTML-ish server texts. Each {@code <a href>} in the text becomes a
 * label: tapping it hands the href to the label listener as the result's data.
 */
public class AlignTextView extends TextView {
    /**
     * Null means label taps are ignored.
     */
    public AlListener<String> labelListener;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnALabelClick(AlListener<String> listener) {
        this.labelListener = listener;
    }

    /**
     * Sets the text; empty text hides the view, any other shows it. colorRes is a colour
     * resource, spacing the extra line spacing in dp, sizeSp the text size.
     */
    public void setAlignText(String text, int colorRes, float spacing, int sizeSp) {
        // Empty text returns before any styling, so a hidden view keeps its previous text and
        // colours.
        if (TextUtils.isEmpty(text)) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        // colorRes is an id resolved through Res.getColor.
        setTextColor(Res.getColor(colorRes));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // spacing is in dp and converted to px. The multiplier 1 keeps the normal line height.
        setLineSpacing(Res.dip2px(spacing), 1f);
        // Inter-word justification exists only from API 26; older devices show ragged text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        // "\n" becomes <br/> because HTML parsing would fold newlines into spaces.
        setText(toLabels(Html.fromHtml(text.replace("\n", "<br/>"))));
        // A transparent highlight keeps a tapped label from flashing a background.
        setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is what delivers taps to the ClickableSpans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Replaces each URL span with one that reports its href to the label listener; labels are
     * drawn in the link colour, not underlined.
     */
    public final CharSequence toLabels(CharSequence spanned) {
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // The span array is taken before the loop, so the replacement spans are never visited.
        for (final URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            // The start, end and flags of the old span are reused, so the label covers the same
            // text.
            int flags = builder.getSpanFlags(span);
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (labelListener != null) {
                        // The href goes out as the result's data with OK.
                        labelListener.onFinished(new AlResult<>(AlResult.OK, span.getURL()));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super applies the link colour; then only the underline is turned off.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, flags);
        }
        return builder;
    }
}
