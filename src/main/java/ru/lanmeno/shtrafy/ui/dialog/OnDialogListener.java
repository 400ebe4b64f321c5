/*
 * Reports a dialog's button press, with the id the dialog was created with.
 */
package ru.lanmeno.shtrafy.ui.dialog;

public interface OnDialogListener {

    public void onPositiveButtonClick(int dialogId);
    public void onNegativeButtonClick(int dialogId);

}
