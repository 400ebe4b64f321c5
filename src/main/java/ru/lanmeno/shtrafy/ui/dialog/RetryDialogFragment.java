/*
 * Shows a retry or cancel dialog built from its fragment arguments and reports the choice to an
 * optional listener. newInstance stores the id, title and message. onCreateDialog reads them back
 * into mDialogId and the builder, while the two button labels are fixed resources. onClick calls
 * the listener's positive callback for retry and its negative callback for cancel, then dismisses.
 */
package ru.lanmeno.shtrafy.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.util.Logger;

public class RetryDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // ------------------------------------------------------------------------------------------
    // Static fields

    private static final String EXTRAS_KEY_ID      = "EXTRAS_KEY_ID";
    private static final String EXTRAS_KEY_TITLE   = "EXTRAS_KEY_TITLE";
    private static final String EXTRAS_KEY_MESSAGE = "EXTRAS_KEY_MESSAGE";

    public static RetryDialogFragment newInstance(int dialogId, String title, String message) {
        RetryDialogFragment dialog = new RetryDialogFragment();

        Bundle args = new Bundle();
        // Unlike MessageDialogFragment, the title is stored even when null or empty, so its key is
        // always present and the builder receives it as is.
        args.putInt(EXTRAS_KEY_ID, dialogId);
        args.putString(EXTRAS_KEY_TITLE, title);
        args.putString(EXTRAS_KEY_MESSAGE, message);

        dialog.setArguments(args);

        return dialog;
    }
    
    // ------------------------------------------------------------------------------------------
    // Fields

    private int            mDialogId = -1;

    private OnDialogListener mListener;

    // ------------------------------------------------------------------------------------------
    // Public methods

    public RetryDialogFragment() {
    }

    // ------------------------------------------------------------------------------------------
    // Overrided methods

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Buttons are set before the arguments are read, so they exist even when no arguments were
        // given; cancel uses the platform's own string.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
            .setPositiveButton(R.string.label_button_retry, this)
            .setNegativeButton(android.R.string.cancel, this)
            .setCancelable(false);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(EXTRAS_KEY_ID)) {
                // mDialogId stays -1 until the dialog is built, or when the key is missing.
                mDialogId = args.getInt(EXTRAS_KEY_ID);
            }

            if (args.containsKey(EXTRAS_KEY_TITLE)) {
                adb.setTitle(args.getString(EXTRAS_KEY_TITLE));
            }

            if (args.containsKey(EXTRAS_KEY_MESSAGE)) {
                adb.setMessage(args.getString(EXTRAS_KEY_MESSAGE));
            }
        }

        return adb.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // With no listener set, a retry press does nothing beyond dismissing the dialog.
                if (mListener != null) {
                    mListener.onPositiveButtonClick(mDialogId);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (mListener != null) {
                    mListener.onNegativeButtonClick(mDialogId);
                }
                break;
            default:
                // Only the two registered buttons are expected; any other code is logged and the
                // dialog is still dismissed.
                Logger.warn(this, "Unknow button id: " + which);
                break;
        }
        dismiss();        
    }
    
    public void setListener(OnDialogListener listener) {
        mListener = listener;
    }

}
