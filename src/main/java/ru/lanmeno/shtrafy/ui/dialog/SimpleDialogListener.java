/*
 * No-op implementation, so subclasses override only the callback they need.
 */
package ru.lanmeno.shtrafy.ui.dialog;

public class SimpleDialogListener implements OnDialogListener {

    @Override
    public void onPositiveButtonClick(int dialogId) {
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
    }

}
