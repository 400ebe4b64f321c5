/*
 * Static helpers that build the app's styled texts: choosing the plural form for a count, writing
 * an amount with a smaller currency label, combining a message, a fine count and a sum, and
 * stacking a coloured title over a message. Size spans use dip units, so labels keep their size
 * across screen densities.
 */
package ru.lanmeno.shtrafy.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import ru.lanmeno.shtrafy.R;

public class TextUtilsEx {
    /**
     * The private constructor stops instances, since all members are static.
     */
    private TextUtilsEx() {
    }

    /**
     * declensionForms needs at least three entries, in the order: form for 1, form for 2 to 4,
     * form for the rest.
     */
    public static String getDeclensionOfNum(int num, String[] declensionForms) {
        int[] cases = { 2, 0, 1, 1, 1, 2 };
        // Counts ending in 5 to 19 take form 2; otherwise the last digit picks: 1 gives form 0, 2
        // to 4 give form 1, 0 and 5 to 9 give form 2. For example 1 gives 0, 3 gives 1, 11 and 112
        // give 2, 21 gives 0 and 25 gives 2. num must be non-negative, since a negative remainder
        // would index outside cases.
        int id = num % 100 > 4 && num % 100 < 20 ? 2 : cases[Math.min(num % 10, 5)];
        return declensionForms[id];
    }

    public static Spannable getFormattedCost(Context context, double cost) {
        Spannable rubString = new SpannableString(context.getString(R.string.value_price_string_rub));
        // The second argument marks the size as dip, so the currency label is 12dp while the
        // number keeps the view's own size.
        rubString.setSpan(new AbsoluteSizeSpan(12, true), 0, rubString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder sum = new SpannableStringBuilder();
        sum.append(Utils.DOUBLE_NUMBER_FORMAT.format(cost));
        sum.append(' ');
        sum.append(rubString);
        return sum;
    }

    public static Spannable getFormattedFinesSum(Context context, int msgId, int finesCount,
            double finesSum, boolean newLine) {
        Spannable msgString = new SpannableString(context.getString(msgId));
        msgString
                .setSpan(new AbsoluteSizeSpan(12, true), 0, msgString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The plural form chosen for finesCount fills the format string next to the count.
        String finesDeclension = getDeclensionOfNum(finesCount,
                context.getResources().getStringArray(R.array.declension_fines));
        Spannable finesString = new SpannableString(context.getString(R.string.value_fines_count_with_sum,
                finesCount, finesDeclension));
        finesString.setSpan(new AbsoluteSizeSpan(12, true), 0, finesString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The count text is both small and bold, while the sum below is bold at normal size.
        finesString.setSpan(new StyleSpan(Typeface.BOLD), 0, finesString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable sumString = new SpannableString(Utils.DOUBLE_NUMBER_FORMAT.format(finesSum));
        sumString.setSpan(new StyleSpan(Typeface.BOLD), 0, sumString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable rubString = new SpannableString(context.getString(R.string.value_price_string_rub));
        rubString.setSpan(new AbsoluteSizeSpan(12, true), 0, rubString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder sum = new SpannableStringBuilder();
        sum.append(msgString);
        sum.append(' ');
        sum.append(finesString);
        // newLine chooses whether the sum starts on its own line or follows on the same line.
        sum.append(newLine ? '\n' : ' ');
        sum.append(sumString);
        // A non-breaking space keeps the amount and the currency label on the same line when the
        // text wraps.
        sum.append('\u00A0');
        sum.append(rubString);
        return sum;
    }

    public static SpannableStringBuilder getFormattedTitleWithMessage(Context context, int titleId,
            String message) {
        Spannable titleString = new SpannableString(context.getString(titleId));
        titleString.setSpan(new AbsoluteSizeSpan(14, true), 0, titleString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), 0,
                titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(titleString);
        text.append('\n');
        // The message is appended without spans, so it takes the view's default style.
        text.append(message);
        return text;
    }
}
