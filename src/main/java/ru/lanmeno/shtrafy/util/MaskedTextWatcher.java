/*
 * TextWatcher that undoes any edit after which the text can no longer grow into a match for a
 * pattern. beforeTextChanged saves the text before each outside edit; afterTextChanged pads the
 * new text with the tail of each mask and tests the result, and restores the saved text if it is
 * longer than the first mask or no padded form matches. mSelfChange keeps its own restore from
 * being saved or checked.
 */
package ru.lanmeno.shtrafy.util;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Pattern;

public class MaskedTextWatcher implements TextWatcher {
    private final Pattern mPattern;
    private final String[] mMasks;
    private final int mMaskLength;
    private boolean mSelfChange = false;
    private String mText;

    public MaskedTextWatcher(Pattern pattern, String[] masks) {
        super();
        mPattern = pattern;
        mMasks = masks;
        // Only the first mask sets the length limit; a null or empty mask array gives 0.
        mMaskLength = masks == null || masks.length < 1 ? 0 : masks[0].length();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mSelfChange) {
            // The saved copy is only updated for outside edits, so a restore always goes back to
            // the text before the user's last change.
            mText = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is always allowed, and without a pattern nothing is checked.
        if (!mSelfChange && s.length() > 0 && mPattern != null) {
            if (s.length() > mMaskLength) {
                setText(s);
            }
            boolean matches = true;
            for (String mask : mMasks) {
                // The mask supplies the characters not typed yet; for example text "12" with mask
                // "0000" is tested as "1200".
                String str = s.toString() + mask.substring(s.length());
                matches = mPattern.matcher(str).matches();
                if (matches) {
                    break;
                }
            }
            if (!matches) {
                setText(s);
            }
        }
    }

    private void setText(Editable s) {
        // clear and append fire this watcher again, so the flag makes those nested calls skip both
        // saving and checking.
        mSelfChange = true;
        s.clear();
        s.append(mText);
        mSelfChange = false;
    }
}
