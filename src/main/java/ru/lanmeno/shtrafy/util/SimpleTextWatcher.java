/*
 * Implements the three TextWatcher callbacks as empty methods, so a subclass overrides only the
 * callback it needs and keeps the rest as no-ops.
 */
package ru.lanmeno.shtrafy.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher with empty methods, so listeners override only what they need.
 */
public class SimpleTextWatcher implements TextWatcher {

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
        // do nothing
    }
}
