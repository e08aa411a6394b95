/*
 * Checks and formats text: spanFormat rebuilds a format string resource piece by piece with styled
 * arguments, and writeClipboard sets plain text as the primary clip.
 */
package com.mivaria.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public final class AlText {

    /**
     * Matches %s and %N$s and captures N; other specifiers such as %d or %% are left in as literal
     * text.
     */
    public static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s");

    private AlText() {
    }

    /**
     * True when every string is neither null nor empty.
     */
    public static boolean nonEmpty(String... texts) {
        // With no arguments the loop is skipped and the answer is true.
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the %s (or %1$s, %2$s, ...) placeholders of a format string resource with the texts of
     * args, each styled with the spans that come with it.
     */
    public static CharSequence spanFormat(int formatResId, Pair<String, CharacterStyle[]>[] args) {
        String format = Res.getString(formatResId);
        SpannableStringBuilder text = new SpannableStringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(format);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            text.append(format, last, matcher.start());
            // An explicit %N$s is 1-based, so it picks args[N-1]; a bare %s takes the next
            // unnumbered argument, e.g. "%2$s by %s" picks args[1] then args[0].
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            Pair<String, CharacterStyle[]> arg = args[index];
            int start = text.length();
            text.append(arg.first);
            for (CharacterStyle style : arg.second) {
                // Wrapping gives each range its own span object, so a style reused in several
                // arguments is not moved off its earlier range.
                text.setSpan(CharacterStyle.wrap(style), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = matcher.end();
        }
        return text.append(format, last, format.length());
    }

    public static void writeClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) AlContext.appContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
