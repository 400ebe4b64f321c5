/*
 * Shows a two-button question dialog built from its fragment arguments and reports which button
 * was pressed. newInstance stores the id, title, message and, in the longer form, both button
 * labels. onCreateDialog reads them back, falling back to the yes and cancel label resources when
 * a label key is absent. onClick sends the stored id to the listener's positive or negative
 * callback and then dismisses.
 */
package ru.lanmeno.shtrafy.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.util.Logger;

public class QuestionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // ------------------------------------------------------------------------------------------
    // Static fields

    private static final String EXTRAS_KEY_ID = "EXTRAS_KEY_ID";
    private static final String EXTRAS_KEY_TITLE = "EXTRAS_KEY_TITLE";
    private static final String EXTRAS_KEY_MESSAGE = "EXTRAS_KEY_MESSAGE";
    
    private static final String EXTRAS_KEY_POSITIVE_BUTTON = "EXTRAS_KEY_POSITIVE_BUTTON";
    private static final String EXTRAS_KEY_NEGATIVE_BUTTON = "EXTRAS_KEY_NEGATIVE_BUTTON";

    /**
     * Title and message are stored even when null or empty, so their keys are always present; no
     * label keys are added, so the default yes and cancel labels are used.
     */
    public static QuestionDialogFragment newInstance(int dialogId, String title, String message) {
        QuestionDialogFragment dialog = new QuestionDialogFragment();

        Bundle args = new Bundle();
        
        args.putInt(EXTRAS_KEY_ID, dialogId);
        
        args.putString(EXTRAS_KEY_TITLE, title);
        args.putString(EXTRAS_KEY_MESSAGE, message);

        dialog.setArguments(args);

        return dialog;
    }
    
    /**
     * Both labels are stored as given, so a null label is still a present key and is passed to the
     * builder in place of the default.
     */
    public static QuestionDialogFragment newInstance(int dialogId, String title, String message, String positiveButton, String negativeButton) {
        QuestionDialogFragment dialog = new QuestionDialogFragment();

        Bundle args = new Bundle();
        
        args.putInt(EXTRAS_KEY_ID, dialogId);
        
        args.putString(EXTRAS_KEY_TITLE, title);
        args.putString(EXTRAS_KEY_MESSAGE, message);
        
        args.putString(EXTRAS_KEY_POSITIVE_BUTTON, positiveButton);
        args.putString(EXTRAS_KEY_NEGATIVE_BUTTON, negativeButton);

        dialog.setArguments(args);

        return dialog;
    }
    
    // ------------------------------------------------------------------------------------------
    // Fields

    private int            mDialogId = -1;

    private OnDialogListener mListener;

    // ------------------------------------------------------------------------------------------
    // Public methods

    public QuestionDialogFragment() {
    }

    // ------------------------------------------------------------------------------------------
    // Overrided methods

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setCancelable(false);
        
        Bundle args = getArguments();
        // Without arguments nothing below runs, so the dialog gets no title, no message and no
        // button at all.
        if (args != null) {
            if (args.containsKey(EXTRAS_KEY_ID)) {
                // mDialogId stays -1 until this runs, or when the key is missing.
                mDialogId = args.getInt(EXTRAS_KEY_ID);
            }

            if (args.containsKey(EXTRAS_KEY_TITLE)) {
                adb.setTitle(args.getString(EXTRAS_KEY_TITLE));
            }

            if (args.containsKey(EXTRAS_KEY_MESSAGE)) {
                adb.setMessage(args.getString(EXTRAS_KEY_MESSAGE));
            }
            
            // The default label is chosen only when the key is absent: the three-argument
            // newInstance yields yes and cancel, while the five-argument one always uses the given
            // labels.
            if (args.containsKey(EXTRAS_KEY_POSITIVE_BUTTON)) {
                adb.setPositiveButton(args.getString(EXTRAS_KEY_POSITIVE_BUTTON), this);
            }
            else {
                adb.setPositiveButton(R.string.label_button_yes, this);
            }
            
            if (args.containsKey(EXTRAS_KEY_NEGATIVE_BUTTON)) {
                adb.setNegativeButton(args.getString(EXTRAS_KEY_NEGATIVE_BUTTON), this);
            }
            else {
                adb.setNegativeButton(R.string.label_button_cancel, this);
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
            // Negative also goes to the listener, so a caller tells a decline from an accept by
            // which callback fires; both carry the same id.
            case DialogInterface.BUTTON_NEGATIVE:
                if (mListener != null) {
                    mListener.onNegativeButtonClick(mDialogId);
                }
                break;
            default:
                Logger.warn(this, "Unknow button id: " + which);
                break;
        }
        // Dismisses after every click, including unknown codes and when no listener is set.
        dismiss();        
    }
    
    public void setListener(OnDialogListener listener) {
        mListener = listener;
    }

}
