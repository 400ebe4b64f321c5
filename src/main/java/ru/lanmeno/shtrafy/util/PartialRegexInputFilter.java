/*
 * InputFilter that accepts an edit only if the resulting text fully matches the pattern or could
 * still become a match as more characters are typed.
 */
package ru.lanmeno.shtrafy.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartialRegexInputFilter implements InputFilter {
    private final Pattern mPattern;

    public PartialRegexInputFilter(final Pattern pattern) {
        mPattern = pattern;
    }

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end,
            final Spanned dest, final int dstart, final int dend) {
        // Builds the text the field would hold after the edit: the part before the replaced range,
        // the new characters, then the part after it.
        final String testStr = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end) + dest.subSequence(dend, dest.length()).toString();
        final Matcher matcher = mPattern.matcher(testStr);
        // hitEnd means the matcher ran out of input, so more input could still match; null keeps
        // the edit and "" drops it. For example with \d{3}-\d{2}, "12" is kept and "1a" is
        // dropped.
        return matcher.matches() || matcher.hitEnd() ? null : "";
    }
}
