/*
 * Shows a one-button information dialog built from its fragment arguments, then reports the close
 * press to an optional listener. newInstance packs the id, the message and any non-empty title
 * into a Bundle. onCreateDialog reads them back and stores the id in mDialogId. onClick passes
 * that id to the listener and dismisses. The listener lives only in this instance, not in the
 * arguments, so a copy the framework re-creates has none until setListener is called again.
 */
package ru.lanmeno.shtrafy.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.util.Logger;

public class MessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // ------------------------------------------------------------------------------------------
    // Static fields

    private static final String EXTRAS_KEY_ID      = "EXTRAS_KEY_ID";
    private static final String EXTRAS_KEY_TITLE   = "EXTRAS_KEY_TITLE";
    private static final String EXTRAS_KEY_MESSAGE = "EXTRAS_KEY_MESSAGE";

    /**
     * A null or empty title is not stored, so onCreateDialog finds no title key and sets no title;
     * the message is stored even when null.
     */
    public static MessageDialogFragment newInstance(int dialogId, String title, String message) {
        MessageDialogFragment dialog = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_ID, dialogId);
        if (!TextUtils.isEmpty(title)) {
            args.putString(EXTRAS_KEY_TITLE, title);
        }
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

    public MessageDialogFragment() {
    }

    // ------------------------------------------------------------------------------------------
    // Overrided methods

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment itself handles the close button, so onClick receives BUTTON_POSITIVE for
        // it.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.label_button_close, this);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(EXTRAS_KEY_ID)) {
                // mDialogId keeps -1 until the dialog is built, and stays -1 if the id key is
                // missing.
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
                if (mListener != null) {
                    mListener.onPositiveButtonClick(mDialogId);
                }
                break;
            default:
                // Only the close button is registered, so any other code is just logged and the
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
