/*
 * Compound view that inflates a layout holding a title, an edit field and a hint button, and
 * forwards its setters to those children. Every constructor runs initComponent first, so the child
 * references exist before any setter is called. Each text change resets the edit field's
 * background to the normal drawable, so the error look set by setError lasts only until the next
 * edit. Input can be shaped by adding a MaskedTextWatcher through setPattern or by replacing the
 * key listener.
 */
package ru.lanmeno.shtrafy.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.util.MaskedTextWatcher;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;

public class EditTextWithHint extends LinearLayout {
    private TextView mTitleTextView;
    private EditText mEditText;
    private Button mHintButton;

    public EditTextWithHint(Context context) {
        super(context);
        initComponent();
    }

    public EditTextWithHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EditTextWithHint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent();
    }

    /**
     * The layout is inflated with this view as its root, so its views become children here and the
     * findViewById calls below can resolve them.
     */
    private void initComponent() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_edittext_with_hint, this);
        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mEditText = (EditText) findViewById(R.id.editText);
        // This listener is attached once per instance, before any watcher added through
        // setPattern, so it runs for every edit including those a mask watcher later undoes.
        mEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit, even one that leaves the text invalid, replaces the error background
                // set by setError with the normal one.
                mEditText.setBackgroundResource(R.drawable.selector_edit_text_dark);
            }
        });
        mHintButton = (Button) findViewById(R.id.hintButton);
    }

    public void setTitle(int resId) {
        mTitleTextView.setText(resId);
    }

    public void setHint(int resId) {
        mEditText.setHint(resId);
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    public void setText(int resId) {
        mEditText.setText(resId);
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    /**
     * Each call adds another watcher and earlier ones stay attached, so calling it twice applies
     * both masks to every edit.
     */
    public void setPattern(Pattern pattern, String[] masks) {
        mEditText.addTextChangedListener(new MaskedTextWatcher(pattern, masks));
    }

    public void setOnHintButtonClickListener(OnClickListener listener) {
        mHintButton.setOnClickListener(listener);
        // The button is shown only here, so it keeps whatever visibility the layout gives it until
        // a listener is set.
        mHintButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the background changes; no message is shown, and the next text change clears it again.
     */
    public void setError() {
        mEditText.setBackgroundResource(R.drawable.input_dark_error);
    }

    public void setKeyListener(DigitsKeyListener digitsKeyListener) {
        // The given listener replaces the field's current key listener, which also decides which
        // characters can be typed.
        mEditText.setKeyListener(digitsKeyListener);
    }

    public EditText getEditText() {
        return mEditText;
    }
}
