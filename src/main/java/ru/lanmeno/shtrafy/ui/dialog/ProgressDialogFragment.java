/*
 * Shows a non-cancellable, indeterminate progress dialog whose message comes from a string
 * resource kept in the arguments. A use counter lets several callers share one instance: each
 * setUsed(true) must be matched by setUsed(false), and isUsed stays true while any use is open.
 * Callers decide when to add or remove the fragment; this class only keeps the count.
 */
package ru.lanmeno.shtrafy.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicInteger;

public class ProgressDialogFragment extends DialogFragment {

    // ------------------------------------------------------------------------------------------
    // Constants

    private static final String EXTRAS_KEY_MESSAGE_RES_ID = "EXTRAS_KEY_MESSAGE_RES_ID";

    // ------------------------------------------------------------------------------------------
    // Static methods

    public static ProgressDialogFragment newInstance(int messageResId) {
        ProgressDialogFragment f = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_MESSAGE_RES_ID, messageResId);
        f.setArguments(args);
        f.setCancelable(false);

        return f;
    }

    // ------------------------------------------------------------------------------------------
    // Private fields

    private AtomicInteger mUsedByCount = new AtomicInteger(0);

    // ------------------------------------------------------------------------------------------
    // Public methods

    public ProgressDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes construction through newInstance; without arguments getArguments() is null and
        // this line throws.
        int messageResId = getArguments().getInt(EXTRAS_KEY_MESSAGE_RES_ID);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(messageResId));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallows the back key, both press and release, so it cannot close the dialog;
                // any other key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        return dialog;
    }

    public int getMessageResId() {
        return getArguments().getInt(EXTRAS_KEY_MESSAGE_RES_ID);
    }

    public boolean isUsed() {
        return mUsedByCount.get() > 0;
    }

    public void setUsed(boolean isUsed) {
        if (isUsed) {
            mUsedByCount.incrementAndGet();
        }
        else {
            int usedByCount = mUsedByCount.decrementAndGet();
            // Clamps at zero so an extra release cannot leave a negative count: from 0,
            // setUsed(false) goes to -1 and back to 0, and the next setUsed(true) gives 1, so
            // isUsed is true again.
            if (usedByCount < 0) {
                mUsedByCount.set(0);
            }
        }
    }

}
