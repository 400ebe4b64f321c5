/*
 * TextWatcher that rewrites the field after each edit into a grouped phone layout. It keeps at
 * most 11 digits, puts back a leading plus, and inserts separators after the 1st, 4th, 7th and 9th
 * character, so "12345678901" becomes "1 (234) 567-89-01". Shorter input gets only the separators
 * it has reached, so "123" becomes "1 (23" and "12345" becomes "1 (234) 5". The replacement runs
 * with mSelfChange set, so it is not formatted a second time.
 */
package ru.lanmeno.shtrafy.util;

import android.text.Editable;
import android.text.TextWatcher;

public class PhoneTextWatcher implements TextWatcher {
    private boolean mSelfChange = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!mSelfChange) {
            // The class also keeps dots, so a typed dot survives and counts toward the 11
            // characters.
            String value = s.toString().replaceAll("[^\\d.]", "");
            // Characters past the 11th are dropped, so typing beyond a full number leaves the text
            // unchanged.
            if (value.length() > 11) {
                value = value.substring(0, 11);
            }
            StringBuilder valueBuilder = new StringBuilder();
            // The plus is taken from the raw text, because the filter above removed it from value.
            if (s.toString().startsWith("+")) {
                valueBuilder.append("+");
            }
            if (value.length() > 0) {
                valueBuilder.append(value.substring(0, 1));
            }
            if (value.length() > 1) {
                valueBuilder.append(" (");
                if (value.length() > 4) {
                    valueBuilder.append(value.substring(1, 4));
                    valueBuilder.append(") ");
                } else {
                    valueBuilder.append(value.substring(1));
                }
            }
            if (value.length() > 4) {
                if (value.length() > 7) {
                    valueBuilder.append(value.substring(4, 7));
                    valueBuilder.append("-");
                } else {
                    valueBuilder.append(value.substring(4));
                }
            }
            if (value.length() > 7) {
                if (value.length() > 9) {
                    valueBuilder.append(value.substring(7, 9));
                    valueBuilder.append("-");
                } else {
                    valueBuilder.append(value.substring(7));
                }
            }
            if (value.length() > 9) {
                valueBuilder.append(value.substring(9));
            }
            // clear and append fire this watcher again, so the flag makes that nested call do
            // nothing.
            mSelfChange = true;
            s.clear();
            s.append(valueBuilder.toString());
            mSelfChange = false;
        }
    }
}
