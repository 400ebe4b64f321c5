package ru.lanmeno.shtrafy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * User messages at the main activity's start; the stand-in greets a new user with an info
 * message that wants a delivery report and a rate-app question.
 */
public class UserMessagesTest extends AppTestCase {

    @Override
    protected boolean serveUserMessages() {
        return true;
    }

    @Test
    public void messagesShownDeliveryReportedAndRateOpensStore() throws Exception {
        final BaseSlidingFragmentActivity main = startApp();
        final int uid = AuthorizeTable.getInstance().getUserId();
        waitFor("the delivery report", () -> mServer.isMessageDelivered(uid, 1));

        StringBuilder shown = new StringBuilder();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded()) {
                shown.append(texts(((DialogFragment) fragment).getDialog().getWindow().getDecorView()));
            }
        }
        assertTrue(shown.toString(), shown.indexOf("Добро пожаловать! Проверяйте штрафы ГИБДД") >= 0);
        assertTrue(shown.toString(), shown.indexOf("Нравится приложение? Оцените его, пожалуйста.") >= 0);

        // The rate question is the last dialog; "Перейти" opens the app's store page.
        AlertDialog rate = (AlertDialog) dialog(main).getDialog();
        assertEquals("Перейти", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Закрыть", rate.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.lanmeno.shtrafy", store.getDataString());
        assertFalse(rate.isShowing());
    }
}
