/*
 * Works the subscription buttons on the auto-info screen against mServer. openAutoInfo adds a car
 * and opens it from my autos. waitForButton blocks until auto info is up, no progress dialog
 * remains and a button shows the wanted label, which is how each step's outcome is observed. The
 * email and SMS buttons are tapped once before their fields are filled and once after. The SMS
 * tests go on to PaySubscriptionFragment and the pay form, and a car deleted on the server sends
 * its row to the fines check.
 */
package ru.lanmeno.shtrafy.ui;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.*;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.reqs.ReqsDeleteRequest;
import ru.lanmeno.shtrafy.ui.dialog.*;
import ru.lanmeno.shtrafy.ui.fragment.*;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Subscriptions on auto info. */
public class SubscriptionsTest extends AppTestCase {

    @Test
    public void pushAndEmailSubscribeStopAndResume() throws Exception {
        openAutoInfo();
        // Without a GCM registration id, the push subscription fails with the
        // temporarily-unavailable message.
        tap(R.id.gcmButton);
        answer(MessageDialogFragment.class, R.string.message_error_temp_unavailable);
        // Storing a registration id where GCMRegistrar keeps it lets the second tap go through.
        mApp.getSharedPreferences(GCMRegistrar.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(GCMRegistrar.PREF_KEY_REG_ID, "gcm-1").commit();
        tap(R.id.gcmButton);
        waitForButton(R.id.gcmButton, R.string.label_button_activated);
        // Tapping an active push subscription stops it, and the button then offers resume.
        tap(R.id.gcmButton);
        waitForButton(R.id.gcmButton, R.string.label_button_resume);

        tap(R.id.emailButton);
        type(R.id.emailEditText, "new@example.ru");
        tap(R.id.emailButton);
        answer(MessageDialogFragment.class, R.string.message_info_user_activated);
        // Subscribing with a new email address also activates the user.
        assertTrue(UserTable.getInstance().isUserActive());
        waitForButton(R.id.emailButton, R.string.label_button_activated);

        tap(R.id.emailButton);
        // Stopping email asks first. After the confirmation the button offers resume, and one more
        // tap brings it back to activated.
        answer(QuestionDialogFragment.class, R.string.message_question_subscription_stop_email);
        waitForButton(R.id.emailButton, R.string.label_button_resume);
        tap(R.id.emailButton);
        waitForButton(R.id.emailButton, R.string.label_button_activated);
    }

    /** SMS asks for email and phone, registers the user, then pays through the subscription checkout. */
    @Test
    public void smsAsksContactsAndPaysThroughCheckout() throws Exception {
        askSmsWithContacts();
        answer(MessageDialogFragment.class, 0);
        // The typed digits are stored formatted with brackets and dashes.
        assertEquals("7 (916) 111-22-33", UserTable.getInstance().getPhoneNumber());

        // After activation the app opens the checkout for one subscription; the wait also requires
        // the progress dialog to be gone.
        waitFor("the checkout", () -> content(mMain) instanceof PaySubscriptionFragment && settled());
        assertTrue(texts(content(mMain).getView()).contains("1 подписка"));
        tap(R.id.payButton);
        waitFor("the pay form", () -> content(mMain) instanceof PayFragment);
        mServer.markOrderPaid(mServer.getLastOrderId());
        // Once the order is paid on the server, six seconds of looper time let a status poll see
        // it and return to auto info with SMS active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitForButton(R.id.smsButton, R.string.label_button_activated);
    }

    /** The checkout's order could not be created and its retry dialog was dismissed: pay does nothing. */
    @Test
    public void checkoutWithoutOrderIgnoresPay() throws Exception {
        askSmsWithContacts();
        waitFor("the activation", () -> dialog(mMain) instanceof MessageDialogFragment);
        // The click is made inside the lock, so the server's answer waits until the base URL has
        // been repointed and the request after it is sure to fail.
        synchronized (mServer) {  // the stand-in answers once this lock is free
            ((AlertDialog) dialog(mMain).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The subscription is asked for; then the network goes.
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putString(Constants.PREF_KEY_BASE_URL, "http://127.0.0.1:1/api").commit();
        }
        // The failure leaves the checkout up with a retry offered; back dismisses it without
        // retrying.
        waitFor("the retry", () -> content(mMain) instanceof PaySubscriptionFragment && dialog(mMain) instanceof RetryDialogFragment);
        dialog(mMain).getDialog().onBackPressed();
        idle();
        tap(R.id.payButton);
        // No dialog and the same screen: pay without an order is ignored.
        assertTrue(content(mMain) instanceof PaySubscriptionFragment && dialog(mMain) == null);
    }

    /** 602 on registering a taken email offers login; 303 on the subscriptions opens the fines check. */
    @Test
    public void takenEmailOffersLoginAndUnknownCarOpensCheck() throws Exception {
        openAutoInfo();
        tap(R.id.emailButton);
        type(R.id.emailEditText, "driver@example.ru");
        tap(R.id.emailButton);
        answer(QuestionDialogFragment.class, R.string.message_question_email_in_use);
        assertTrue(content(mMain) instanceof LoginFragment);

        // The car is deleted from another device.
        ReqsDeleteRequest delete = new ReqsDeleteRequest(DBHelper.getInstance().getRequisites().get(0), null);
        // The delete is sent through RequestManager rather than the UI, so auto info's next
        // requests meet a car the server no longer has.
        RequestManager.execute(delete);
        waitFor("deleted elsewhere", () -> !delete.isPending());
        openMyAutosRow();
        // Opening the car now ends on the fines check, with its plate filled in.
        waitFor("the check", () -> content(mMain) instanceof CheckFinesFragment && content(mMain).getView() != null);
        assertEquals("А123ВС", ((TextView) view(R.id.autoNumberEditText)).getText().toString());
    }

    private void openAutoInfo() throws Exception {
        startApp();
        type(R.id.autoNumberEditText, "А123ВС");
        type(R.id.regionEditText, "77");
        ((EditTextWithHint) view(R.id.driverLicenseEditTextWithHint)).setText("77АВ123456");
        tap(R.id.submitButton);
        // A count of exactly one ties the wait to this first car, and settled() makes sure the
        // progress dialog is gone.
        waitFor("the car stored", () -> DBHelper.getInstance().getRequisitesCount() == 1 && settled());
        openMyAutosRow();
        // The email button reading activate marks auto info as open with no email subscription
        // yet.
        waitForButton(R.id.emailButton, R.string.label_button_activate);
    }

    /** Opens the car and asks for SMS with an email and a phone. */
    private void askSmsWithContacts() throws Exception {
        openAutoInfo();
        tap(R.id.smsButton);
        type(R.id.emailSmsEditText, "new@example.ru");
        type(R.id.phoneEditText, "79161112233");
        tap(R.id.smsButton);
    }

    private void openMyAutosRow() {
        chooseFromMenu(R.string.label_menu_my_autos);
        ((ListView) view(R.id.myAutosListView)).performItemClick(null, 0, 0);
        idle();
    }

    private boolean settled() {
        // A screen counts as settled while no progress dialog covers it; any other dialog still
        // counts as settled.
        return !(dialog(mMain) instanceof ProgressDialogFragment);
    }

    private void waitForButton(int id, int label) throws Exception {
        // The label is resolved on each poll and compared with the button's text, and the screen
        // must be auto info.
        waitFor(mMain.getString(label), () -> settled() && content(mMain) instanceof AutoInfoFragment
                && mMain.getString(label).equals(((TextView) view(id)).getText().toString()));
    }
}
