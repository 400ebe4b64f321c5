/*
 * Shows message, retry and question dialogs from a SherlockFragmentActivity. The overloads that
 * take resource ids resolve them with context.getString and pass the text to the String overloads.
 * The shorter message overloads also supply dialog id -1 and a null listener. Each String overload
 * builds its fragment through the newInstance factory, attaches the listener, and adds the
 * fragment to the activity's support FragmentManager.
 */
package ru.lanmeno.shtrafy.helper;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import ru.lanmeno.shtrafy.ui.dialog.MessageDialogFragment;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.ui.dialog.QuestionDialogFragment;
import ru.lanmeno.shtrafy.ui.dialog.RetryDialogFragment;

public class DialogHelper {

    private DialogHelper() {
    }

    public static void showMessageDialog(SherlockFragmentActivity context,
                                         int titleResId, int messageResId) {
        // Passes -1 as the dialog id and null as the listener; getString throws
        // Resources.NotFoundException for an id that is not a string resource.
        showMessageDialog(context, -1, context.getString(titleResId), context.getString
                (messageResId), null);
    }

    public static void showMessageDialog(SherlockFragmentActivity context, String title,
                                         String message) {
        showMessageDialog(context, -1, title, message, null);
    }

    public static void showMessageDialog(SherlockFragmentActivity context, int dialogId,
                                         int titleResId, int messageResId,
                                         OnDialogListener listener) {
        showMessageDialog(context, dialogId, context.getString(titleResId),
                context.getString(messageResId), listener);
    }

    public static void showMessageDialog(SherlockFragmentActivity context, int dialogId,
                                         String title,
                                         String message,
                                         OnDialogListener listener) {
        final MessageDialogFragment dialog = MessageDialogFragment.newInstance(dialogId,
                title, message);
        dialog.setListener(listener);

        // The fragment is added with a null tag, so it cannot later be found by tag.
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, but the dialog may then not come back when that state is restored. The
        // commit runs asynchronously, so the dialog appears on a later pass of the main thread,
        // not before this method returns.
        context.getSupportFragmentManager().beginTransaction().add(dialog, null)
                .commitAllowingStateLoss();
    }

    /**
     * Resolves the title and message from resources, then shows the same retry dialog as the
     * String overload, passing the dialog id and listener through unchanged.
     */
    public static void showRetryDialog(SherlockFragmentActivity context, int dialogId,
                                       int titleResId, int messageResId,
                                       OnDialogListener listener) {
        showRetryDialog(context, dialogId, context.getString(titleResId),
                context.getString(messageResId), listener);
    }

    public static void showRetryDialog(SherlockFragmentActivity context, int dialogId,
                                       String title,
                                       String message,
                                       OnDialogListener listener) {
        final RetryDialogFragment dialog = RetryDialogFragment.newInstance(dialogId,
                title, message);
        dialog.setListener(listener);

        // Uses the same add and commit steps as showMessageDialog, with the same null tag and the
        // same possible loss of the dialog across a state restore.
        context.getSupportFragmentManager().beginTransaction().add(dialog, null)
                .commitAllowingStateLoss();
    }

    /**
     * Uses the resource-id path of the other overloads: both strings are resolved first, and
     * getString fails for a non-string id.
     */
    public static void showQuestionDialog(SherlockFragmentActivity context, int dialogId,
                                          int titleResId, int messageResId,
                                          OnDialogListener listener) {
        showQuestionDialog(context, dialogId, context.getString(titleResId),
                context.getString(messageResId), listener);
    }

    public static void showQuestionDialog(SherlockFragmentActivity context, int dialogId,
                                          String title,
                                          String message,
                                          OnDialogListener listener) {
        final QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(dialogId,
                title, message);
        dialog.setListener(listener);

        context.getSupportFragmentManager().beginTransaction().add(dialog, null)
                .commitAllowingStateLoss();
    }

    /**
     * Unlike the other question overload, this one also passes the button captions to newInstance.
     */
    public static void showQuestionDialog(SherlockFragmentActivity context, int dialogId,
                                          String title, String message,
                                          String positiveButton, String negativeButton,
                                          OnDialogListener listener) {
        final QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(dialogId,
                title, message,
                positiveButton, negativeButton);
        dialog.setListener(listener);

        context.getSupportFragmentManager().beginTransaction().add(dialog, null)
                .commitAllowingStateLoss();
    }
}
